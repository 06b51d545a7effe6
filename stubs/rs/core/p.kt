// Plain stand-in for the landscape engine: the engine's log and its one simulated clock.
package rs.core

/** Writes a line to the engine log. */
fun p(msg: String) {
    EngineLog.add(msg)
}

/** Every visible effect, stamped with the simulated time. */
object EngineLog {
    val lines = mutableListOf<String>()
    var echo = false

    fun add(msg: String) {
        val line = String.format("[%7.3f] %s", Ticker.main.timeSeconds, msg)
        lines.add(line)
        if (echo) println(line)
    }

    fun clear() = lines.clear()
}

/** The simulated clock; the example and the tests advance it in fixed steps of 1/30 s. */
class Ticker {
    var timeMs = 0L
        private set
    val timeSeconds: Double get() = timeMs / 1000.0
    private var frame = 0L
    private val listeners = mutableListOf<(Long) -> Unit>()

    fun add(listener: (Long) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (Long) -> Unit) {
        listeners.remove(listener)
    }

    /** One step of 1/30 s; the listeners get the step in whole milliseconds. */
    fun step() {
        frame++
        val now = frame * 1000L / 30L
        val dt = now - timeMs
        timeMs = now
        for (l in listeners.toList()) l(dt)
    }

    fun advance(seconds: Double) {
        val end = timeMs + (seconds * 1000).toLong()
        while (timeMs < end) step()
    }

    companion object {
        /** The one clock of a run; a new world starts a new clock. */
        var main = Ticker()
    }
}
