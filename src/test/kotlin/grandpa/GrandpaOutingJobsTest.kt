/*
 * Tests grandpa's outing jobs: sunbathing, mowing, mushrooms, the pig chase, the testbed and the
 * walk around the house. It uses start, advance and count from the shared testing helpers, and a
 * local played that scans EngineLog. Positions are checked against graph nodes with near, and clip
 * speed is read from the timeScale of the track-0 entry. Posting a "rain" actor event ends the
 * sunbathe, mow and mushroom scenes in their own way. The same scenes cast every rain message they
 * receive, so a plain Event throws out of post.
 */
package grandpa

import app.grandpa.SceneController
import app.village.actor.BaseActorScript
import example.JobContext
import messaging.Messenger
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rs.core.EngineLog
import rs.core.Ticker
import kotlin.math.abs
import testing.advance
import testing.count
import testing.start

class GrandpaOutingJobsTest {
    private fun scene(ctx: JobContext) = (ctx.world.grandpa.script as SceneController).subScript as BaseActorScript
    /**
     * Accepts a line ending in the clip or containing the clip followed by a space, so "mow/mow"
     * matches "…plays mow/mow (loop)" but not "…plays mow/mow_start2".
     */
    private fun played(clip: String) = EngineLog.lines.any { it.endsWith("grandpa: track 0 plays $clip") || "grandpa: track 0 plays $clip " in it }
    private fun rain(ctx: JobContext) = ctx.world.messenger.post(Messenger.ActorEvent("rain", null))
    private fun node(ctx: JobContext, id: Int) = ctx.world.graph.getNode(id).position.data
    /**
     * Only x takes an offset; z must lie within 1 of the node's own z.
     */
    private fun near(ctx: JobContext, id: Int, dx: Float = 0f) =
        abs(ctx.world.grandpa.worldX - node(ctx, id)[0] - dx) < 1f && abs(ctx.world.grandpa.worldZ - node(ctx, id)[1]) < 1f
    /**
     * The !! throws if track 0 has no current entry.
     */
    private fun clipSpeed(ctx: JobContext) = ctx.world.grandpa.spineObject.state.getCurrent(0)!!.timeScale

    @Test
    fun `sunbathing comes out naked, lies on a spot with the sunbathe clips and goes in after 120 s`() {
        val ctx = start("sunbathe")
        advance(15.0)
        assertTrue(played("home_out"))
        // The skin must be one of three naked skins, and the pattern is anchored at the end of the
        // line.
        assertTrue(EngineLog.lines.any { Regex("grandpa: skin naked_(flowers|gray|strip)$").containsMatchIn(it) })
        assertTrue(played("sunbathe/start"))
        assertEquals(0.75f, clipSpeed(ctx), 1e-4f)
        // From 15 s to 115 s, sampled each second, every clip stays in the sunbathe/ family.
        repeat(100) {
            advance(1.0)
            assertTrue(ctx.world.grandpa.spineObject.state.getCurrent(0)!!.animationName.startsWith("sunbathe/"))
        }
        assertFalse(played("sunbathe/end"))
        // The end clip is absent at 115 s and present by 135 s.
        advance(20.0)
        assertTrue(played("sunbathe/end"))
        assertTrue(scene(ctx).isFinished)
    }

    @Test
    fun `sunbathing with flag 1 is placed on its spot, and rain ends it there`() {
        val ctx = start("sunbathe", "flags" to "1")
        val x = ctx.world.grandpa.worldX
        val z = ctx.world.grandpa.worldZ
        // With flag 1 he is placed on his spot at once; the z < 300 check shows he did not start
        // at the house.
        assertTrue(z < 300f)
        advance(5.0)
        assertFalse(played("home_out"))
        rain(ctx)
        advance(15.0)
        assertTrue(played("sunbathe/end"))
        assertTrue(scene(ctx).isFinished)
        // Rain ends the scene without moving him: both coordinates are exactly the same as at
        // placement.
        assertEquals(x, ctx.world.grandpa.worldX)
        assertEquals(z, ctx.world.grandpa.worldZ)
    }

    @Test
    fun `mowing walks to the lawn off node 0, mows a line and turns back, and goes home after 180 s`() {
        val ctx = start("mow")
        val g = ctx.world.grandpa
        var lineStart = Float.NaN
        var farthest = -1e9f
        var turnedAt = Double.NaN
        // Samples every 0.5 s until the ticker reaches 178 s. lineStart is x at the first mow/
        // clip, and farthest is the largest x reached. turnedAt is the first time he faces
        // direction 1 while more than 1 unit back from farthest, which marks the return along the
        // line.
        while (Ticker.main.timeSeconds < 178) {
            advance(0.5)
            val clip = g.spineObject.state.getCurrent(0)!!.animationName
            if (lineStart.isNaN() && clip.startsWith("mow/")) lineStart = g.worldX
            if (clip == "mow/mow") assertEquals(1f, clipSpeed(ctx), 1e-4f)
            farthest = maxOf(farthest, g.worldX)
            if (!lineStart.isNaN() && g.direction == 1 && g.worldX < farthest - 1f && turnedAt.isNaN()) turnedAt = Ticker.main.timeSeconds
        }
        assertTrue(played("mow/mow_start2") && played("mow/mow (loop)"))
        val (z0, z2) = node(ctx, 0)[1] to node(ctx, 2)[1]
        // His z must lie in the middle fifth (40%–60%) of the way from node 0's z to node 2's z.
        assertTrue(g.worldZ in z0 + 0.4f * (z2 - z0)..z0 + 0.6f * (z2 - z0))
        // The mow walks at the speed it asks for in its window, and turns back with its own clip.
        assertTrue(farthest - lineStart > 125f && turnedAt < 60.0 && played("mow/rotation"))
        // The extra 22 s, about 200 s in all, covers the 180 s of mowing plus the walk home.
        advance(22.0)
        assertTrue(played("mow/mow_finish2") && played("rotation/0 (mix 0.1)"))
        assertTrue(scene(ctx).isFinished && near(ctx, 2))
    }

    @Test
    fun `mowing with flag 1 starts on the lawn facing right, and rain sends him home`() {
        val ctx = start("mow", "flags" to "1", "fatigue" to "100")
        // Flag 1 places him on the lawn facing direction 2, with x in the middle fifth between
        // nodes 0 and 2.
        assertEquals(2, scene(ctx).getDirection())
        val (x0, x2) = node(ctx, 0)[0] to node(ctx, 2)[0]
        assertTrue(ctx.world.grandpa.worldX in x0 + 0.4f * (x2 - x0)..x0 + 0.6f * (x2 - x0))
        advance(5.0)
        assertFalse(played("home_out") || played("mow/mow_sweat"))
        rain(ctx)
        advance(20.0)
        assertTrue(played("mow/mow_finish2"))
        assertTrue(scene(ctx).isFinished && near(ctx, 2))
    }

    @Test
    fun `mushrooms are plucked within 50 of node 36 at a slower walk, and rain sends him home`() {
        val ctx = start("mushrooms")
        val g = ctx.world.grandpa
        advance(12.0)
        var x = g.worldX
        // 900 steps of 1/30 s make 30 s. Each step checks that x stays within node 36's x - 1 to +
        // 51, and that one frame moves him at most 0.6 × 50 × 1.3 × 0.034 + 0.01 ≈ 1.336.
        repeat(30 * 30) {
            advance(1 / 30.0)
            assertTrue(g.worldX in node(ctx, 36)[0] - 1f..node(ctx, 36)[0] + 51f)
            assertTrue(abs(g.worldX - x) <= 0.6f * 50f * 1.3f * 0.034f + 0.01f)
            x = g.worldX
        }
        rain(ctx)
        advance(20.0)
        assertTrue(scene(ctx).isFinished && near(ctx, 2))
    }

    @Test
    fun `the pig chase starts off one edge and runs to the far end with the pig 200 ahead, then removes it`() {
        val ctx = start("pig-pursuit")
        val g = ctx.world.grandpa
        // The side he enters from is read off the sign of his starting x, and it decides the pig's
        // side and the end node.
        val fromLeft = g.worldX < 0f
        // A screen x beyond ±800 means he starts off the screen.
        assertTrue(abs(g.screenX) > 800f)
        advance(5.0)
        val pig = ctx.world.pigActor
        assertTrue(pig.isVisible && EngineLog.lines.any { Regex("sound: pig[1-5]\\.ogg").containsMatchIn(it) })
        // The pig is 200 ahead in the running direction, within 3.
        assertEquals(if (fromLeft) 200f else -200f, pig.worldX - g.worldX, 3f)
        advance(40.0)
        // He ends near node 40 when he started on the left, otherwise near node 41, and the pig is
        // hidden again.
        assertTrue(scene(ctx).isFinished && near(ctx, if (fromLeft) 40 else 41))
        assertFalse(pig.isVisible)
    }

    @Test
    fun `the testbed walks from node 23 to 50 left of node 29 and stays`() {
        val ctx = start("testbed")
        assertTrue(near(ctx, 23))
        advance(60.0)
        assertTrue(near(ctx, 29, -50f) && scene(ctx).isRunning)
    }

    @Test
    fun `the walk around the house loops through the house nodes back to node 2`() {
        val ctx = start("walk-around-house")
        val route = listOf(2, 9, 12, 14, 15, 10, 11, 13, 20, 3)
        assertTrue(near(ctx, 2))
        val seen = mutableListOf(2)
        var turns = 0
        val g = ctx.world.grandpa
        // 68 × 30 steps of 1/30 s make 68 s. Direction and x are taken before each step so that
        // the step's changes can be compared.
        repeat(68 * 30) {
            val dir = g.direction
            val x = g.worldX
            advance(1 / 30.0)
            // A reversal's turn plays where he stands, in his old facing.
            val clip = g.spineObject.state.getCurrent(0)!!
            if (clip.animationName == "rotation/0" && !clip.isComplete()) assertTrue(g.direction == dir && g.worldX == x)
            // Counts each frame where his facing changed.
            if (g.direction != dir) turns++
            route.firstOrNull { near(ctx, it) }?.let { if (seen.lastOrNull() != it) seen.add(it) }
        }
        // One full lap, then nodes 2 and 9 again, shows the route wraps back to its start.
        assertEquals(route + listOf(2, 9), seen)
        // A lap reverses only at its ends, 10 and 11; the turn clip plays at each reversal and on no
        // walk that keeps its facing.
        assertEquals(2, turns)
        // count tallies the matching log lines, so each rotation/0 play must match one reversal.
        assertEquals(turns, count("grandpa: track 0 plays rotation/0"))
    }

    @Test
    fun `the scenes' hooks reach their overrides through the base chain`() {
        // Each start builds a separate village, so the three scenes below do not share actors.
        val sun = scene(start("sunbathe"))
        assertEquals(0f, sun.getTransitionMix("sunbathe/idle", "sunbathe/idle_stomach"))
        assertEquals("rotation/0", sun.getWalkAnimForAngle("sunbathe/end", true))
        val mow = scene(start("mow"))
        assertEquals(0.1f, mow.getTransitionMix("mow/mow_finish2", "walk/0"))
        assertEquals(0f, mow.getTransitionMix("walk/0", "mow/mow_start2"))
        assertEquals("mow/rotation", mow.getWalkAnimForAngle("mow/mow", true))
        assertArrayEquals(arrayOf("rotation_walk/0_to_45"), mow.getTransitionAnims("mow/mow_finish2", "walk/diagonal_walk_45"))
        val mush = scene(start("mushrooms"))
        assertEquals("rotation/0", mush.getWalkAnimForAngle("pluck_the_mushroom/it_seemed", true))
        // The pluck clip runs at 1 / 1.3 ≈ 0.769 of normal speed.
        assertEquals(1f / 1.3f, mush.getAnimationSpeed(0, "pluck_the_mushroom/pluck_the_mushroom"), 1e-4f)
    }

    @Test
    fun `a rain message that is not an actor event throws in the scenes that listen for rain`() {
        for (job in listOf("sunbathe", "mow", "mushrooms")) {
            val ctx = start(job)
            // The scenes cast each rain message to an actor event, so a plain Event fails with
            // ClassCastException out of post.
            assertThrows<ClassCastException> { ctx.world.messenger.post(Messenger.Event("rain")) }
        }
    }
}
