package action

import app.village.actor.SpineActorScript
import geometry.Vector2

/** Marker: handed to changeState, or queued, it ends the current step and starts the next. */
class ChangeState : Action()

/** Sets the (dx, dz) offset that the next Move with an offset kind adds to its node. */
class MoveToAction(private val dx: Float, private val dz: Float) : Action() {
    constructor(dx: Number, dz: Number) : this(dx.toFloat(), dz.toFloat())
    constructor(offset: Vector2) : this(offset.data[0], offset.data[1])

    override fun start() {
        script.moveOffset = Vector2(dx, dz)
        finish()
    }
}

/** Walks along the path graph to a node; the offset kinds add the last MoveToAction offset. */
class Move(private val node: Int, private val kind: MoveKind = MoveKind.MOVE) : Action() {
    enum class MoveKind { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    private var dx = 0f
    private var dz = 0f
    private var loop = false

    constructor(node: Int, dx: Float, dz: Float) : this(node, MoveKind.MOVE_OFFSET) {
        this.dx = dx
        this.dz = dz
    }

    /** WalkToNode, WalkToPoint: with offset, the move adds the last MoveToAction offset. */
    constructor(node: Int, offset: Boolean) : this(node, if (offset) MoveKind.MOVE_OFFSET else MoveKind.MOVE)

    /** A looped move keeps its walk clip looping while it walks. */
    fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    override fun getName(): String = "move($node)"

    override fun start() {
        val offset = when {
            kind == MoveKind.MOVE -> Vector2(0f)
            dx != 0f || dz != 0f -> Vector2(dx, dz)
            else -> script.moveOffset
        }
        script.moveToNode(node, offset)
    }

    override fun update(dt: Float) {
        if (!script.isMoving) finish()
    }
}

/**
 * Stops and stands. A run is let run out instead: the actor slides on in its run clip, and the step
 * ends once it stands (at once with no inertia).
 */
class Idle : Action() {
    override fun start() {
        val runsOut = script.moveMode == "run" && script.inertiaMode == SpineActorScript.InertiaMode.INERTIA
        if (!runsOut || !script.isGliding) {
            script.stopMoving()
            finish()
            return
        }
        script.stopWalking()
        script.updateWalkAnimation()
    }

    override fun update(dt: Float) {
        if (!script.isGliding) {
            script.stopMoving()
            finish()
        }
    }
}

typealias Stand = Idle

/** Stops and stands before the next step (the scenes' name for it). */
typealias Reset = Idle
typealias ResetAction = Idle
typealias Refresh = Idle

/** Turns to face the direction (1: -x, 2: +x). */
typealias SetDirection = app.village.actor.ActorCommands.Walk

/** Walks along the path graph to the node (the scenes' name for Move(node, MOVE)). */
typealias Pose = Move

typealias Finish = command.Finish
typealias FinishAction = command.Finish
typealias PlayAnimation = command.PlayAnimation
typealias PlayAnimationAction = command.PlayAnimation
typealias Wait = command.Wait
typealias WaitAction = command.Wait

/** Move under the name MoveAction, with its kinds reached through that name. */
object MoveAction {
    object MoveKind {
        val MOVE = Move.MoveKind.MOVE
        val MOVE_OFFSET = Move.MoveKind.MOVE_OFFSET
    }

    operator fun invoke(node: Int, kind: Move.MoveKind): Move = Move(node, kind)
}
