package app.action

typealias Action = action.Action
typealias PlayAnimation = command.PlayAnimation

/** The fishing scene's names: Finish stops and stands before the next step, Exit ends the scene. */
typealias Finish = action.Idle
typealias Exit = command.Finish
