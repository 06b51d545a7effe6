package command

typealias Action = action.Action
typealias ChangeState = action.ChangeState
typealias Idle = action.Idle
typealias Move = action.Move
typealias Stand = action.Stand
