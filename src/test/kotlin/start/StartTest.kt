/*
 * Each test starts a job on a newly built village through the testing helpers, moves the shared
 * simulated clock and checks the engine log or the exception thrown.
 */
package start

import example.sender
import messaging.Messenger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rs.core.EngineLog
import testing.advance
import testing.count
import testing.start
import testing.withSeed

/** The start's rules: messages with a sender, bad options, seeded runs. */
class StartTest {
    @Test
    fun `a bark sent by the dog wakes grandpa on the bench and he looks at the dog`() {
        val ctx = start("bench", "variant" to "0", "flags" to "1")
        advance(6.0)
        // The bark is posted only after six simulated seconds, and the checks run one second
        // later.
        ctx.world.messenger.post(Messenger.ActorEvent("dog_bark", sender(ctx.world.visitor)))
        advance(1.0)
        // Each count must be exactly 1, so a repeated look or clip fails the test.
        assertEquals(1, count("grandpa: looks at dog"))
        assertEquals(1, count("plays bench/bench_sleep_finish"))
    }

    @Test
    fun `a flag other than 0 or 1 and an option the job does not take are bad`() {
        assertThrows<IllegalArgumentException> { start("fishing", "golden" to "yes") }
        assertThrows<IllegalArgumentException> { start("fishing", "bogus" to "1") }
    }

    @Test
    fun `a seeded run repeats`() {
        // toList copies the log lines, so the first run's result is kept for the comparison.
        fun run(): List<String> = start("bench-chickens").let { advance(90.0); EngineLog.lines.toList() }
        withSeed(1) {
            assertEquals(run(), run())
        }
    }
}
