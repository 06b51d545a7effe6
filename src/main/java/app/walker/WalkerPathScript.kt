package app.walker

import action.Move
import app.village.actor.SpineActorScript
import command.Finish
import spine.SpineActor

/**
 * The walker's path: he shows at the path node and walks along the graph to the far exit nearest to
 * it, off the screen, where the script ends and hides him.
 */
class WalkerPathScript(actor: SpineActor, private val node: Int) : SpineActorScript("walker_path", actor, 0) {
    private var animName = "walk"

    fun setAnimName(name: String) {
        animName = name
    }

    override fun setupStart() {
        val start = pathGraph.getNode(node).getPosition()
        placeAt(start)
        // The walk clip is the move mode's clip, so the moves play it.
        setMoveMode(animName)
        actor.setVisible(true)
        addCommand(Move(pathGraph.getFarExits().minBy { pathGraph.getNode(it).getPosition().distance(start) }))
        addCommand(Finish())
    }
}
