/*
 * Resets state and queues the seat_default animation once at start. Each setupActor pass then
 * queues HowlCommand(0) and a wait of 0 to 999.
 */
package app.scene.entrance

import command.PlayAnimation
import command.Wait
import kotlin.random.Random
import spine.SpineActor

/**
 * Idle routine while sitting.
 *
 * @param actor Animated actor.
 */
class SeatedIdleBehavior(actor: SpineActor) : DogActor(actor) {
    override fun doStart() {
        resetState()
        addCommand(PlayAnimation("idle/seat_default"))
        super.doStart()
    }

    override fun setupActor() {
        addCommand(HowlCommand(0))
        addCommand(Wait(Random.nextInt(1_000)))
    }
}
