package app.grandpa

import action.Action
import action.Move
import app.village.actor.PathGraph
import command.Finish
import spine.SpineActor

/**
 * Grandpa's stroll: from the house door he walks along the path finder's graph to the near exit on
 * the side he strolls toward (1: left, 2: right), off the screen, where the scene ends. In the
 * winter season his clothes get the winter tint, as a winter skin gives them.
 */
class GrandpaStrollScript(controller: SceneController, actor: SpineActor, flags: Int, pathFinder: PathGraph, private val toward: Int) :
    GrandpaUmbrellaScene("grandpa_stroll", controller, actor, flags) {
    private var season = ""

    init {
        setPathGraph(pathFinder)
    }

    fun setSeason(name: String) {
        season = name
    }

    override fun buildSequence() {
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())
        addCommand(SeasonTintAction())
        placeAt(pathGraph.getNode(HOUSE_NODE).position)
        val exits = pathGraph.getNearExits().map { pathGraph.getNode(it) }
        addCommand(Move((if (toward == 1) exits.minBy { it.position.data[0] } else exits.maxBy { it.position.data[0] }).id))
        addCommand(Finish())
        super.buildSequence()
    }

    inner class SeasonTintAction : Action() {
        override fun start() {
            setSlotTint(season == "winter")
            finish()
        }
    }
}
