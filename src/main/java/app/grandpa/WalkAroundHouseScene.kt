/*
 * Walks the actor around a fixed loop of path nodes with inertia off and logging on. The actor is
 * placed on node 2 and walks in direction 1. Each plan then queues ten Move commands that end back
 * on node 2, so every loop the planner runs starts from where the previous one finished.
 */
package app.grandpa

import app.village.actor.ActorCommands
import app.village.actor.SpineActorScript
import action.Move
import actors.SpineActor

internal class WalkAroundHouseScene(controller: SceneController, actor: SpineActor) :
    GrandpaUmbrellaScene("grandpa_walk_around_house", controller, actor, 0) {

    init {
        setInertiaMode(SpineActorScript.InertiaMode.NO_INERTIA)
        setLogEnabled(true)
    }

    override fun onSceneInit() {
        super.onSceneInit()
        this.playUmbrellaAnimation()
    }

    override fun queueSceneActions() {
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())
        addCommand(ActorCommands.Walk(1))
        val node = getPathGraph().node(2)
        val pos = node.position
        actor.setWorldX(pos.toArray()[0])
        actor.setWorldZ(pos.toArray()[1])
        super.queueSceneActions()
    }

    /**
     * Reordering these targets changes the route. Because the last target is node 2, the starting
     * node, the next plan begins from the same place.
     */
    override fun planNextAction() {
        addCommand(Move(9, Move.MoveKind.MOVE))
        addCommand(Move(12, Move.MoveKind.MOVE))
        addCommand(Move(14, Move.MoveKind.MOVE))
        addCommand(Move(15, Move.MoveKind.MOVE))
        addCommand(Move(10, Move.MoveKind.MOVE))
        addCommand(Move(11, Move.MoveKind.MOVE))
        addCommand(Move(13, Move.MoveKind.MOVE))
        addCommand(Move(20, Move.MoveKind.MOVE))
        addCommand(Move(3, Move.MoveKind.MOVE))
        addCommand(Move(2, Move.MoveKind.MOVE))
    }

    companion object {
    }
}
