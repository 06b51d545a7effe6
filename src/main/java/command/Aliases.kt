/*
 * Gives the command package the action package's step types.
 */
package command

typealias Action = action.Action
typealias ChangeState = action.ChangeState
typealias Idle = action.Idle
typealias Stand = action.Stand
