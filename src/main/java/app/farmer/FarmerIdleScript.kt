package app.farmer

import app.village.actor.SpineActorScript
import command.PlayAnimation
import spine.SpineActor

/**
 * Idle number index (from 0) of count: the farmer shows where he stands and plays the idle clip
 * once; then the controller plays the next idle, until count have played. The last one holds its
 * pose, and the farmer stays visible between them.
 */
class FarmerIdleScript(private val controller: FarmerScript, actor: SpineActor, private val index: Int, private val count: Int) :
    SpineActorScript("farmer_idle", actor, 0) {
    init {
        setHideOnFinish(false)
    }

    override fun setupStart() {
        actor.setVisible(true)
        addCommand(PlayAnimation("idle"))
    }

    override fun setupActor() {
        if (index + 1 < count) controller.playScript(FarmerIdleScript(controller, actor, index + 1, count))
    }
}
