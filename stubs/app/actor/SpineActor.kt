// Plain stand-in for the landscape engine: another package name of the Spine display actor.
package app.actor

typealias SpineActor = spine.SpineActor
