package app.farmer

import app.village.actor.SpineActorScript
import command.PlayAnimation
import spine.SpineActor

/**
 * The farmer milks where he stands: he plays the milking clip once, then the controller plays the
 * remaining count - 1 milkings the same way. The last one holds its pose, and the farmer stays
 * visible between them.
 */
class FarmerMilkScript(private val controller: FarmerScript, actor: SpineActor, private val count: UInt) :
    SpineActorScript("farmer_milk", actor, 0) {
    private var animName = "idle"

    init {
        setHideOnFinish(false)
    }

    fun setAnimName(name: String) {
        animName = name
    }

    override fun setupStart() {
        actor.setVisible(true)
        addCommand(PlayAnimation(animName))
    }

    override fun setupActor() {
        if (count > 1u) controller.playScript(FarmerMilkScript(controller, actor, count - 1u).also { it.setAnimName(animName) })
    }
}
