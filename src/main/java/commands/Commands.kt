package commands

typealias Action = action.Action
typealias ChangeState = action.ChangeState
typealias Move = action.Move
typealias MoveToAction = action.MoveToAction
typealias PlayAnimation = command.PlayAnimation
typealias Wait = command.Wait
typealias SetFlag = command.SetFlag
typealias SetFlag2 = actions.SetRunMode
typealias WalkToPoint = action.Move
/** Halts the actor: drops the rest of its route and its motion; a run is let run out (see Idle). */
typealias Stop = action.Idle

/** Mirrors the actor's skeleton (true) or shows it unmirrored (false); it ends at once. */
class ToggleFlag(private val on: Boolean) : Action() {
    override fun getName(): String = "toggleFlag($on)"

    override fun start() {
        script.actor.flipX = on
        finish()
    }
}

/** Halts the actor and has it stand on its spot (walk/stay); it ends at once. */
class HoldPosition : Action() {
    override fun start() {
        script.stopMoving()
        script.playAnimation(0, "walk/stay", true)
        finish()
    }
}
