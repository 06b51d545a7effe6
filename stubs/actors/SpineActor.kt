// Plain stand-in for the landscape engine: another package name of the Spine display actor.
package actors

typealias SpineActor = spine.SpineActor
