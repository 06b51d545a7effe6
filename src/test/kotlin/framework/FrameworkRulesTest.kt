/*
 * Checks the rules every script relies on. A script's command queue runs its steps in order and
 * calls its planning hook only once the queue is empty. A move follows the graph to a node plus an
 * offset. Idle acts differently in walk and run modes. The messenger delivers at once and
 * re-entrantly, and keeps sticky flags. WeightedRandom follows its weights. Each test builds a
 * fresh village, drives time through Ticker.main.advance and reads back the step names that Probe
 * writes to EngineLog.
 */
package framework

import action.Action
import action.ChangeState
import action.Idle
import app.village.actor.SpineActorScript
import command.PlayAnimation
import command.Wait
import example.buildVillage
import messaging.Messenger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.EngineLog
import rs.core.Ticker
import spine.SpineActor
import util.WeightedRandom
import kotlin.math.abs
import kotlin.random.Random

class FrameworkRulesTest {
    /** A script that logs each step it starts and plans `plan` when its queue runs empty. */
    private class Probe(actor: SpineActor, val plan: Probe.() -> Unit = {}) : SpineActorScript("probe", actor, 0) {
        init {
            // Logging must be on, or the steps never reach EngineLog and steps() returns an empty
            // list.
            setLogEnabled(true)
        }

        // The planning hook is the only place the tests observe planning, so the first test counts
        // its calls through the lambda.
        override fun setupActor() = plan()
    }

    /** A step that never ends by itself. */
    private class Hold : Action()

    /**
     * Keeps log order and strips the prefix. Every Probe shares the name "probe", so a later
     * probe's steps are added after an earlier one's, and steps().last() gives the newest step of
     * any probe.
     */
    private fun steps() = EngineLog.lines.filter { "probe:" in it }.map { it.substringAfter("probe: ") }

    @Test
    fun `the queue runs in order, plans when empty, and ChangeState hands over to the next step`() {
        val cat = buildVillage().getWorld().cat
        var plans = 0
        val probe = Probe(cat) { plans++ }
        // Three steps are queued before the script runs. Hold never ends on its own, so the queue
        // cannot empty until something ends it.
        probe.addCommand(Wait(500))
        probe.addCommand(Hold())
        probe.addCommand(PlayAnimation("idle/stretching"))
        cat.runScript(probe)
        // At 0.4 s the 500 wait is still running, so only it has started.
        Ticker.main.advance(0.4)
        assertEquals(listOf("wait(500)"), steps())
        // By 1.4 s the wait has ended and Hold has started. The queue still holds a step, so the
        // planning count stays 0.
        Ticker.main.advance(1.0)
        assertEquals(listOf("wait(500)", "Hold"), steps())
        assertEquals(0, plans)

        // ChangeState ends Hold and starts the next step within this call, which is why the check
        // below needs no advance.
        probe.changeState(ChangeState())
        assertEquals(listOf("wait(500)", "Hold", "play(idle/stretching)"), steps())
        // Two seconds let the animation finish and empty the queue. Planning then runs at least
        // once, and the script keeps running afterwards.
        Ticker.main.advance(2.0)
        assertTrue(plans > 0)
        assertTrue(probe.isRunning)
    }

    @Test
    fun `a move walks the graph to the node plus its offset`() {
        val world = buildVillage().getWorld()
        val dog = world.visitor
        val start = world.graph.getNode(5).position
        // Puts the dog exactly on node 5, so the route is the graph path from 5 to 34.
        dog.worldX = start.data[0]
        dog.worldZ = start.data[1]
        val probe = Probe(dog)
        // The offsets are added to the node's coordinates: the target is (node34.x - 50, node34.z
        // + 10), as the check below recomputes.
        probe.addMoveToNode(34, -50f, 10f)
        dog.runScript(probe)
        val end = world.graph.getNode(34).position
        val path = world.graph.findPath(5, 34)
        // A path of more than two nodes means the move must pass at least one node between its
        // ends.
        assertTrue(path.size > 2)
        Ticker.main.advance(60.0)
        assertTrue(abs(dog.worldX - (end.data[0] - 50f)) < 0.01f && abs(dog.worldZ - (end.data[1] + 10f)) < 0.01f)
        assertFalse(probe.isMoving)

        // An Idle stops a walking actor where it is, and lets a run run out before the next step.
        for (mode in listOf("walk", "run")) {
            val idle = Probe(dog)
            idle.setMoveMode(mode)
            // Gives the actor 300 of speed, so a run has momentum to carry it while a walk does
            // not.
            idle.velocity.data[0] = 300f
            idle.addCommand(Idle())
            idle.addCommand(Hold())
            val x = dog.worldX
            dog.runScript(idle)
            Ticker.main.advance(10.0)
            // A walk stopped by Idle must move 200 or less in 10 s, and a run must coast further
            // than 200. The mode decides which outcome is expected.
            assertEquals(mode == "run", dog.worldX - x > 200f)
            // Idle did not hold up the queue: the following Hold has started in both modes.
            assertEquals("Hold", steps().last())
        }
    }

    @Test
    fun `delivery is at once and re-entrant, and a sticky post stays a flag until removed`() {
        val messenger = buildVillage().getWorld().messenger
        val seen = mutableListOf<String>()
        // This listener posts a second event from inside its own handler, which tests re-entrant
        // delivery.
        messenger.subscribe("request", object : Messenger.Listener {
            override fun onEvent(e: Any) {
                seen.add("request")
                messenger.post(Messenger.ActorEvent("response", null, 1))
                seen.add("request done")
            }
        })
        messenger.subscribe("response", object : Messenger.Listener {
            override fun onEvent(e: Any) {
                seen.add("response ${(e as Messenger.ActorEvent).code}")
            }
        })
        messenger.post(Messenger.ActorEvent("request", null))
        // "response 1" lands between the two request entries, so the nested post was delivered
        // before the outer handler went on.
        assertEquals(listOf("request", "response 1", "request done"), seen)
        // A post without the sticky argument leaves no flag behind.
        assertFalse(messenger.hasFlag("request"))

        // The fourth argument makes the post sticky, so it stays active until remove clears it.
        messenger.post(Messenger.ActorEvent("music_play", null, 0, true))
        assertTrue(messenger.isActive("music_play"))
        messenger.remove("music_play")
        assertFalse(messenger.hasFlag("music_play"))
    }

    @Test
    fun `weighted picks follow the weights and never pick a zero weight`() {
        // Weights 1, 0 and 3 sum to 4, so "c" should come up about 3000 times in 4000 picks. The
        // fixed seed 7 makes the counts repeatable.
        val pick = WeightedRandom(arrayOf(1f to "a", 0f to "never", 3f to "c"), Random(7))
        val counts = (1..4000).map { pick.pick() }.groupingBy { it }.eachCount()
        assertEquals(null, counts["never"])
        // The 2700..3300 window allows ±300 around the expected 3000.
        assertTrue(counts.getValue("c") in 2700..3300)
        // With no entries there is nothing to pick, and pickOrNull returns null.
        assertEquals(null, WeightedRandom(emptyArray<Pair<Float, String>>()).pickOrNull())
    }
}
