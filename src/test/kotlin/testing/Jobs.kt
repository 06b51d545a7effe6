package testing

import example.JobContext
import example.buildVillage
import example.jobs
import platform.Environment
import rs.core.EngineLog
import rs.core.Ticker

/** Builds a new village and starts the example's job on it, as Main does. */
fun start(job: String, vararg options: Pair<String, String>): JobContext {
    val ctx = JobContext(buildVillage(), mapOf(*options))
    jobs.getValue(job)(ctx)
    return ctx
}

fun advance(seconds: Double) = Ticker.main.advance(seconds)

/** How many log lines hold the text. */
fun count(text: String) = EngineLog.lines.count { text in it }

/** Runs the block with the shared random source started from the seed, then puts seed 0 back. */
fun <T> withSeed(seed: Int, block: () -> T): T {
    Environment.seed = seed
    try {
        return block()
    } finally {
        Environment.seed = 0
    }
}
