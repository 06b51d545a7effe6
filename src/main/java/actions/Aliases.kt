package actions

typealias ChangeState = action.ChangeState
typealias Idle = action.Idle
typealias Stand = action.Stand
typealias Spawn = command.Spawn
typealias Wait = command.Wait
