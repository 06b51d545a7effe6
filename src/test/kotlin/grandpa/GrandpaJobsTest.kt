/*
 * Runs each grandpa job from the grandpaJobs table on a fresh village and checks the result three
 * ways: engine log lines for skins, clips, sounds and feeds, grandpa's position against graph
 * nodes, and whether the scene has finished. start builds a JobContext from the option pairs and
 * invokes the named job. scene reaches the running sub-script through grandpa's SceneController.
 * advance moves the shared main ticker, and the log helpers scan everything logged so far. The
 * companion helpers are also imported by GrandpaRulesTest, so changing them affects both test
 * classes.
 */
package grandpa

import app.grandpa.GrandpaSingleAnimation
import app.grandpa.SceneController
import app.village.actor.BaseActorScript
import example.JobContext
import example.buildVillage
import example.grandpaJobs
import messaging.Messenger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.EngineLog
import rs.core.Ticker
import kotlin.math.abs

/** One test a job of grandpa's house, bench, fishing, skating and single-action scenes. */
class GrandpaJobsTest {
    companion object {
        /**
         * Options arrive as string pairs and become the context's map. getValue throws for a job
         * name that the table does not hold.
         */
        fun start(job: String, vararg options: Pair<String, String>): JobContext {
            val ctx = JobContext(buildVillage(), mapOf(*options))
            grandpaJobs.getValue(job)(ctx)
            return ctx
        }

        /**
         * Both casts throw if grandpa's script is not a SceneController or its sub-script is not a
         * BaseActorScript.
         */
        fun scene(ctx: JobContext) = (ctx.world.grandpa.script as SceneController).subScript as BaseActorScript
        fun advance(seconds: Double) = Ticker.main.advance(seconds)
        fun logged(line: String) = EngineLog.lines.any { it.endsWith(line) }
        /**
         * Appending a space to each line and requiring a space after the clip name makes the match
         * exact up to a suffix: "home_in" matches "…plays home_in" and "…plays home_in (loop)" but
         * not "…plays home_in_scene".
         */
        fun played(clip: String) = EngineLog.lines.any { "grandpa: track 0 plays $clip " in "$it " }
        fun post(ctx: JobContext, type: String) = ctx.world.messenger.post(Messenger.ActorEvent(type, null))
        /**
         * True when grandpa is within 1 unit, on both x and z, of the node's position shifted by
         * (dx, dz). position.data holds x at index 0 and z at index 1.
         */
        fun at(ctx: JobContext, id: Int, dx: Float = 0f, dz: Float = 0f): Boolean {
            val p = ctx.world.graph.getNode(id).position.data
            return abs(ctx.world.grandpa.worldX - p[0] - dx) < 1f && abs(ctx.world.grandpa.worldZ - p[1] - dz) < 1f
        }
        /**
         * A scene counts as finished only when its script has stopped and grandpa is also hidden.
         */
        fun finished(ctx: JobContext) = !scene(ctx).isRunning && !ctx.world.grandpa.isVisible()
    }

    @Test
    fun `house steps come out, open and close the umbrella, stretch and go in`() {
        val ctx = start("house", "dress" to "sport", "phase" to "1")
        advance(2.0)
        assertTrue(logged("grandpa: skin sport2"))
        assertTrue(played("home_out_happy") && logged("house: track 0 plays open_home_out_happy"))
        // After 2 s he has come out and stands on node 2.
        assertTrue(at(ctx, 2))
        advance(12.0)
        assertTrue(played("umbrella/start_left") && logged("grandpa: slot umbrella attachment umbrella"))
        assertTrue(played("umbrella/end_left") && played("stretch"))
        // Any one of the three clips for going in is accepted, since the scene may end on any of
        // them.
        assertTrue(listOf("home_in_scene", "scene_pig2", "home_in").any { played(it) })
        assertTrue(finished(ctx))
    }

    @Test
    fun `bench walks to its seat, plays the guitar with its music flag and gets up after 180 s`() {
        val ctx = start("bench", "variant" to "1")
        // The bench flag is set as soon as the job starts, before any time passes.
        assertTrue(ctx.world.messenger.hasFlag("grandpa_bench"))
        advance(20.0)
        // The seat is 60 left of node 34 and 65 off it on z.
        assertTrue(at(ctx, 34, -60f, 65f))
        assertTrue(played("bench/bench_sit") && played("guitar/guitar_start"))
        assertTrue(ctx.world.messenger.hasFlag("music_play") && logged("sound: village_guitar_loop.ogg (loop)"))
        advance(180.0)
        assertTrue(played("guitar/guitar_finish") && logged("sound stopped: village_guitar_loop.ogg"))
        assertTrue(finished(ctx))
        // At the end both the bench flag and the music flag are cleared.
        assertFalse(ctx.world.messenger.hasFlag("music_play") || ctx.world.messenger.hasFlag("grandpa_bench"))
    }

    @Test
    fun `bench-chickens feeds the chickens once a feed clip and gets up after 120 s`() {
        val ctx = start("bench-chickens")
        advance(8.0)
        assertTrue(at(ctx, 34, -60f, 65f))
        assertTrue(played("bench/bench_idle_feed_chicken"))
        // After 8 s he has fed the chickens exactly once.
        assertEquals(1, EngineLog.lines.count { it.endsWith("chickens: feed 34") })
        advance(132.0)
        // The feed clip is counted with the same space-suffix match as played, so that each play
        // of the clip can be paired with one feed line.
        val feeds = EngineLog.lines.count { "grandpa: track 0 plays bench/bench_idle_feed_chicken " in "$it " }
        assertEquals(feeds, EngineLog.lines.count { it.endsWith("chickens: feed 34") })
        assertTrue(finished(ctx))
    }

    @Test
    fun `fishing walks via nodes 3 and 18, fishes, and walks home to node 2 after 180 s of fishing`() {
        val ctx = start("fishing")
        advance(12.0)
        // The fishing scene swaps grandpa to the fisherman skeleton and reaches node 18 within 12
        // s.
        assertTrue(logged("grandpa: skeleton fisherman.skel") && at(ctx, 18) && played("fishing_start"))
        assertTrue(played("walk/start") && !played("rotation/0"))
        // 227 s in all covers the walk there, 180 s of fishing and the walk home.
        advance(215.0)
        assertTrue(played("fishing_finish") && finished(ctx))
        assertTrue(at(ctx, 2))
    }

    @Test
    fun `fishing a golden fish is placed at node 18 and starts on the gold fish at 110 of 30 s`() {
        val ctx = start("fishing", "golden" to "1")
        advance(0.1)
        // The golden option skips the walk: within 0.1 s he is on node 18 playing the success
        // clip.
        assertTrue(at(ctx, 18) && played("fishing_success"))
        assertEquals("gold_fish", ctx.world.grandpa.spineObject.attachments["fish"])
        // The track time is already at least 110 / 30 ≈ 3.67 s, far beyond the 0.1 s advanced, so
        // the clip was started part-way through.
        assertTrue(ctx.world.grandpa.spineObject.state.getCurrent(0)!!.trackTime >= 110 / 30f)
    }

    @Test
    fun `ice-skating jumps in at node 18 plus (80, 50) in the sport skin and skates until 180 s`() {
        val ctx = start("ice-skating")
        // Checked before any advance: placement, skin and the first clip are all applied when the
        // job starts.
        assertTrue(at(ctx, 18, 80f, 50f) && logged("grandpa: skin sport2") && played("skates/lastochka"))
        advance(60.0)
        assertTrue(listOf("skates/skating", "skates/skating2", "skates/toe_loop").any { played(it) })
        // At 60 s he is still skating; the finish clip comes only by the 200 s mark.
        assertFalse(played("skates/finish"))
        advance(140.0)
        assertTrue(played("skates/finish") && finished(ctx))
    }

    @Test
    fun `single-action plays the gun scene at the door and parks hidden at node 2`() {
        val ctx = start("single-action", "variant" to "3")
        advance(0.1)
        assertTrue(played("mini_scene/go_out_with_a_gun") && logged("house: track 1 plays go out with a gun"))
        // At 0.1 s he stands 100 left of node 2 and 2 off it on z. After 2 s more he is on node 2
        // itself and the scene has finished.
        assertTrue(at(ctx, 2, -100f, 2f))
        advance(2.0)
        assertTrue(at(ctx, 2) && finished(ctx))
    }

    @Test
    fun `single-action feeds the chickens twice at node 20 and walks back`() {
        val ctx = start("single-action", "variant" to "1")
        advance(30.0)
        // Variant 1 logs exactly two feed lines for node 25 before he returns.
        assertEquals(2, EngineLog.lines.count { it.endsWith("chickens: feed 25") })
        assertTrue(at(ctx, 2) && finished(ctx))
    }

    @Test
    fun `single-animation plays the clip, then loops it from a random time, with head clips scaled`() {
        val ctx = start("single-animation")
        advance(3.0)
        assertTrue(played("sleigh/idle") && played("sleigh/idle (loop)"))
        assertTrue(scene(ctx).isRunning)
        val s = scene(ctx) as GrandpaSingleAnimation
        // Head clips are scaled by a factor from 7 to 14, while other clips such as walk/0 keep 1.
        assertTrue(s.getHeadScale("head") in 7f..14f && s.getHeadScale("walk/0") == 1f)
        assertTrue(s.getSpeedMultiplier(1, "head") >= 7f)
    }
}
