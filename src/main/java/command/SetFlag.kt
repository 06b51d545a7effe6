package command

import action.Action
import app.village.actor.SpineActorScript.InertiaMode

/**
 * Turns the script's inertia off (true) or back on (false); it ends at once. It brackets a short
 * approach, so the actor halts dead on its spot and turns in place instead of sliding on.
 */
class SetFlag(private val on: Boolean) : Action() {
    override fun getName(): String = "setFlag($on)"

    override fun start() {
        script.setInertiaMode(if (on) InertiaMode.NO_INERTIA else InertiaMode.INERTIA)
        finish()
    }
}
