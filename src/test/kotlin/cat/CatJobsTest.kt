/*
 * Starts the cat's jobs through start, advances scaled time and counts engine log lines to check
 * the jobs' timing, positions, clips and scripts. The routine, walk, milk, yawn, tree bird and
 * reset jobs each run from a fresh start. Event handling and argument checks are driven directly
 * on a CatWalkBehavior. GlobalSettings is one process-wide object, so any test that sets a switch
 * resets it in a finally block.
 */
package cat

import app.cat.CatRoutineScript
import app.cat.CatTurnAction
import app.cat.CatWalkBehavior
import app.cat.DrinkMilkScript
import example.JobContext
import example.buildVillage
import messaging.Messenger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import platform.GlobalSettings
import kotlin.math.abs
import testing.advance
import testing.count
import testing.start
import testing.withSeed

class CatJobsTest {
    /**
     * Casts the running routine's sub-script; this throws ClassCastException if the walk is not
     * the current sub-script.
     */
    private fun walkOf(ctx: JobContext) = (ctx.world.cat.script as CatRoutineScript).subScript as CatWalkBehavior
    /**
     * data[0] is x and data[1] is z on the ground plane.
     */
    private fun node(ctx: JobContext, id: Int) = ctx.world.graph.getNode(id).position

    @Test
    fun `the routine waits 25 to 35 s, then walks, and disabled it schedules nothing`() {
        start("cat-routine")
        // 24.9 s is just before the earliest 25 s delay; 24.9 + 10.2 = 35.1 s passes the latest 35
        // s, so exactly one walk has started.
        advance(24.9)
        assertEquals(0, count("script started: CatWalkBehavior"))
        advance(10.2)
        assertEquals(1, count("script started: CatWalkBehavior"))

        // The finally block clears the switch that the disableScripts argument sets, so later
        // tests run with scripts on.
        try {
            start("cat-routine", "disableScripts" to "1")
            advance(40.0)
            // When disabled, not even the delay is scheduled.
            assertEquals(0, count("script started: DelayScript"))
            assertEquals(0, count("script started: CatWalkBehavior"))
        } finally {
            GlobalSettings.disableScripts = false
        }
    }

    @Test
    fun `a walk of start type 0 enters at the right edge and walks to the level's last node`() {
        val ctx = start("cat-walk", "level" to "0", "type" to "0")
        val cat = ctx.world.cat
        val last = node(ctx, 1)
        advance(0.1)
        assertTrue(cat.isVisible && cat.worldX > 700f)
        var reached = false
        // 300 frames of 1/30 s give the cat 10 s to come within 1 unit of node 1 on both axes.
        repeat(300) {
            advance(1.0 / 30)
            if (abs(cat.worldX - last.data[0]) < 1f && abs(cat.worldZ - last.data[1]) < 1f) reached = true
        }
        assertTrue(reached)
        // Idles, level steps and wanders go on without error; the level stays in 0..3.
        advance(60.0)
        // After 60 s of free running, the level must still be a valid index 0..3.
        assertTrue(walkOf(ctx).getLevel() in 0..3)
    }

    @Test
    fun `with milk in the bowl the routine's own walk drinks at node 2 until the bowl is empty`() {
        val ctx = start("cat-milk")
        val milk = ctx.world.getMilkState()
        var drinkingZ = 0f
        // 1800 frames are 60 s; drinkingZ keeps the cat's z from the last frame that was drinking.
        repeat(1800) {
            advance(1.0 / 30)
            if (milk.isDrinking()) drinkingZ = ctx.world.cat.worldZ
        }
        assertEquals(1, count("script started: CatWalkBehavior"))
        // The drinking spot is node 2's z + 10 - 1, within 0.01.
        assertEquals(node(ctx, 2).data[1] + 10f - 1f, drinkingZ, 0.01f)
        assertTrue(count("plays scene/drink_milk/drink_start") == 1 && count("plays scene/drink_milk/drink_end") == 1)
        assertEquals(1, count("script finished: DrinkMilkScript"))
        assertTrue(!milk.hasMilk() && !milk.isDrinking())

        // From the bench side facing right, the backyard-to-bench clip carries the cat to node 9.
        withSeed(9) {
            val right = start("cat-milk")
            // This steps frame by frame until the transition clip starts, then until track 0 has
            // moved on from it.
            while (count("plays walk/transition/0_backyard_to_0_bench") == 0) advance(1.0 / 30)
            val clip = { right.world.cat.spineObject.state.getCurrent(0)!!.animationName }
            while (clip() == "walk/transition/0_backyard_to_0_bench") advance(1.0 / 30)
            // Direction 2 faces +x; the cat must be within 5 of node 9's x.
            assertTrue(right.world.cat.direction == 2 && abs(right.world.cat.worldX - node(right, 9).data[0]) < 5f)
        }
    }

    @Test
    fun `the yawn sits at node 23 and yawns again each time the queue empties`() {
        val ctx = start("cat-yawn")
        val cat = ctx.world.cat
        advance(3.5)
        // The yawn spot is node 23 shifted by -100 in x and +300 in z, compared exactly.
        assertEquals(node(ctx, 23).data[0] - 100f, cat.worldX)
        assertEquals(node(ctx, 23).data[1] + 300f, cat.worldZ)
        assertTrue(cat.direction == 1 && cat.isVisible)
        // Three or more plays in 3.5 s show the yawn being queued again each time the queue
        // empties.
        assertTrue(count("cat: track 0 plays idle/yawns_in_profile") >= 3)
    }

    @Test
    fun `the tree bird scene plays from 4 s in at node 8`() {
        val ctx = start("cat-tree-bird")
        val cat = ctx.world.cat
        advance(0.5)
        // The tree bird spot is node 8 shifted by -120 in x, with the same z.
        assertEquals(node(ctx, 8).data[0] - 120f, cat.worldX)
        assertEquals(node(ctx, 8).data[1], cat.worldZ)
        assertTrue(cat.direction == 2 && cat.isVisible)
        val entry = cat.spineObject.state.getCurrent(0)!!
        assertEquals("idle/new/tree/tree_up_bird_1a", entry.animationName)
        // Half a second in, the track time is 4.5, so the clip started 4 s in.
        assertEquals(4.5f, entry.trackTime, 0.05f)
        // With its plan empty, the script ends once its clip has played out; the routine waits again.
        advance(entry.trackDuration - 4.4)
        assertEquals(1, count("script finished: TreeBirdScript"))
        // The second DelayScript is the routine's next wait after the scene.
        assertEquals(2, count("script started: DelayScript"))
    }

    @Test
    fun `the reset spawns the cat at node 5 then node 0 and the routine waits again`() {
        val ctx = start("cat-reset")
        val cat = ctx.world.cat
        advance(0.2)
        // There are two spawns, node 5 and then node 0; only the last one decides the final
        // position.
        assertEquals(2, count("cat: Spawn"))
        assertEquals(node(ctx, 0).data[0], cat.worldX)
        assertEquals(node(ctx, 0).data[1], cat.worldZ)
        assertTrue(cat.direction == 1 && cat.isVisible)
        // No clip is left on track 0 after the reset.
        assertNull(cat.spineObject.state.getCurrent(0))
        assertEquals(1, count("script finished: CatResetScript"))
        assertEquals(2, count("script started: DelayScript"))
    }

    @Test
    fun `events during a walk - tree shake, disappear, beware road`() {
        val ctx = start("cat-walk", "level" to "0", "type" to "0")
        val walk = walkOf(ctx)
        val messenger = ctx.world.messenger
        advance(0.1)
        // tree_shake drops the queued tree loop steps and keeps the others.
        walk.clearQueue()
        repeat(3) { walk.addCommand(CatTurnAction(1)) }
        walk.addCommand(CatTurnAction(2))
        messenger.post(Messenger.ActorEvent("tree_shake", null))
        // removeCmdIf returns false because no value-1 turns are left, which shows tree_shake
        // dropped them.
        assertFalse(walk.removeCmdIf { it is CatTurnAction && it.value == 1 })
        // disappear needs a sender.
        assertThrows<IllegalStateException> { messenger.post(Messenger.ActorEvent("disappear", null)) }
        messenger.post(Messenger.ActorEvent("disappear", walk))

        // Far from the road the cat is left alone; within 20 it runs to the node ahead.
        walk.clearQueue()
        // At z 300 beware_road leaves the walk mode alone; at z 140 facing +x it switches to run.
        walk.placeAt(geometry.Vector2(0f, 300f))
        messenger.post(Messenger.ActorEvent("beware_road", null))
        assertEquals("walk", walk.moveMode)
        walk.placeAt(geometry.Vector2(0f, 140f))
        walk.direction = 2
        messenger.post(Messenger.ActorEvent("beware_road", null))
        assertEquals("run", walk.moveMode)
        advance(0.3)
        // 0.3 s of running brings the cat within 30 of node 23's x.
        assertEquals(node(ctx, 23).data[0], ctx.world.cat.worldX, 30f)
    }

    @Test
    fun `level, entrance and start type checks`() {
        val land = buildVillage()
        val cat = land.getWorld().cat
        // Levels are 0..3, so level 4 indexes past the array.
        assertThrows<ArrayIndexOutOfBoundsException> { CatWalkBehavior(cat, 0).setLevel(4) }
        // Start type 2 is rejected when the walk starts.
        assertThrows<IllegalArgumentException> { CatWalkBehavior(cat, 2).start() }
        // The bench entrance needs the backyard level.
        val bench = CatWalkBehavior(cat, 0)
        bench.setEntranceLocation(CatWalkBehavior.ENTRANCE_BENCH)
        assertThrows<IllegalStateException> { bench.start() }
        // A queued drink may only run on the bench level.
        land.getWorld().getMilkState().setAmount(1f)
        val ground = CatWalkBehavior(cat, 0)
        ground.setQueuedState(ground.BackyardWalkState())
        assertThrows<IllegalStateException> { ground.updateBehavior() }
        // A drink started while one runs throws.
        land.getWorld().getMilkState().setDrinking(true)
        assertThrows<IllegalStateException> { DrinkMilkScript(cat).start() }
    }
}
