/*
 * Starts each seasonal job (summer, autumn, winter and an unknown track) and checks, for each
 * actor, which controller it got, which sub-script that controller runs, exact placement on graph
 * nodes, audio ambience, and clip counts over time. sub reads the sub-script of an actor's
 * ActorScript. at demands exact coordinates, with no tolerance. assertAmbience checks the enabled
 * state together with the fixed volume, distance and pan. The last test builds a SceneController
 * by hand to run the run and stroll scripts outside any job.
 */
package season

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
import app.scene.entrance.EnterWalkBehavior
import app.scene.entrance.IdleWalkBehavior
import app.scene.entrance.SeatedIdleBehavior
import app.walker.WalkerPathScript
import app.walker.WalkerScript
import example.JobContext
import example.buildVillage
import example.seasonJobs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.gl.actor.ActorScript
import spine.SpineActor
import testing.advance
import testing.count
import testing.start

class SeasonJobsTest {

    /** The sub-script that the actor's controller runs. */
    private fun sub(actor: SpineActor) = (actor.script as ActorScript).subScript

    /**
     * Exact float equality, so only a position set straight to the node passes, not one reached
     * within a small error.
     */
    private fun at(actor: SpineActor, ctx: JobContext, node: Int): Boolean {
        val p = ctx.world.graph.getNode(node).position
        return actor.worldX == p.data[0] && actor.worldZ == p.data[1]
    }

    private fun assertAmbience(ctx: JobContext, enabled: Boolean) {
        val a = ctx.world.landscape.model.audio.ambience
        assertEquals(enabled, a.enabled)
        // Volume 0.16, distance 250 and pan 0.5 are expected whether the ambience is on or off.
        assertEquals(listOf(0.16f, 250f, 0.5f), listOf(a.volume, a.distance, a.pan))
    }

    @Test
    fun `summer - golden fishing at node 18, one farmer idle, the dog walks in, the cow grazes`() {
        val ctx = start("summer")
        val w = ctx.world
        advance(0.1)
        assertTrue(w.grandpa.script is SceneController)
        val fish = sub(w.grandpa) as GrandpaFishing
        assertEquals("goldenFish", fish.getFishKind())
        // The naked_flowers skin is applied exactly once.
        assertEquals(1, count("grandpa: skin naked_flowers"))
        assertTrue(at(w.grandpa, ctx, 18))
        assertTrue(w.farmer.script is FarmerScript && sub(w.farmer) is FarmerIdleScript)
        assertTrue(w.visitor.script is IdleWalkBehavior && sub(w.visitor) is EnterWalkBehavior)
        assertTrue(w.cow.script is CowScript && sub(w.cow) is CowGrazeScript)
        assertTrue(at(w.cow, ctx, 0))
        assertNull(w.cat.script)
        assertNull(w.walker.script)
        assertAmbience(ctx, false)
        // Stored so the check below can show that the dog moved right.
        val dogX = w.visitor.worldX

        advance(5.0)
        // The farmer plays his idle exactly once in the first 5 s.
        assertEquals(1, count("farmer: track 0 plays idle"))
        assertTrue(w.farmer.isVisible)
        assertEquals("far_graze", w.cow.spineObject.state.getCurrent(0)?.animationName)
        // The dog walks in from the left edge.
        assertTrue(w.visitor.isVisible && w.visitor.worldX > dogX)
    }

    @Test
    fun `autumn - grandpa strolls off, the cow's script runs, the farmer milks 3 times, ambience on`() {
        val ctx = start("autumn")
        val w = ctx.world
        val stroll = sub(w.grandpa) as GrandpaStrollScript
        // The cow's sub-script is the same object as its script.
        assertTrue(w.cow.script is CowScript && sub(w.cow) === w.cow.script)
        assertTrue(w.farmer.script is FarmerScript && sub(w.farmer) is FarmerMilkScript)
        assertTrue(w.cat.script is CatRoutineScript && sub(w.cat) is TreeBirdScript)
        assertTrue(w.visitor.script is IdleWalkBehavior && sub(w.visitor) is IdleWalkBehavior)
        assertNull(w.walker.script)
        assertAmbience(ctx, true)

        advance(5.0)
        // The farmer plays instant_milk exactly 3 times in the first 5 s.
        assertEquals(3, count("farmer: track 0 plays instant_milk"))
        assertTrue(w.farmer.isVisible)
        assertTrue(w.grandpa.worldX < 0f && w.grandpa.isVisible)
        // Index 3 of the slot color is alpha, so the winter hat is hidden in autumn; the last test
        // expects 1 for a winter stroll.
        assertEquals(0f, w.grandpa.spineObject.slotColors.getValue("winter_hat")[3])
        // 30 s in all is enough for the stroll to finish.
        advance(25.0)
        // The stroll ends at the left near exit, off the screen.
        assertTrue(stroll.isFinished)
        assertTrue(at(w.grandpa, ctx, 41))
        assertFalse(w.grandpa.isVisible)
    }

    @Test
    fun `winter - run through, the jump 2,7 s later, 3 farmer idles, the dog sits, the walker walks off`() {
        val ctx = start("winter")
        val w = ctx.world
        // Kept so the check after the jump can show the same controller object still runs grandpa.
        val controller = w.grandpa.script
        assertTrue(sub(w.grandpa) is GrandpaRunScript)
        assertTrue(sub(w.farmer) is FarmerIdleScript)
        assertTrue(w.visitor.script is IdleWalkBehavior && sub(w.visitor) is SeatedIdleBehavior)
        assertTrue(w.cat.script is CatRoutineScript && sub(w.cat) is YawnScript)
        assertTrue(w.walker.script is WalkerScript)
        val walk = sub(w.walker) as WalkerPathScript
        assertNull(w.cow.script)
        assertAmbience(ctx, false)

        // At 2.65 s he is on node 18 and has played run_through once, with no jump yet.
        advance(2.65)
        assertTrue(at(w.grandpa, ctx, 18))
        assertEquals(1, count("grandpa: track 0 plays run_through"))
        assertEquals(0, count("grandpa: track 0 plays jump"))
        // By 2.85 s the jump has replaced the run as the sub-script and played once.
        advance(0.2)
        assertTrue(sub(w.grandpa) is GrandpaJumpScript)
        assertTrue(w.grandpa.script === controller)
        assertEquals(1, count("grandpa: track 0 plays jump"))
        advance(5.0)
        assertEquals(3, count("farmer: track 0 plays idle"))
        assertEquals("far_walk", w.walker.spineObject.state.getCurrent(0)?.animationName)
        // About 27.85 s in all: the walker has finished on node 43 and is hidden.
        advance(20.0)
        // The walker leaves by the far exit nearest node 6.
        assertTrue(walk.isFinished)
        assertTrue(at(w.walker, ctx, 43))
        assertFalse(w.walker.isVisible)
    }

    @Test
    fun `an unknown track binds nothing and turns the ambience off`() {
        val ctx = start("autumn")
        // Runs the track job with an unknown id on the autumn village's land, and the ambience
        // that autumn switched on is off a second later.
        seasonJobs.getValue("track")(JobContext(ctx.land, mapOf("id" to "spring")))
        advance(1.0)
        assertAmbience(ctx, false)

        val fresh = start("track", "id" to "spring")
        advance(1.0)
        val w = fresh.world
        // On a fresh village an unknown track gives none of the six actors a script.
        assertTrue(listOf(w.grandpa, w.farmer, w.visitor, w.cow, w.cat, w.walker).all { it.script == null })
        assertAmbience(fresh, false)
    }

    @Test
    fun `run without flag 1 walks to the jump point, a stroll toward 2 leaves right, a winter stroll is tinted`() {
        val w = buildVillage().getWorld()
        val scene = SceneController(w.grandpa)
        w.grandpa.runScript(scene)
        // The run is started with its last argument 0, so it walks first instead of being placed.
        scene.playScript(GrandpaRunScript(scene, w.grandpa, scene.pathFinder, 0))
        advance(0.1)
        // run_through has not played at 0.1 s. By 20.1 s he stands exactly on node 18's x and has
        // played it once.
        assertEquals(0, count("plays run_through"))
        advance(20.0)
        val p = w.graph.getNode(18).position
        assertEquals(p.data[0], w.grandpa.worldX)
        assertEquals(1, count("plays run_through"))

        // The stroll takes 1 and 2 as its numeric arguments, and it ends exactly on node 40's x.
        val stroll = GrandpaStrollScript(scene, w.grandpa, 1, scene.pathFinder, 2)
        stroll.setSeason("winter")
        scene.playScript(stroll)
        advance(40.0)
        assertTrue(stroll.isFinished)
        assertEquals(w.graph.getNode(40).position.data[0], w.grandpa.worldX)
        // A stroll set to winter shows the winter hat at alpha 1.
        assertEquals(1f, w.grandpa.spineObject.slotColors.getValue("winter_hat")[3])
    }
}
