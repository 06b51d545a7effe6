package app.cat

import action.Action

/**
 * A step of the cat's tree sequence: 0 starts it, 1 is the loop (queued several times), 2 ends
 * it, 6 is the single step at the other side of the tree. It plays the step's clip on track 0.
 */
class CatTurnAction(val value: Int) : Action() {
    private val clip = "idle/new/tree/turn_$value"

    override fun getName(): String = "catTurn($value)"

    override fun start() {
        script.stopMoving()
        script.playAnimation(0, clip, false)
    }

    override fun update(dt: Float) = script.stopWhen(0, dt)
}
