/*
 * Puts the cat back into a neutral state when started. It faces direction 1, reapplies the pose,
 * empties track 0 and queues two Spawn commands at the origin.
 */
package app.cat

import command.Spawn
import geometry.Vector2
import spine.SpineActor
import app.village.actor.SpineActorScript

/**
 * Resets cat pose
 */
class CatResetScript(actor: SpineActor): CatScript(actor) {
    init {
        setLogEnabled(true)
        setHideOnFinish(false)
        setInertiaMode(SpineActorScript.InertiaMode.NO_INERTIA)
    }

    private fun resetPose() {
        setDirection(1)
        applyPose()
        setEmptyAnimation(0)
        addCommand(Spawn(5, Vector2(0f), true, true))
        addCommand(Spawn(0, Vector2(0f), true, true))
    }

    override fun onStart() {
        resetPose()
    }

    override fun setupActor() {
    }
}
