/*
 * Binds a season's scenario to each village actor when the track changes, and sets the ambience
 * sound for that track. onTrackChanged picks one of three bind methods by track id. Each bind
 * method registers a whenReady callback per actor on the shared VillageModel. Each callback starts
 * a top-level script on the actor with runScript and then plays one behavior inside it. Inside
 * each callback the order matters: runScript comes before playScript, and skins, clip names and
 * similar settings are applied before a behavior is played.
 */
package app.village.actor

import app.actor.SpineActor
import app.cat.CatRoutineScript
import app.cat.TreeBirdScript
import app.cat.YawnScript
import app.cow.CowGrazeScript
import app.cow.CowScript
import app.farmer.FarmerIdleScript
import app.farmer.FarmerMilkScript
import app.farmer.FarmerScript
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaJumpScript
import app.grandpa.GrandpaRunScript
import app.grandpa.GrandpaStrollScript
import app.grandpa.SceneController
import app.landscape.Landscape
import app.scene.entrance.EnterWalkBehavior
import app.scene.entrance.EntranceScript
import app.scene.entrance.IdleWalkBehavior
import app.scene.entrance.SeatedIdleBehavior
import app.walker.WalkerPathScript
import app.walker.WalkerScript
import rs.core.task.DelayTask

class CowScenarioBinder(private val life: VillageModel) {
    /**
     * Read through to the model on each access rather than cached, so it follows whatever
     * landscape the model currently holds.
     */
    val landscape: Landscape
        get() {
            return this.life.landscape
        }

    /**
     * Has no body, so calling it leaves the registered callbacks and the running scripts as they
     * are.
     */
    fun reset() {
    }

    fun onTrackChanged(trackId: String) {
        // Only these three ids bind actors; any other id binds nothing but still reaches the
        // ambience setup below.
        when (trackId) {
            "winter" -> this.bindWinterEvents()
            "summer" -> this.bindSummerEvents()
            "autumn" -> this.bindAutumnEvents()
        }
        // The ambience is configured on every call, whichever branch ran. It is enabled only for
        // "autumn" and disabled for any other id, while volume, distance and pan are set to the
        // same values each time.
        val sound = this.landscape.model.audio.ambience
        sound.setEnabled(trackId == "autumn")
        sound.setVolume(0.16f)
        sound.setDistance(250.0f)
        sound.setPan(0.5f)
    }

    private fun bindSummerEvents() {
        // The summer set binds grandpa, farmer, visitor and cow, and leaves the cat and the walker
        // untouched.
        life.grandpa.whenReady { playSummerEnterYard(it) }
        life.farmer.whenReady { playSummerFeedWayPoint(it) }
        life.visitor.whenReady { playSummerEnterPasture(it) }
        life.cow.whenReady { playSummerGrazeWayPoint(it) }
    }

    private fun bindAutumnEvents() {
        // No farmer is bound directly in autumn; the farmer's milking is registered only from the
        // cow's callback in playAutumnGrazeWayPoint.
        life.grandpa.whenReady { playAutumnEnterYard(it) }
        life.cow.whenReady { playAutumnGrazeWayPoint(it) }
        life.cat.whenReady { playAutumnPetWayPoint(it) }
        life.visitor.whenReady { playAutumnEnterPasture(it) }
    }

    private fun bindWinterEvents() {
        // Winter is the only season that binds the walker.
        this.life.grandpa.whenReady { playWinterEnterYard(it) }
        this.life.farmer.whenReady { playWinterFeedWayPoint(it) }
        this.life.visitor.whenReady { playWinterEnterPasture(it) }
        this.life.cat.whenReady { playWinterPetWayPoint(it) }
        this.life.walker.whenReady { playWinterWalkWayPoint(it) }
    }

    private fun playSummerEnterYard(actor: SpineActor) {
        playFlowerScript(actor)
    }

    private fun playSummerFeedWayPoint(actor: SpineActor) {
        val script = FarmerScript(actor)
        // The wrapper is started on the actor first, so the idle behavior has a running script to
        // play within.
        actor.runScript(script)
        script.playScript(FarmerIdleScript(script, life.farmer, 0, 1))
    }

    private fun playSummerEnterPasture(actor: SpineActor) {
        val script = EntranceScript(actor)
        actor.runScript(script)
        // Place the actor next to graph node 18 before it walks in
        val point = life.graph.getNode(18).position
        // The node position's data[0] becomes world x and data[1] becomes world z. For example, a
        // node at (500, 40) puts the actor at (320, 30).
        actor.setWorldX(point.data[0] - 180.0f)
        actor.setWorldZ(point.data[1] - 10.0f)
        actor.setVisible(true)
        actor.setDirection(2)
        script.playScript(EnterWalkBehavior(life.visitor))
    }

    private fun playSummerGrazeWayPoint(actor: SpineActor) {
        playFarGraze(actor)
    }

    private fun playAutumnEnterYard(actor: SpineActor) {
        playAutumnLeaves(actor)
    }

    private fun playAutumnGrazeWayPoint(cowActor: SpineActor) {
        // The cow's CowScript is started with no behavior played in it. The farmer is hooked up
        // only after the cow is ready, so milking never begins before the cow has its script.
        cowActor.runScript(CowScript(cowActor))
        life.farmer.whenReady { playInstantMilk(it) }
    }

    private fun playAutumnEnterPasture(actor: SpineActor) {
        val script = EntranceScript(actor)
        actor.runScript(script)
        script.playScript(IdleWalkBehavior(life.visitor))
    }

    private fun playWinterEnterPasture(actor: SpineActor) {
        val script = EntranceScript(actor)
        actor.runScript(script)
        script.playScript(SeatedIdleBehavior(life.visitor))
    }

    private fun playWinterWalkWayPoint(actor: SpineActor) {
        playFarWalk(actor)
    }

    private fun playFarWalk(actor: SpineActor) {
        val behavior = WalkerScript(actor)
        actor.runScript(behavior)
        val walk = WalkerPathScript(life.walker, 6)
        // The clip name must be set on the path behavior before it is handed to the wrapper with
        // playScript.
        walk.setAnimName("far_walk")
        behavior.playScript(walk)
    }

    private fun playFarGraze(actor: SpineActor) {
        val script = CowScript(actor)
        actor.runScript(script)
        val graze = CowGrazeScript(life.cow, 0)
        graze.setAnimName("far_graze")
        script.playScript(graze)
    }

    private fun playInstantMilk(actor: SpineActor) {
        val scene = FarmerScript(actor)
        actor.runScript(scene)
        val instantMilk = FarmerMilkScript(scene, life.farmer, 3u)
        instantMilk.setAnimName("instant_milk")
        scene.playScript(instantMilk)
    }

    private fun playFlowerScript(actor: SpineActor) {
        val scene = SceneController(actor)
        // The skin is set on the controller before the controller is run on the actor.
        scene.setSkin("naked_flowers")
        actor.runScript(scene)
        val fish = GrandpaFishing(scene, life.grandpa, 1)
        fish.setFishKind("goldenFish")
        scene.playScript(fish)
    }

    private fun playAutumnLeaves(actor: SpineActor) {
        val scene = SceneController(actor)
        actor.runScript(scene)
        val stroll = GrandpaStrollScript(scene, life.grandpa, 1, scene.pathFinder, 1)
        stroll.setSeason("autumn")
        scene.playScript(stroll)
    }

    companion object {
        /**
         * These handlers use no VillageModel state, so they sit in the companion; the instance's
         * bind methods can still call them because they belong to the outer class.
         */
        private fun playAutumnPetWayPoint(actor: SpineActor) {
            val routine = CatRoutineScript(actor)
            actor.runScript(routine)
            routine.playScript(TreeBirdScript(actor))
        }

        private fun playWinterPetWayPoint(actor: SpineActor) {
            playPetScript(actor)
        }

        private fun playPetScript(actor: SpineActor) {
            val routine = CatRoutineScript(actor)
            actor.runScript(routine)
            routine.playScript(YawnScript(actor))
        }

        private fun playWinterEnterYard(actor: SpineActor) {
            playRunThrough(actor)
        }

        private fun playRunThrough(actor: SpineActor) {
            val script = SceneController(actor)
            actor.runScript(script)
            // The run and the later jump share the same controller and its pathFinder.
            val run = GrandpaRunScript(script, actor, script.pathFinder, 1)
            run.setAnimName("run_through")
            // The jump starts 2.7 seconds after the run
            val task = DelayTask(2700L)
            // When the delay ends, the jump is built and handed to the same controller that is
            // playing the run.
            task.setOnFinishCallbackFun {
                val jump = GrandpaJumpScript(script, actor, script.pathFinder, 1)
                jump.setAnimName("jump")
                script.playScript(jump)
            }
            // The timer is started just before the run is played, so the delay counts from about
            // the moment the run begins.
            task.start()
            script.playScript(run)
        }

        private fun playWinterFeedWayPoint(actor: SpineActor) {
            val script = FarmerScript(actor)
            actor.runScript(script)
            // In winter the farmer only idles, and no behavior script is played inside the
            // FarmerScript.
            script.playIdle(3u)
        }
    }
}
