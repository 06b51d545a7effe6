/*
 * Places the dog at node 5 facing direction 2, then queues a Spawn and a turn to direction 1. All
 * of this happens in doStart before the base start, and setupActor queues nothing.
 */
package app.scene.entrance

import app.village.actor.CowWalkAnimation
import command.Spawn
import geometry.Vector2
import spine.SpineActor

/**
 * Simple entrance script for the dog.
 *
 * @param actor Animated actor.
 */
class EnterSceneBehavior(actor: SpineActor) : DogActor(actor) {
    init {
        setLogEnabled(true)
    }

    override fun doStart() {
        placeAtNode(5)
        setDirection(2)
        applyDirection()
        addCommand(Spawn(1, Vector2(), true, false))
        addCommand(TurnAction(1))
        super.doStart()
    }

    override fun setupActor() {
    }

}
