package app.farmer

import rs.lib.mp.gl.actor.ActorScript
import script.Script
import spine.SpineActor

/**
 * The farmer's routine: it runs one script at a time on the farmer, and a script played while
 * another runs takes its place.
 */
class FarmerScript(private val farmer: SpineActor) : ActorScript(farmer) {
    fun playScript(script: Script) {
        runScript(script)
    }

    /** The farmer idles where he stands, count times. */
    fun playIdle(count: UInt) {
        playScript(FarmerIdleScript(this, farmer, 0, count.toInt()))
    }
}
