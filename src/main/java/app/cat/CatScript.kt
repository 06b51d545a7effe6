package app.cat

import action.Action
import action.Move
import app.village.actor.CowWalkAnimation
import command.PlayAnimation
import geometry.Vector2
import spine.SpineActor
import kotlin.math.abs
import kotlin.math.exp

/** The cat's behaviour scripts know their base under this name too. */
typealias CatBehaviorBase = CatScript

/**
 * The base of the cat's scripts: a walking, turning animal script on the cat's Spine actor, with
 * the queue helpers the cat's scripts call. When the queue runs empty, updateBehavior() plans on;
 * a cat script whose plan has run out is done once its clip on track 0 has played out.
 */
abstract class CatScript(actor: SpineActor) : CowWalkAnimation("cat", actor, 0) {
    private var escapeZ: Float? = null
    private var escapeSpeed = 1f

    /** The script that runs the commands, as the commands read it. */
    val spineScript: CatScript get() = this

    override fun setupActor() = updateBehavior()

    /** Queues the next steps when the queue is empty. */
    open fun updateBehavior() {}

    /** Shows the direction on the actor and sets the skeleton to its pose now. */
    fun applyPose() {
        updateDirection(false)
        spine.skeleton.setToSetupPose()
    }

    fun setEmptyAnimation(track: Int) = stopAnimation(track)

    /** Queues the clip to play once on track 0. */
    fun queueAnimation(name: String) = addCommand(PlayAnimation(name))

    /** Queues the clip on track 0; its step ends after one play. */
    fun playAnimation(name: String, loop: Boolean) = addCommand(PlayAnimation(name, loop))

    /** Queues a straight walk to the node, dx along x, off the graph's edges. */
    fun addMoveDirect(node: Int, dx: Float = 0f) {
        addCommand(object : Action() {
            override fun getName(): String = "moveDirect($node)"
            override fun start() = moveStraight(pathGraph.node(node).position().add(Vector2(dx, 0f)))
            override fun update(dt: Float) {
                if (!isMoving) finish()
            }
        })
    }

    /** Places the cat at the node, dx along x, at once. */
    fun warpToNode(node: Int, dx: Float) = placeAt(pathGraph.node(node).position().add(Vector2(dx, 0f)))

    /** Queues a walk along the graph to the node; the length of its route, 0 when there is none. */
    fun tryMoveToNode(node: Int): Int {
        val route = pathGraph.findPath(pathGraph.nearestNode(actorPos), node)
        if (route.isNotEmpty()) addCommand(Move(node))
        return route.size
    }

    /** The depth the cat eases to, at setEscapeSpeed's rate per second, until it is there. */
    fun setEscapeZ(z: Float) {
        escapeZ = z
    }

    fun setEscapeSpeed(speed: Float) {
        escapeSpeed = speed
    }

    /** The walk clip for the depth and flip; null keeps the clip the walk picked. */
    open fun animationFor(z: Float, flipX: Boolean): String? = null

    /** A cat script whose plan has run out ends once track 0's clip has played out (or the track is empty). */
    override fun onPlanEmpty() {
        if (tracks[0]?.isComplete() != false) finish()
    }

    override fun onUpdate(dt: Long) {
        val target = escapeZ
        if (target != null) {
            actor.worldZ = target + (actor.worldZ - target) * exp(-escapeSpeed * dt / 1000f)
            if (abs(actor.worldZ - target) < 0.5f) escapeZ = null
        }
        if (isMoving) {
            val clip = animationFor(actor.worldZ, actor.flipX)
            if (clip != null && trackNames[0] != clip) playAnimation(0, clip, true)
        }
    }
}
