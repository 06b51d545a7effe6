// Plain stand-in for the landscape engine's delay script: it finishes after its milliseconds on
// its ticker.
package script

class DelayScript(private val ms: Long) : Script() {
    private var left = 0L

    override fun doStart() {
        left = ms
        if (left <= 0) finish()
    }

    override fun doUpdate(dt: Long) {
        left -= dt
        if (left <= 0) finish()
    }
}
