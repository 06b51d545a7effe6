/*
 * The shared action and command step classes, under names in this package; aliases add no new
 * types.
 */
package app.command

typealias Action = action.Action
typealias ChangeState = action.ChangeState
typealias Finish = command.Finish
typealias Idle = action.Idle
typealias Stand = action.Stand
typealias MoveToAction = action.MoveToAction
typealias Wait = command.Wait
