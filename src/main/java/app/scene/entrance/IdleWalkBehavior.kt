package app.scene.entrance

import app.village.actor.VillageLandscape
import core.Environment
import core.GlobalSettings
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import scripting.DelayScript
import script.Script
import spine.SpineActor

/**
 * Wrapper behaviour that manages waking from idle and diverting to entrance routines.
 *
 * @param actor Host spine actor.
 */
class IdleWalkBehavior(actor: SpineActor) : ActorScript(actor) {
    /**
     * Created on first use and seeded from Environment.randomSeed().
     */
    private val randomLazy = lazy { IdleWalkBehavior.createRandom() }
    private val actor = actor
    private val landscape = actor.landscapeView
    private val village = (landscape.getLandscape() as VillageLandscape).getVillage()
    private val stage = village.getContainer()

    private val random: Random
        get() = randomLazy.value

    /**
     * Runs the given script; the idle timer restarts when it ends.
     */
    fun playScript(script: Script) {
        runScript(script, scriptListener)
    }

    /**
     * Starts an entrance routine with zone index -1.
     */
    fun playIdle() {
        walkToPosition(-1)
    }

    /**
     * Starts an entrance routine directed to a zone.
     *
     * @param zoneIndex Zone index passed to the entrance routine.
     */
    fun walkToPosition(zoneIndex: Int) {
        actor.whenReady { queueWalkTo(zoneIndex) }
    }

    /**
     * Triggers the basic entrance walk.
     */
    fun playEntrance() {
        actor.whenReady { queueEntrance() }
    }

    private fun startIdleTimer() {
        // A script that ends after cancel or stop must not rearm the idle timer.
        if (isCancelled || !isRunning) return
        // The upper bound is exclusive, so the idle pause is 25000 to 34999 ms.
        val timer = DelayScript(random.nextLong(25_000L, 35_000L))
        timer.setTicker(landscape.getContext().ticker)
        runScript(timer, timerListener)
    }

    private fun queueIdleWalk() {
        if (isCancelled || !isRunning) return
        // When idle walking is disabled the timer is not rearmed, so idling stops until another
        // script is played.
        if (GlobalSettings.isIdleWalkDisabled) return
        actor.whenReady { queueRandomWalk() }
    }

    override fun doStart() {
        startIdleTimer()
        super.doStart()
    }

    private val timerListener: Script.ScriptListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            queueIdleWalk()
        }
    }

    private fun queueWalkTo(zoneIndex: Int) {
        runScript(EntranceBehavior(actor, zoneIndex), scriptListener)
    }

    private fun queueEntrance() {
        runScript(EnterSceneBehavior(actor), scriptListener)
    }

    private fun queueRandomWalk() {
        // Zone is 0 to 4.
        val zone = random.nextInt(5)
        runScript(EntranceBehavior(actor, zone), scriptListener)
    }

    val script: Script
        get() = subScript

    /**
     * Every played script rearms the idle timer when it ends, giving the cycle timer, walk, timer.
     */
    private val scriptListener: Script.ScriptListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            startIdleTimer()
        }
    }

    companion object {
        private fun createRandom(): Random {
            return Random(Environment.randomSeed())
        }
    }
}
