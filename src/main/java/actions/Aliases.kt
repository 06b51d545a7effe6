package actions

typealias ChangeState = action.ChangeState
typealias Idle = action.Idle
typealias ClearActions = action.Idle
typealias Stand = action.Stand
typealias Spawn = command.Spawn
typealias Wait = command.Wait
typealias WalkToNode = action.Move
