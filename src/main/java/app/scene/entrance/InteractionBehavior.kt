/*
 * Asks other actors to interact with the given human, and runs DogHumanInteraction once one
 * answers. An "interaction_request" is dispatched on moveQueue. The "interaction_response"
 * listener, added in doInit and removed in doFinish, stores the reply's code and target. Without a
 * reply, it waits and retries, and it finishes once elapsedTime reaches 30.
 */
package app.scene.entrance

import app.village.actor.HumanKind
import app.village.actor.SpineActorScript
import command.Wait
import interaction.DogHumanInteraction
import messaging.Messenger
import spine.SpineActor

/**
 * Requests an interaction with a human and starts it when another actor answers.
 *
 * @param actor Dog actor.
 * @param human Other human taking part.
 */
class InteractionBehavior(
    actor: SpineActor,
    val human: HumanKind,
) : DogActor(actor) {
    init {
        setHideOnFinish(false)
    }

    private var responseCode = 0
    private var responseTarget: SpineActorScript? = null

    private fun waitRandomTime() {
        // nextInt(10, 20) gives 10 to 19, so the wait is 10000 to 19000 ms.
        addCommand(Wait(random.nextInt(10, 20) * 1000))
    }

    private fun tryInteract(): Boolean {
        // Resetting before the dispatch keeps a reply from an earlier try from being used again.
        // Only code 1, read right after the dispatch, starts the interaction.
        responseCode = 0
        moveQueue.dispatch(Messenger.ActorEvent("interaction_request", this, flagMask))
        if (responseCode == 1) {
            val target = responseTarget ?: error("Required value was null.")
            extraLogic = DogHumanInteraction(this, target, human)
        }
        // Success also counts if extraLogic was already set by an earlier pass.
        return extraLogic != null
    }

    override fun handleFetchEvent(e: Messenger.ActorEvent) {
        landscape.getContext().getThreadGuard().check()
        super.handleFetchEvent(e)
        if (e.type == "interaction_response") {
            responseCode = e.code
            responseTarget = e.target
        }
    }

    override fun doInit() {
        super.doInit()
        moveQueue.addListener("interaction_response", this)
    }

    override fun doFinish() {
        super.doFinish()
        moveQueue.removeListener("interaction_response", this)
    }

    override fun doStart() {
        setDirection(view.getDirection())
        view.setVisible(true)
        super.doStart()
    }

    override fun setupActor() {
        if (elapsedTime >= 30f) {
            finish()
            return
        }
        if (tryInteract()) {
            return
        }
        waitRandomTime()
    }

    override fun onEvent(e: Any) {
        handleFetchEvent(e as Messenger.ActorEvent)
    }

    /**
     * When the command queue empties, another wait is queued.
     */
    override fun onClear() {
        waitRandomTime()
    }

}
