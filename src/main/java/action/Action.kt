package action

import app.village.actor.SpineActorScript

/**
 * One step of a script's command queue. The script that runs it is its owner; the step ends when
 * finish() is called. Its name is given under several names, each default handing on to the next.
 */
abstract class Action {
    /** The script whose queue runs this step; set when it is queued or started. */
    var owner: SpineActorScript? = null
    var isDone = false
        private set

    open fun getName(): String = stateName
    open val stateName: String get() = id
    open val id: String get() = id()
    open fun id(): String = javaClass.simpleName

    open fun start() = execute()
    open fun execute() = enter()
    open fun enter() {}
    open fun update(dt: Float) = tick(dt)
    open fun tick(dt: Float) {}

    /** Ends this step; the owner's queue goes on to the next. */
    fun finish() {
        isDone = true
    }

    /** Clears the finished mark when a step is run again. */
    internal fun rearm() {
        isDone = false
    }

    protected val script: SpineActorScript get() = checkNotNull(owner) { "${getName()} runs without a script" }
}
