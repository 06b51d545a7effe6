// Plain stand-in for the landscape engine's script framework: a script runs on the simulated
// clock from start() until finish() or cancel(), and then tells its listeners.
package script

import rs.core.EngineLog
import rs.core.Ticker

open class Script {
    /** Told when a script ends; onDone and onFinish are one callback under two names. */
    interface ScriptListener {
        fun onDone(s: Script) {}
        fun onFinish(script: Script) {}
    }

    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    private var scriptTicker: Ticker? = null
    private val listeners = mutableListOf<ScriptListener>()
    private var onFinishCallback: ((Script) -> Unit)? = null
    private val tick: (Long) -> Unit = { dt -> if (isRunning) doUpdate(dt) }

    fun setTicker(ticker: Ticker) {
        scriptTicker = ticker
    }

    fun addListener(listener: ScriptListener) {
        listeners.add(listener)
    }

    fun setOnFinish(callback: (Script) -> Unit) {
        onFinishCallback = callback
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        isFinished = false
        isCancelled = false
        EngineLog.add("script started: ${javaClass.simpleName}")
        (scriptTicker ?: Ticker.main).add(tick)
        doInit()
        if (isRunning) doStart()
    }

    fun finish() = end(false)

    fun cancel() = end(true)

    /** Ends the script without telling its listeners, as when another script takes its place. */
    fun dismiss() {
        listeners.clear()
        onFinishCallback = null
        cancel()
    }

    private fun end(cancelled: Boolean) {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        isCancelled = cancelled
        (scriptTicker ?: Ticker.main).remove(tick)
        doFinish()
        EngineLog.add("script ${if (cancelled) "cancelled" else "finished"}: ${javaClass.simpleName}")
        for (l in listeners.toList()) {
            l.onDone(this)
            l.onFinish(this)
        }
        onFinishCallback?.invoke(this)
    }

    open fun doInit() {}

    open fun doStart() {}

    open fun doFinish() {}

    /** Runs every step of the clock while the script runs; dt in milliseconds. */
    open fun doUpdate(dt: Long) {}
}
