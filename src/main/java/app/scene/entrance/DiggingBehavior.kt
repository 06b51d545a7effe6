package app.scene.entrance

import command.PlayAnimation
import command.Wait
import kotlin.random.Random
import spine.SpineActor

/**
 * Idle maneuver that simulates digging at a static position.
 *
 * @param actor Animated actor.
 */
class DiggingBehavior(actor: SpineActor) : DogActor(actor) {
    override fun doStart() {
        super.doStart()
        // Position is set from node 1 (values 0 and 1 as x and z) before the actor is shown, so it
        // never appears at its old spot.
        val node = pathGraph.getNode(1).getPosition()
        view.setWorldX(node.getValues()[0])
        view.setWorldZ(node.getValues()[1])
        view.setVisible(true)
    }

    override fun setupActor() {
        addCommand(PlayAnimation("idle/digs", true))
        // Pause of 0 to 999 ms.
        addCommand(Wait(Random.nextInt(1_000)))
    }
}
