/*
 * Lets code in the script package name app.village.actor.ActorCommands without its full package.
 */
package script

typealias ActorCommands = app.village.actor.ActorCommands
