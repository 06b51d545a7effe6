package command

import action.Action
import geometry.Vector2

/** Waits the given milliseconds of scaled time. */
class Wait(private val ms: Int = 0) : Action() {
    private var left = 0f

    override fun getName(): String = "wait($ms)"

    override fun start() {
        left = ms / 1000f
        if (left <= 0f) finish()
    }

    override fun update(dt: Float) {
        left -= dt * script.speedFactor
        if (left <= 0f) finish()
    }
}

/** Plays clips on track 0 one after another; it ends when the last one has played once. */
open class PlayAnimation(private val names: List<String>, private val loop: Boolean = false, private val hold: Boolean = false) : Action() {
    private var index = 0

    constructor(name: String) : this(listOf(name))
    constructor(name: String, loop: Boolean) : this(listOf(name), loop)
    constructor(name: String, loop: Boolean, hold: Boolean) : this(listOf(name), loop, hold)

    override fun getName(): String = "play(${names.joinToString()})"

    override fun start() {
        index = 0
        script.stopMoving()
        script.playAnimation(0, names[0], loop && names.size == 1)
    }

    override fun tick(dt: Float) {
        val entry = script.tracks[0]
        if (entry == null || entry.isComplete()) {
            if (++index < names.size) script.playAnimation(0, names[index], loop && index == names.size - 1)
            else finish()
        }
    }
}

/** Ends the script. */
class Finish : Action() {
    override fun start() {
        finish()
        script.finish()
    }
}

/** Places the actor at a node (or a position) plus an offset, shown or not, facing +x or -x. */
class Spawn(private val node: Int?, private val offset: Vector2, private val visible: Boolean, private val flipX: Boolean) : Action() {
    /** The position form takes the flip first, then whether the actor is hidden there. */
    constructor(pos: Vector2, flipX: Boolean, hidden: Boolean) : this(null, pos, !hidden, flipX)

    override fun start() {
        val base = if (node != null) script.pathGraph.getNode(node).getPosition() else Vector2(0f)
        script.placeAt(base.add(offset))
        script.actor.setVisible(visible)
        script.actor.flipX = flipX
        finish()
    }
}
