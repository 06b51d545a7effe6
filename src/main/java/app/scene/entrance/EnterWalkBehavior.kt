package app.scene.entrance

import app.village.actor.SpineActorScript
import action.Move
import command.Stand
import command.Wait
import geometry.Vector2
import spine.SpineActor

/**
 * Delayed entrance walk that starts just off the screen edge.
 *
 * @param actor Animated actor.
 * @param delay Delay before the actor enters the field.
 */
class EnterWalkBehavior(actor: SpineActor, private val delay: Int = 0) : DogActor(actor) {
    override fun doStart() {
        resetState()
        val pos = Vector2(0f, 0f)
        val node = pathGraph.getNode(24).getPosition()
        view.setWorldZ(node.getValues()[1])
        // The global origin converted to local coordinates gives the container's left edge; minus
        // 40 starts the actor 40 units beyond it.
        view.setScreenX(getContainer().globalToLocal(pos, pos).getValues()[0] - 40f)
        setDirection(2)
        applyDirection()
        addCommand(Wait(delay))
        addCommand(Stand())
        addCommand(Move(22, Move.MoveKind.MOVE))
        super.doStart()
        // Inertia is switched off only after super.doStart, just before the actor is made visible.
        setInertiaMode(SpineActorScript.InertiaMode.NO_INERTIA)
        // Shown only once position, direction and commands are set.
        view.setVisible(true)
    }

    override fun setupActor() {
        // the entrance commands are queued in doStart
    }

}
