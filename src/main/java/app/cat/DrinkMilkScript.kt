/*
 * Plays the cat drinking at the milk bowl and drains the shared milk amount while it drinks.
 * onStart marks the milk state as drinking, sets the body depth next to the bowl, turns on the
 * three milk attachments and queues the start animation. setupActor then queues either the end
 * animation and Finish when the bowl is empty, or one randomly chosen drink loop. doFinish clears
 * the drinking flag and sets the depth again.
 */
package app.cat

import command.Finish
import command.PlayAnimation
import random.RandomSource
import rs.core.p
import spine.SpineActor
import app.village.actor.MilkState

class DrinkMilkScript(actor: SpineActor): CatScript(actor) {
    companion object {
        private val DRINK_LOOPS = arrayOf(
            "scene/drink_milk/drink_loop1",
            "scene/drink_milk/drink_loop2",
            "scene/drink_milk/drink_loop3",
        )
    }
    private val drinkRate = 10 // full loops needed to drink one unit of milk

    init {
        setHideOnFinish(false)
    }

    private val milkState: MilkState
        get() {
            return villageWorld.getMilkState()
        }

    override fun doFinish() {
        p("ScriptCatDrinkMilk.doFinish()")
        val dz = if (getDirection() == 1) -1f else 1f
        // The bowl depth is node 2's second coordinate plus the bowl offset. Facing 1 puts the cat
        // one unit below it, and any other direction one unit above.
        body.setWorldZ(pathGraph.getNode(2).getPosition().coords()[1] + MilkState.getOffset().coords()[1] + dz)
        villageWorld.getMilkState().setDrinking(false)
    }

    override fun onStart() {
        p("ScriptCatDrinkMilk.doStart()")
        // Throws IllegalStateException if the milk state is already marked as drinking.
        check(!milkState.isDrinking())
        milkState.setDrinking(true)
        body.setVisible(true)
        // While drinking, the cat always sits one unit below the bowl depth, whatever its
        // direction.
        body.setWorldZ(pathGraph.getNode(2).getPosition().coords()[1] + MilkState.getOffset().coords()[1] - 1f)
        setDirection(body.getDirection())
        updateDirection(false)
        actor.getAttachments().setAttachment("milk1", "milk1")
        actor.getAttachments().setAttachment("milk2", "milk2")
        actor.getAttachments().setAttachment("milk3", "milk3")
        queueAnimation("scene/drink_milk/drink_start")
    }

    override fun setupActor() {
        // An amount of zero or less skips the loop.
        if (villageWorld.getMilkState().getAmount() <= 0f) {
            queueAnimation("scene/drink_milk/drink_end")
            addCommand(Finish())
            return
        }
        val i = RandomSource.Companion.nextInt(DRINK_LOOPS.size)
        // The second loop does not use up milk
        addCommand(DrinkLoopTrack(DRINK_LOOPS[i], i != 1))
    }

    inner class DrinkLoopTrack(name: String, private val consumesMilk: Boolean): PlayAnimation(name) {
        override fun update(delta: Float) {
            super.update(delta)
            if (consumesMilk) {
                // Track 0 must hold an entry while the loop plays, or this throws.
                val entry = spineScript.getTracks()[0] ?: throw IllegalStateException("Required value was null.")
                // This is the share of one loop played this frame. With speedFactor 1, delta 0.1
                // and a 2-second track, share = 0.05 and milk drops by 0.005.
                val share = speedFactor * delta / entry.trackDuration
                val milk = villageWorld.getMilkState()
                milk.setAmount(milk.getAmount() - share / drinkRate)
            }
        }
    }
}
