package app.scene.entrance

import command.Finish
import command.Wait
import kotlin.random.nextInt
import spine.SpineActor

/**
 * Keeps the dog engaged while music plays.
 *
 * @param actor Animated actor.
 */
class MusicListenBehavior(actor: SpineActor) : DogActor(actor) {
    init {
        setHideOnFinish(false)
    }

    override fun setupActor() {
        // Without the music_play flag the behaviour ends at once.
        if (moveQueue.hasFlag("music_play")) {
            // Inclusive range, so the wait is 0 to 5000 ms.
            addCommand(Wait(random.nextInt(0..5000)))
            addCommand(HowlCommand(0))
        } else {
            addCommand(Finish())
        }
    }

}
