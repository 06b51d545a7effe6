// Plain stand-in for the landscape engine's script sequence: it holds the level's current script.
package script

class ScriptSequence : Script() {
    private var current: Script? = null

    fun getCurrentScript(): Script? = current

    /** Makes a script that runs on its own the current one (as a level script does); null clears it. */
    fun setCurrentScript(script: Script?) {
        current = script
    }
}
