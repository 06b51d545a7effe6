package app.cow

import app.village.actor.SpineActorScript
import command.PlayAnimation
import spine.SpineActor

/** The cow shows at the path node and grazes there, its clip looping until another script takes over. */
class CowGrazeScript(actor: SpineActor, private val node: Int) : SpineActorScript("cow_graze", actor, 0) {
    private var animName = "idle"

    fun setAnimName(name: String) {
        animName = name
    }

    override fun setupStart() {
        placeAt(pathGraph.getNode(node).getPosition())
        actor.setVisible(true)
        addCommand(PlayAnimation(animName, true))
    }
}
