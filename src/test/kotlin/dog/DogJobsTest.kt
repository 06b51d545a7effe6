/*
 * Starts the dog's jobs through start, advances scaled time, steps Ticker.main frame by frame and
 * counts engine log lines to check them. The tests cover the idle walk's timing and the entrance's
 * motion, turns, exits and argument checks. They also cover the seated, digging, music and bench
 * jobs and grandpa's answers on the bench. The fetch events are posted by name to check positions,
 * props and the stick's catch window. IdleWalkBehavior is unwrapped to DogActor to check how a
 * track-0 clip picks the overlays on tracks 1 and 2. A switch set through start arguments is reset
 * in finally, because GlobalSettings is shared process-wide.
 */
package dog

import app.scene.entrance.DogActor
import app.scene.entrance.EntranceBehavior
import app.scene.entrance.IdleWalkBehavior
import example.JobContext
import example.buildVillage
import example.jobs
import messaging.Messenger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rs.core.EngineLog
import rs.core.Ticker
import settings.GlobalSettings
import kotlin.math.abs
import testing.advance
import testing.count
import testing.start
import testing.withSeed

class DogJobsTest {
    /**
     * Posts an ActorEvent with no sender and the given code.
     */
    private fun post(ctx: JobContext, name: String, value: Int = 0) = ctx.world.messenger.post(Messenger.ActorEvent(name, null, value))
    /**
     * True when the dog is within d of (x, z) on both axes; d defaults to 1.
     */
    private fun near(x: Float, z: Float, ctx: JobContext, d: Float = 1f) =
        abs(ctx.world.visitor.worldX - x) < d && abs(ctx.world.visitor.worldZ - z) < d

    @Test
    fun `the idle walk runs an entrance after 25 to 35 s, and not when disabled`() {
        start("dog-idle-walk")
        // 24.9 s is before the 25 s minimum, and 24.9 + 10.2 = 35.1 s passes the 35 s maximum.
        advance(24.9)
        assertEquals(0, count("script started: EntranceBehavior"))
        advance(10.2)
        assertEquals(1, count("script started: EntranceBehavior"))

        // The finally block resets the switch that the disabled argument sets, so later tests keep
        // the idle walk on.
        try {
            start("dog-idle-walk", "disabled" to "1")
            advance(40.0)
            // The delay still runs out, but it starts no entrance.
            assertEquals(1, count("script finished: DelayScript"))
            assertEquals(0, count("script started: EntranceBehavior"))
        } finally {
            GlobalSettings.isIdleWalkDisabled = false
        }
    }

    @Test
    fun `the entrance run-in moves while it runs, ends at node 0 facing its way, and the start types are checked`() {
        val ctx = start("dog-entrance", "type" to "0")
        val dog = ctx.world.visitor
        // Records x after each of 540 steps; the indices take 30 steps as one second, so xs[90] to
        // xs[390] span 3 s to 13 s and must cover more than 300 units.
        val xs = (1..18 * 30).map { Ticker.main.step(); dog.worldX }
        assertTrue(xs[13 * 30] - xs[3 * 30] > 300f)
        assertEquals(8, count("track 0 plays entrance_script/walking"))
        val node0 = ctx.world.graph.getNode(0).position
        // any stops at the first step where the dog is within 5 of node 0, and it allows up to 60
        // steps.
        assertTrue((1..60).any { Ticker.main.step(); near(node0.data[0], node0.data[1], ctx, 5f) })
        // Off to the right, the dog shows that side.
        advance(1.0)
        // Direction 2 is +x, so the dog faces the side it ended on.
        assertTrue(dog.worldX > node0.data[0] && dog.direction == 2)

        // A turn while running plays the run's own turn clip.
        withSeed(1) {
            start("dog-entrance", "type" to "0")
            advance(21.0)
            assertTrue(count("track 0 plays run/turn") == 1 && count("track 0 plays walk/turn") == 0)
        }

        // Type -1 with music starts on the bench instead of running in.
        val bench = start("dog-entrance", "type" to "-1", "music" to "1")
        advance(3.0)
        assertEquals(1, count("script started: BenchSittingBehavior"))
        assertTrue(bench.world.visitor.isVisible)

        // A start type outside the accepted set is rejected as soon as the job starts.
        assertThrows<IllegalArgumentException> { start("dog-entrance", "type" to "6") }
        // Builds the village directly so the dog's scale can be changed before the script starts;
        // scale 1 is refused with IllegalStateException.
        val wrongScale = JobContext(buildVillage(), emptyMap())
        wrongScale.world.visitor.scale = 1f
        assertThrows<IllegalStateException> { wrongScale.world.visitor.runScript(EntranceBehavior(wrongScale.world.visitor, 2)) }
    }

    @Test
    fun `each side entrance walks its nodes, and the exit finishes the script`() {
        // Runs start types 2, 3 and 4 in turn, each from a fresh start.
        for (type in 2..4) {
            val dog = start("dog-entrance", "type" to "$type").world.visitor
            advance(0.1)
            // A turn leaves the dog at the speed it was given: no frame jumps beyond a run step.
            var last = dog.worldX
            // Each step may move x by at most 420 / 30 + 1 = 15 units, one step at 420 units a
            // second plus 1 of slack; this is checked over 1800 steps.
            repeat(60 * 30) { Ticker.main.step(); assertTrue(abs(dog.worldX - last) < 420f / 30f + 1f, "type $type"); last = dog.worldX }
            // The long advance gives the entrance time to reach its exit.
            advance(740.0)
            assertTrue(count("dog: track 0 plays run/turn") >= 1, "type $type")
            assertTrue(count("script finished: EntranceBehavior") >= 1, "type $type")
        }
    }

    @Test
    fun `the scene entrance spawns the dog and turns it left`() {
        start("dog-enter-scene")
        advance(1.0)
        // Exactly one show and one left turn within the first second.
        assertEquals(1, count("dog: shown"))
        assertEquals(1, count("dog: turn(left)"))
    }

    @Test
    fun `the entrance walk waits its delay beyond the left edge, then walks to node 22`() {
        // A delay of 2000 ms; the dog starts left of the visible edge.
        val ctx = start("dog-enter-walk", "delay" to "2000")
        val x0 = ctx.world.visitor.worldX
        assertTrue(ctx.world.visitor.screenX < ctx.world.leftEdge)
        advance(1.9)
        // At 1.9 s, still inside the delay, x has not changed.
        assertEquals(x0, ctx.world.visitor.worldX)
        advance(20.0)
        // After 21.9 s the dog is within 1 of (1000, 120).
        assertTrue(near(1000f, 120f, ctx))
    }

    @Test
    fun `seated, the dog howls again and again, and digging digs at node 1`() {
        start("dog-seated")
        advance(5.0)
        val howls = count("track 0 plays idle/howls")
        assertTrue(howls >= 2)
        // Each howl plays one sound and posts one dog_bark, so all three counts match.
        assertEquals(howls, count("sound: village_dog_howl"))
        assertEquals(howls, count("message: dog_bark"))
        // The seat clip plays once, before the howls.
        assertEquals(1, count("track 0 plays idle/seat_default"))

        val ctx = start("dog-digging")
        advance(3.0)
        // Digging holds the dog within 1 of (280, 135) while the dig clip repeats.
        assertTrue(near(280f, 135f, ctx) && count("track 0 plays idle/digs") >= 2)
    }

    @Test
    fun `with music the dog howls within 5 s, without it the music script ends at once`() {
        start("dog-music", "music" to "1")
        advance(5.1)
        // One howl within 5.1 s, and the music script is still running.
        assertEquals(1, count("track 0 plays idle/howls"))
        assertEquals(0, count("script finished: MusicListenBehavior"))

        start("dog-music")
        advance(0.1)
        // Without music the script has already ended 0.1 s in.
        assertEquals(1, count("script finished: MusicListenBehavior"))
    }

    @Test
    fun `on the bench the dog sits with grandpa or grandma, asks to interact, and ends left of the bench`() {
        // Each pass turns on one human's flag and starts again from scratch.
        for (human in listOf("grandpa", "grandma")) {
            val ctx = start("dog-bench", human to "1")
            // Steps up to 6000 frames and stops at the first one where the bench script has
            // finished once.
            assertTrue((1..6000).any { Ticker.main.step(); count("script finished: BenchSittingBehavior") == 1 })
            assertEquals(1, count("script started: InteractionBehavior"))
            assertTrue(count("message: interaction_request") >= 1)
            // The dog ends left of the bench node's x + 50.
            assertTrue(ctx.world.visitor.worldX < ctx.world.graph.getNode(34).position.data[0] + 50f)
        }
    }

    @Test
    fun `grandpa asleep on the bench answers, the dog is petted, waits 10 s or more, and gives up at 30 s`() {
        // Seed 5 fixes the timing of the requests and of grandpa's answer.
        withSeed(5) {
            start("dog-interaction")
            advance(21.0)
            // Messenger appends a nonzero code to the log line, so " 1" is the yes answer.
            assertEquals(1, count("message: interaction_response 1"))
            assertEquals(2, count("message: interaction_request"))
            // DogHumanInteraction plays petting_grandpa on the dog and bench/pet_dog on grandpa.
            assertEquals(1, count("dog: track 0 plays idle/new/petting_grandpa"))
            assertEquals(1, count("grandpa: track 0 plays bench/pet_dog"))
            advance(8.0)
            // At 29 s the interaction script is still running; by 50 s it has finished once.
            assertEquals(0, count("script finished: InteractionBehavior"))
            advance(21.0)
            assertEquals(1, count("script finished: InteractionBehavior"))
        }
    }

    @Test
    fun `on the bench in the program's order, grandpa answers yes only while he sleeps`() {
        val ctx = start("bench", "flags" to "1")
        // Starts the dog entrance of type -1 in the same land, so the dog reaches the bench while
        // the bench job runs.
        jobs.getValue("dog-entrance")(JobContext(ctx.land, mapOf("type" to "-1")))
        advance(120.0)
        val log = EngineLog.lines
        val answers = log.indices.filter { "interaction_response" in log[it] }
        assertTrue(answers.isNotEmpty())
        for (i in answers) {
            // Finds the last grandpa track-0 clip logged before each answer.
            val clip = log.subList(0, i).last { "grandpa: track 0 plays" in it }
            // The regex matches bench_sleep or bench_sleep_start followed by a space or the end;
            // bench_sleep_end fails at the underscore. An answer must end in " 1" exactly when
            // that clip matches.
            assertEquals(Regex("bench_sleep(_start)?( |$)").containsMatchIn(clip), log[i].endsWith(" 1"))
        }
    }

    @Test
    fun `the fetch places, jumps, drops the stick, eats the sausage and is petted`() {
        val ctx = start("dog-fetch")
        val world = ctx.world
        advance(1.0)
        post(ctx, "dog_fetch_start", 1)
        // Starting the fetch with code 1 puts the dog within 1 of (-150, 160) with the stick
        // attached.
        assertTrue(near(-150f, 160f, ctx))
        assertEquals("stick", world.visitor.spineObject.attachments["Stick-stick"])
        post(ctx, "dog_fetch_jump")
        advance(8.0)
        // Eight seconds after the jump the dog is within 1 of (190, 162), and the stick is shown.
        assertTrue(near(190f, 162f, ctx))
        assertTrue(world.stick.isVisible())
        post(ctx, "dog_fetch_sausage")
        advance(3.0)
        // The sausage step hides the sausage and plays the eat clip once.
        assertFalse(world.sausage.isVisible())
        assertEquals(1, count("dog: track 0 plays idle/eat_sausage"))
        post(ctx, "dog_fetch_pet")
        advance(5.0)
        // Petting brings the dog within 10 of grandpa's x - 65, z + 1.
        assertTrue(near(world.grandpa.worldX - 65f, world.grandpa.worldZ + 1f, ctx, 10f))
        post(ctx, "dog_fetch_finish")
        assertEquals("", world.visitor.spineObject.attachments["Stick-stick"])
    }

    @Test
    fun `a catch counts only inside the jump's window`() {
        val ctx = start("dog-fetch")
        advance(1.0)
        post(ctx, "dog_fetch_start", 1)
        // Reads the alpha, the fourth value, of the stick slot's colour.
        val alpha = { ctx.world.visitor.spineObject.slotColors.getValue("Stick-stick")[3] }
        // A catch before the jump leaves alpha at 0.
        post(ctx, "dog_fetch_catch")
        assertEquals(0f, alpha())
        post(ctx, "dog_fetch_jump")
        advance(3.0)
        // 3 s after the jump, track 0 is still jump/default, inside the window, so the catch sets
        // alpha to 1.
        assertEquals("jump/default", ctx.world.visitor.spineObject.state.getCurrent(0)?.animationName)
        post(ctx, "dog_fetch_catch")
        assertEquals(1f, alpha())
    }

    @Test
    fun `a new track-0 clip re-rolls the tail and head overlays`() {
        val ctx = start("dog-fetch")
        advance(1.0)
        // The visitor's script is the idle walk; its inner script is the DogActor that owns the
        // tracks.
        val dog = (ctx.world.visitor.script as IdleWalkBehavior).script as DogActor
        dog.playAnimation(0, "idle/sniffing", true)
        // An idle clip rolls a tail_ clip on track 1, and a walk clip rolls a track_k clip on
        // track 2.
        assertTrue(dog.trackNames[1].startsWith("idle/track/tail_"))
        assertEquals("", dog.trackNames[2])
        dog.playAnimation(0, "walk/default", true)
        assertEquals("", dog.trackNames[1])
        assertTrue(dog.trackNames[2].startsWith("walk/track/track_k"))
        // Once the fetch has started, the idle clip's tail overlay is tail_happy and the jump uses
        // its own head clip.
        post(ctx, "dog_fetch_start", 1)
        dog.playAnimation(0, "idle/sniffing", true)
        assertEquals("idle/track/tail_happy", dog.trackNames[1])
        dog.playAnimation(0, "jump/default", false)
        assertEquals("jump/default_head_jump", dog.trackNames[2])
    }
}
