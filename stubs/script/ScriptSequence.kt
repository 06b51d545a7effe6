// Plain stand-in for the landscape engine's script sequence: it runs its scripts one after another.
package script

class ScriptSequence : Script() {
    private val scripts = ArrayDeque<Script>()
    private var current: Script? = null

    fun getCurrentScript(): Script? = current

    /** Makes a script that runs on its own the current one (as a level script does); null clears it. */
    fun setCurrentScript(script: Script?) {
        current = script
    }

    fun add(script: Script) {
        scripts.addLast(script)
        if (isRunning && current == null) next()
    }

    override fun doStart() = next()

    private fun next() {
        val script = scripts.removeFirstOrNull()
        current = script
        if (script == null) return
        script.setOnFinish { if (current === it) next() }
        script.start()
    }

    override fun doFinish() {
        current?.cancel()
    }
}
