package app.grandpa

import action.Move
import app.village.actor.PathGraph
import command.PlayAnimation
import spine.SpineActor

/**
 * Grandpa's run through the jump point, path node 18 on the path finder: with flag 1 he is placed
 * there at once, otherwise he walks there; then he plays the run clip once and holds its last pose.
 * GrandpaJumpScript plays the jump there the same way.
 */
open class GrandpaRunScript protected constructor(id: String, controller: SceneController, actor: SpineActor, pathFinder: PathGraph, flags: Int) :
    GrandpaUmbrellaScene(id, controller, actor, flags) {
    private var animName = "run_through"

    constructor(controller: SceneController, actor: SpineActor, pathFinder: PathGraph, flags: Int) :
        this("grandpa_run", controller, actor, pathFinder, flags)

    init {
        setPathGraph(pathFinder)
    }

    fun setAnimName(name: String) {
        animName = name
    }

    override fun buildSequence() {
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())
        if (hasFlag(1)) placeAt(pathGraph.getNode(18).position) else addCommand(Move(18))
        addCommand(PlayAnimation(animName))
        super.buildSequence()
    }
}
