package app.cow

import rs.lib.mp.gl.actor.ActorScript
import script.Script
import spine.SpineActor

/**
 * The cow's routine: it runs one script at a time on the cow, and a script played while another
 * runs takes its place.
 */
class CowScript(cow: SpineActor) : ActorScript(cow) {
    fun playScript(script: Script) {
        runScript(script)
    }
}
