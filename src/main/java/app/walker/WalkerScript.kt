package app.walker

import rs.lib.mp.gl.actor.ActorScript
import script.Script
import spine.SpineActor

/**
 * The walker's routine: it runs one script at a time on the walker, and a script played while
 * another runs takes its place.
 */
class WalkerScript(walker: SpineActor) : ActorScript(walker) {
    fun playScript(script: Script) {
        runScript(script)
    }
}
