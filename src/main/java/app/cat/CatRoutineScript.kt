/*
 * Runs the cat's idle routine as a loop. A random delay runs as a sub-script, then a walk is
 * queued, and when that ends the next delay is scheduled. The wait listener turns a finished delay
 * into a walk attempt. The script listener turns any finished walk, reset or played script into a
 * new wait, so each leads back into the cycle. onStart begins the loop unless scripts are globally
 * disabled.
 */
package app.cat

import platform.Environment
import platform.GlobalSettings
import random.RandomFactory
import random.RandomSource
import rs.lib.mp.gl.actor.ActorScript
import script.DelayScript
import script.Script
import spine.SpineActor
import village.VillageLandscape

class CatRoutineScript(private val spineActor: SpineActor): ActorScript(spineActor) {
    private val landscapeView = spineActor.landscapeView
    private val villageLandscape = landscapeView.getLandscape() as VillageLandscape
    private val villageWorld = villageLandscape.getWorld()
    /**
     * Built from the environment seed on first use, then reused for every delay and walk choice.
     */
    @get:JvmName("lazyRandom") private val random by lazy<RandomSource> { createRandom() }
    private val waitDoneListener = object: Script.ScriptListener {
        override fun onDone(s: Script) {
            onWaitDone()
        }
    }
    private val scriptDoneListener = object: Script.ScriptListener {
        override fun onDone(s: Script) {
            onScriptDone()
        }
    }

    private fun onScriptDone() {
        scheduleWait()
    }

    private fun onWaitDone() {
        tryStartWalk()
    }

    private fun getRandom(): RandomSource {
        return random
    }

    private fun createRandom(): RandomSource {
        return RandomFactory.create(Environment.getSeed())
    }

    private fun queueScript(script: Script) {
        // The sub-script starts only once the actor has loaded, and its end goes through the
        // script listener.
        spineActor.whenLoaded {
            this.runSubScript(script, this.scriptDoneListener)
        }
    }

    private fun scheduleWait() {
        // Once this script has finished or stopped running, no further delay is started, which
        // ends the loop.
        if (isFinished || !isRunning) return
        // Pause between 25000 and 35000 before the next walk
        val delay = DelayScript(getRandom().nextLong(25000L, 35000L))

        delay.setTicker(landscapeView.getContext().ticker)
        runSubScript(delay, waitDoneListener)
    }

    private fun tryStartWalk() {
        if (isFinished || !isRunning) return
        startWalk()
    }

    fun playScript(script: Script) {
        runSubScript(script, scriptDoneListener)
    }

    fun startWalk() {
        // The starting level comes from the RandomSource companion, not the seeded source, and is
        // either start or bench.
        val script = CatWalkBehavior(spineActor, getRandom().nextInt(2))
        val r = RandomSource.Companion
        script.setLevel(if (r.nextBoolean()) CatWalkBehavior.LEVEL_START else CatWalkBehavior.LEVEL_BENCH)
        val milk = villageWorld.getMilkState()
        // A visible bowl that holds milk sends the walk to the backyard. The level is then
        // rerolled between backyard and bench, and a backyard walk enters from the bench.
        if (milk.isBowlVisible() && milk.hasMilk()) {
            script.setQueuedState(script.BackyardWalkState())
            script.setLevel(if (r.nextBoolean()) CatWalkBehavior.LEVEL_BACKYARD else CatWalkBehavior.LEVEL_BENCH)
            if (script.getLevel() == CatWalkBehavior.LEVEL_BACKYARD) script.setEntranceLocation(CatWalkBehavior.ENTRANCE_BENCH)
        }

        this.queueScript(script)
    }

    fun requestReset() {
        spineActor.whenLoaded {
            this.runSubScript(CatResetScript(spineActor), scriptDoneListener)
        }
    }

    override fun onStart() {
        // Returning here leaves the loop unstarted and also skips super.onStart.
        if (GlobalSettings.disableScripts) return
        scheduleWait()
        super.onStart()
    }
}
