package example

import app.village.actor.VillageLandscape
import app.village.actor.VillageModel
import rs.core.EngineLog
import rs.core.Ticker

/** What a job is started with: the new village and the job's options (name=value). */
class JobContext(val land: VillageLandscape, val options: Map<String, String>) {
    val world: VillageModel get() = land.getWorld()

    fun int(name: String, default: Int): Int = options[name]?.toIntOrNull() ?: options[name]?.let { bad(name) } ?: default
    fun flag(name: String): Boolean = options[name] == "1" || options[name] == "true"

    private fun bad(name: String): Nothing = throw IllegalArgumentException("Bad option $name=${options[name]}")
}

/** Starts one job the way the program joins it. */
typealias Job = (JobContext) -> Unit

/** Builds the village the way the landscape engine would: a new clock, an empty log, the actors. */
fun buildVillage(): VillageLandscape {
    Ticker.main = Ticker()
    EngineLog.clear()
    return VillageLandscape()
}
