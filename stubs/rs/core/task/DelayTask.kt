// Plain stand-in for the landscape engine's delayed task; it counts on the simulated clock.
package rs.core.task

import rs.core.Ticker

class DelayTask(private val ms: Long) {
    private var callback: (() -> Unit)? = null
    private var left = 0L

    fun setOnFinishCallbackFun(callback: () -> Unit) {
        this.callback = callback
    }

    fun start() {
        left = ms
        val ticker = Ticker.main
        lateinit var tick: (Long) -> Unit
        tick = { dt ->
            left -= dt
            if (left <= 0) {
                ticker.remove(tick)
                callback?.invoke()
            }
        }
        ticker.add(tick)
    }
}
