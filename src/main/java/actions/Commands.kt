package actions

import action.Action
import geometry.Vector2
import kotlin.math.min

/**
 * Plays a level-transition clip on track 0; its root motion (the bone, e.g. "motion") carries the
 * actor to the node by the clip's end, and then the step ends.
 */
class PlayAnim(
    private val clip: String,
    private val bone: String,
    private val node: Int,
    private val loop: Boolean = false,
) : Action() {

    private var from = Vector2(0f)
    private var to = Vector2(0f)

    override fun getName(): String = "playAnim($clip, $bone)"

    override fun start() {
        script.stopMoving()
        from = script.actorPos
        to = script.pathGraph.getNode(node).getPosition().copy()
        script.playAnimation(0, clip, loop)
    }

    override fun update(dt: Float) {
        val entry = script.tracks[0]
        val t = if (entry == null || entry.trackDuration <= 0f) 1f else min(1f, entry.trackTime / entry.trackDuration)
        script.placeAt(from.add(to.sub(from).mul(t)))
        if (t >= 1f) finish()
    }
}

/** Switches the actor to running, or back to walking; it ends at once. */
class SetRunMode(private val run: Boolean = false) : Action() {
    override fun start() {
        if (run) script.switchToRun() else script.switchToWalk()
        finish()
    }
}
