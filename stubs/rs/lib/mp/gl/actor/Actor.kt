// Plain stand-in for the landscape engine's display actor base.
package rs.lib.mp.gl.actor

open class Actor(val name: String)
