// Plain stand-in for the landscape engine's actor script: a script on an actor that runs one
// sub-script at a time.
package rs.lib.mp.gl.actor

import app.interaction.Interactable
import script.Script
import spine.SpineActor

open class ActorScript(private val host: SpineActor) : Script(), Interactable {
    private var child: Script? = null

    /** The running sub-script, or this script while none runs. */
    val subScript: Script get() = child ?: this

    /**
     * Runs the script in place of the running sub-script; the replaced one ends without telling
     * its listener.
     */
    fun runScript(script: Script, listener: ScriptListener? = null) {
        child?.dismiss()
        child = script
        if (listener != null) script.addListener(listener)
        script.start()
    }

    fun runSubScript(script: Script, listener: ScriptListener) = runScript(script, listener)

    override fun doStart() = onStart()

    /** An actor script takes part in an interaction as the sub-script it runs does. */
    override fun canInteract(): Boolean = (child as? Interactable)?.canInteract() ?: false

    open fun onStart() {}

    override fun doFinish() {
        child?.cancel()
    }
}
