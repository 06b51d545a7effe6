/*
 * Checks rules that grandpa's scenes depend on. It covers how bench variants and the chicken feed
 * end on rain or on their own time limit, what the bench answers to the dog's interaction request,
 * the range of single-action variants, per-scene hook overrides, and how SceneController acts as
 * the level script and replaces one scene with another. It reuses GrandpaJobsTest's companion
 * helpers, so each case starts a job on a fresh village and reads the log, positions and running
 * state.
 */
package grandpa

import app.grandpa.GrandpaSingleAnimation
import app.grandpa.SceneController
import app.scene.entrance.InteractionBehavior
import app.village.actor.HumanKind
import grandpa.GrandpaJobsTest.Companion.advance
import grandpa.GrandpaJobsTest.Companion.at
import grandpa.GrandpaJobsTest.Companion.finished
import grandpa.GrandpaJobsTest.Companion.played
import grandpa.GrandpaJobsTest.Companion.post
import grandpa.GrandpaJobsTest.Companion.scene
import grandpa.GrandpaJobsTest.Companion.start
import messaging.Messenger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules grandpa's scenes rest on: endings, patience, placement, replies, hooks, the controller. */
class GrandpaRulesTest {
    @Test
    fun `flag 1 places the bench scene on its seat and rain ends it with the variant's finish clip`() {
        val ctx = start("bench", "variant" to "0", "flags" to "1")
        advance(0.1)
        // With flag 1 he is on the seat within 0.1 s and never plays home_out.
        assertTrue(at(ctx, 34, -60f, 65f) && !played("home_out"))
        advance(5.0)
        post(ctx, "rain")
        advance(20.0)
        // Variant 0 ends on rain with its own finish clip.
        assertTrue(played("bench/bench_sleep_finish") && finished(ctx))
    }

    @Test
    fun `the balalaika gives up after 30 s, the book reads on past it`() {
        // The balalaika variant is still running at 25 s and has finished with its finish clip by
        // 45 s.
        val balalaika = start("bench", "variant" to "2", "flags" to "1")
        advance(25.0)
        assertTrue(scene(balalaika).isRunning)
        advance(20.0)
        assertTrue(played("balalayika/balalayka_finish") && finished(balalaika))
        val book = start("bench", "variant" to "3", "flags" to "1")
        // The book variant is still running at 45 s.
        advance(45.0)
        assertTrue(scene(book).isRunning)
    }

    @Test
    fun `rain ends the chicken feed before its 120 s`() {
        val ctx = start("bench-chickens")
        advance(10.0)
        // Rain at 10 s ends the scene by 20 s, long before its 120 s limit.
        post(ctx, "rain")
        advance(10.0)
        assertTrue(finished(ctx))
    }

    @Test
    fun `the bench answers the dog's interaction request with 0 while grandpa is awake`() {
        val ctx = start("bench", "flags" to "1")
        advance(2.0)
        val codes = mutableListOf<Int>()
        // The listener is subscribed before the dog's behavior starts, so the bench's reply is
        // captured.
        ctx.world.messenger.subscribe("interaction_response", object : Messenger.Listener {
            override fun onEvent(e: Any) {
                codes.add((e as Messenger.ActorEvent).code)
            }
        })
        ctx.world.visitor.runScript(InteractionBehavior(ctx.world.visitor, HumanKind.GRANDPA))
        advance(0.1)
        // The dog may join only while grandpa falls asleep or sleeps; he sits awake.
        assertEquals(0, codes.first())
    }

    @Test
    fun `a single action outside variants 0-5 throws`() {
        // Variants run 0 to 5; variant 6 fails with an index error while the job starts.
        assertThrows<IndexOutOfBoundsException> { start("single-action", "variant" to "6") }
    }

    @Test
    fun `the hook chains reach each scene's override`() {
        val bench = start("bench", "variant" to "1", "flags" to "1")
        advance(2.0)
        // Bench clips play at 1 / speedFactor, times the speed factor: 1.
        assertEquals(1f, bench.world.grandpa.spineObject.state.getCurrent(0)!!.timeScale, 0.001f)
        assertEquals(0f, scene(bench).getTransitionMix("bench/bench_idle_1", "bench/bench_sleep"))
        val fishing = scene(start("fishing"))
        assertEquals(0.9f, fishing.getTransitionMix("walk/0", "fishing_start"))
        assertEquals(0f, fishing.getTransitionMix("fishing_idle", "umbrella/end_left"))
        val single = scene(start("single-action", "variant" to "0"))
        // The single-action scene turns with rotation/0 after feeding, and maps walk/from_45 to
        // rotation/from_45.
        assertEquals("rotation/0", single.getWalkAnimForAngle("feed_chicken", false))
        assertEquals("rotation/from_45", single.getWalkAnimForAngle("walk/from_45", false))
    }

    @Test
    fun `the controller is the level script while it runs, and a second scene replaces the first`() {
        val ctx = start("single-animation")
        val controller = ctx.world.grandpa.script as SceneController
        // While running, the controller is the current script of the view's level script.
        assertSame(controller, ctx.world.view.getScript().getCurrentScript())
        val first = scene(ctx)
        val second = GrandpaSingleAnimation(controller, ctx.world.grandpa, "stretch")
        // Playing a second scene cancels the first and runs the new one under the same controller.
        controller.playScript(second)
        assertTrue(first.isCancelled && second.isRunning)
        advance(2.0)
        assertTrue(played("stretch"))
        // Finishing the controller stops its scene and leaves the level with no current script.
        controller.finish()
        assertFalse(second.isRunning)
        assertEquals(null, ctx.world.view.getScript().getCurrentScript())
    }
}
