package interaction

import action.Action
import app.scene.entrance.InteractionBehavior
import app.village.actor.HumanKind
import app.village.actor.SpineActorScript

/**
 * The dog's time with a human on the bench, run as the dog script's extra logic: the human pets
 * the dog. The dog plays idle/new/petting_grandpa (or _grandma) and the human bench/pet_dog, if
 * its skeleton has it; it ends, clearing the extra logic and the dog's queue, when the dog's clip
 * has played.
 *
 * @param dog The dog's interaction script.
 * @param target The human's script that accepted.
 * @param human Which human pets the dog.
 */
class DogHumanInteraction(private val dog: InteractionBehavior, private val target: SpineActorScript, private val human: HumanKind) : Action() {
    private val petting = dog.ActionCommand(if (human == HumanKind.GRANDPA) 16 else 17)

    override fun getName(): String = "interaction(${human.name.lowercase()})"

    override fun start() {
        petting.owner = dog
        petting.start()
        target.setAnimation(0, "bench/pet_dog", false)
    }

    override fun update(dt: Float) {
        // The petting step ends the dog's current step, which is this one.
        petting.update(dt)
        if (!isDone) return
        dog.extraLogic = null
        // Cleared, so the dog's onClear queues its wait before it asks again.
        dog.clearCommands()
    }
}
