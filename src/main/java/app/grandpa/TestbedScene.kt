/*
 * Sets up a fixed single test run with logging enabled. The actor is placed on path node 23 and
 * then moved to an offset from node 29. pickRandomIndex always returns 2, the base class is always
 * given flags 1, and no actions are planned after the setup.
 */
package app.grandpa

import action.Move
import action.MoveToAction
import behavior.Mood
import actors.SpineActor

internal class TestbedScene(
    controller: SceneController,
    actor: SpineActor,
    mood: Mood,
    flags: Int,
) : GrandpaUmbrellaScene("grandpa_testbed", controller, actor, 1) {

    private var stepCount = 1

    init {
        setLogEnabled(true)
    }

    override fun pickRandomIndex(): Int {
        return 2
    }

    override fun queueSceneActions() {
        addCommand(SkelManAction())
        val node = getPathGraph().node(23)
        val pos = node.position
        actor.setWorldX(pos.toArray()[0])
        actor.setWorldZ(pos.toArray()[1])
        addCommand(MoveToAction(-50, 0))
        addCommand(Move(29, Move.MoveKind.MOVE_OFFSET))
        super.queueSceneActions()
    }

    override fun planNextAction() {
    }

    companion object {
    }
}
