package actions

typealias ChangeState = action.ChangeState
typealias Idle = action.Idle
/** Stops the actor where it is, as Idle does: the cat's name for it. */
typealias ClearActions = action.Idle
typealias Stand = action.Stand
typealias Spawn = command.Spawn
typealias Wait = command.Wait
typealias WalkToNode = action.Move
