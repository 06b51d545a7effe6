package example

import app.village.actor.VillageLandscape
import app.village.actor.VillageModel
import platform.Environment
import rs.core.EngineLog
import rs.core.Ticker

/**
 * What a job is started with: the new village and the job's options (name=value), which the job
 * reads by name; a flag takes 0 or 1, and a name that the job does not read is a bad option.
 */
class JobContext(val land: VillageLandscape, private val options: Map<String, String>) {
    val world: VillageModel get() = land.getWorld()
    private val read = mutableSetOf<String>()

    fun text(name: String, default: String): String = options[name].also { read.add(name) } ?: default
    fun int(name: String, default: Int): Int = text(name, "$default").toIntOrNull() ?: bad(name)
    fun flag(name: String): Boolean = when (text(name, "0")) { "0" -> false; "1" -> true; else -> bad(name) }

    /** Throws for an option that the job has not read. */
    fun checkRead() = (options.keys - read).firstOrNull()?.let { bad(it) }

    private fun bad(name: String): Nothing = throw IllegalArgumentException("Bad option $name=${options[name]}")
}

/** Starts one job the way the program joins it. */
typealias Job = (JobContext) -> Unit

/**
 * Builds the village the way the landscape engine would: a new clock, the shared random source
 * started again from the seed, an empty log, the actors.
 */
fun buildVillage(): VillageLandscape {
    Ticker.main = Ticker()
    Environment.restart()
    EngineLog.clear()
    return VillageLandscape()
}
