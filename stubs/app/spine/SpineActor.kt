// Plain stand-in for the landscape engine: another package name of the Spine display actor.
package app.spine

typealias SpineActor = spine.SpineActor
