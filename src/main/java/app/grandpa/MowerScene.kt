/*
 * A looping mowing scene in which the actor walks in to a random point between path nodes 0 and 2,
 * then mows the lawn in passes. planNextAction queues MowAction commands, and each one pushes the
 * actor along x until it has covered its distance. BeginLineAction records where the current pass
 * started; once the actor is more than 125 units from that point, the next plan turns it with
 * Walk(1) or Walk(2). A "rain" event from moveQueue, or elapsed time above 60 * 3, ends the scene
 * on the next plan. invDuration is refreshed from the speed factor on every time-scale update and
 * sets the playback speed of the mowing animations.
 */
package app.grandpa

import app.village.actor.ActorCommands
import action.Action
import action.ChangeState
import action.Finish
import action.Idle
import action.Move
import action.MoveToAction
import action.PlayAnimation
import action.Pose
import action.Reset
import action.Wait
import navigation.Directions
import messaging.Messenger
import behavior.Mood
import geometry.Vector2
import actors.SpineActor
import kotlin.math.abs
import kotlin.math.sqrt

internal class MowerScene(
    controller: SceneController,
    actor: SpineActor,
    private val mood: Mood,
    flags: Int = 0,
) : GrandpaUmbrellaScene("grandpa_mow", controller, actor, flags), Messenger.Listener {

    /**
     * Set only by handleRain. Both planNextAction and MowAction.update read it, so rain ends the
     * current pass and also the scene.
     */
    private var rainStarted: Boolean = false

    /**
     * The overrides below look these names up by index (0 mow loop, 1 start, 2 finish, 3 rotation,
     * 4 sweat, 5 forgot_something), so reordering the array changes their behaviour.
     */
    private val animNames = arrayOf(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something",
    )

    private var mowerShown: Boolean = false
    /**
     * Reset by every MowAction.execute. MowAction measures its covered distance from this point.
     */
    private var startPosition: Vector2 = Vector2(0f, 0f)
    /**
     * Set only by BeginLineAction. planNextAction uses it to decide when a pass is long enough to
     * turn.
     */
    private var beginPosition: Vector2 = Vector2(0f, 0f)
    /**
     * Reciprocal of the speed factor: a factor of 2 plays the listed animations at 0.5 speed.
     */
    private var invDuration: Float = 1f

    init {
        setLoopable(true)

        // The factories rebuild commands from their arguments. ShowMowerAction casts args[0] to
        // Boolean and MowAction casts it to Int, so an argument of the wrong type throws
        // ClassCastException.
        commandFactory.register(BeginLineAction::class) { args -> BeginLineAction() }
        commandFactory.register(ShowMowerAction::class) { args -> ShowMowerAction(args[0] as Boolean) }
        commandFactory.register(MowAction::class) { args -> MowAction(args[0] as Int) }
    }

    override fun onSceneInit() {
        super.onSceneInit()
        playAnim("mower", "animation", 1f)
    }

    /**
     * Only the mow finish animation has custom turn clips. Every other current animation falls
     * back to the base class.
     */
    override fun resolveTurnAnimation(cur: String, next: String): Array<String>? {
        return if (cur == animNames[2]) {
            when {
                next == "walk/diagonal_walk_45" -> arrayOf("rotation_walk/0_to_45")
                next == "walk/diagonal_walk_from_45" -> arrayOf("rotation_walk/0_to_back45")
                else -> null
            }
        } else {
            super.resolveTurnAnimation(cur, next)
        }
    }

    override fun getAnimationSpeed(trackIndex: Int, animName: String): Float {
        return if (animName in animNames) invDuration else super.getAnimationSpeed(trackIndex, animName)
    }

    override fun resolveWalkAnimation(walkAnim: String, backward: Boolean): String? {
        return when (walkAnim) {
            // While mowing or sweating, a backward walk plays the mower rotation clip. A forward
            // walk returns null here and does not fall through to super.
            animNames[0], animNames[4] -> if (backward) animNames[3] else null
            animNames[2], animNames[5] -> if (backward) "rotation/0" else null
            else -> super.resolveWalkAnimation(walkAnim, backward)
        }
    }

    override fun getWalkSpeed(): Float {
        // Walk speed follows the mow loop's progress. With no entry on track 0, or no animation
        // name, the actor does not move.
        val entry = spine.state.getCurrent(0)
        if (entry == null) return 0f
        val animName = entry.animationName ?: return 0f

        return when {
            animName == animNames[0] -> {
                // The modulo keeps looped playback in range. For example, trackTime 3.3 with
                // trackDuration 2 gives 1.65 % 1 = 0.65, which is inside the window, so the speed
                // is 0.4 × base; outside the window it is 0.
                val progress = (entry.trackTime / entry.trackDuration) % 1f
                if (progress in 0.59574467f..0.85106385f) {
                    getWalkBaseSpeed() * 0.4f
                } else {
                    0f
                }
            }
            else -> super.getWalkSpeed()
        }
    }

    /**
     * Leaving the finish animation blends over 0.1, and entering the start animation cuts with no
     * blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        return when {
            cur in listOf(animNames[2]) -> 0.1f
            next in listOf(animNames[1]) -> 0f
            else -> super.getTransitionTime(cur, next)
        }
    }

    /**
     * Removing the listener and the mower attachment here means the next loop registers and shows
     * them again without duplicates.
     */
    override fun onReset() {
        super.onReset()
        moveQueue.removeListener(this)
        setMowerShown(false)
    }

    fun handleRain(event: Messenger.ActorEvent) {
        if (event.name == "rain") {
            rainStarted = true
        }
    }

    override fun queueSceneActions() {
        // r falls in [0.4, 0.6). If node 0 is at x 0 and node 2 at x 1000, r = 0.5 gives d = (500,
        // …), the midpoint of the two nodes.
        val r = random.nextFloat() * 0.2f + 0.4f
        val d = (getPathGraph().node(2).position - getPathGraph().node(0).position) * r

        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())

        // Flag 1 places the actor at node 0 + d facing direction 2, with no walk-in. Otherwise a
        // warmup is queued with 1 chance in 5 before the walk.
        if (hasFlag(1)) {
            val newPos = getPathGraph().node(0).position + d
            actor.setWorldX(newPos.toArray()[0])
            actor.setWorldZ(newPos.toArray()[1])
            setDirection(2)
        } else {
            if (random.nextInt(5) == 0) {
                queueWarmupActions()
            }
            addCommand(ShowMowerAction(true))
            addCommand(Reset())
            addCommand(ActorCommands.Turn(0))

            if (mood.isRelaxed() && !isBusy()) {
                addCommand(StretchAction())
            }

            addCommand(MoveToAction(d.copy()))
            addCommand(Move(0, Move.MoveKind.MOVE_OFFSET))
            addCommand(ActorCommands.Walk(2))
        }

        // The rain listener is added after the base actions are queued, and onReset removes it.
        super.queueSceneActions()
        moveQueue.addListener("rain", this)
    }

    private fun queueWarmupActions() {
        addCommand(ActorCommands.Turn(0))
        if (mood.isRelaxed() && !isBusy()) {
            addCommand(StretchAction())
        }
        addCommand(Idle())
        addCommand(PlayAnimation(animNames[5]))
        addCommand(ActorCommands.Walk(1))
        addCommand(Reset())
        addCommand(ActorCommands.Stop())
        addCommand(Wait(1000))
    }

    /**
     * When shown, the "mower" animation is attached at (-7, 90) rotated by -162 degrees, with the
     * same rotation applied to the animation. When hidden, it is removed by name.
     */
    private fun setMowerShown(shown: Boolean) {
        this.mowerShown = shown
        if (shown) {
            val zero = Vector2(0f)
            val baseOffset = Vector2(-7f, 90f)
            val offset = baseOffset.rotate(-162f)
            runAnimAt(0, 0, "mower", null, 0f, -1f, offset, zero, 0f, -162f)
        } else {
            removeAnim("mower")
        }
    }

    /**
     * invDuration is updated before super, so any speed lookup during this tick sees the current
     * factor.
     */
    override fun updateTimeScale(dt: Long) {
        invDuration = 1f / getSpeedFactor()
        super.updateTimeScale(dt)
    }

    override fun onEvent(e: Any) {
        // Any event that is not a Messenger.ActorEvent throws ClassCastException at this cast.
        handleRain(e as Messenger.ActorEvent)
    }

    override fun planNextAction() {
        // The actor counts as mowing only when track 0 is playing the mow loop.
        val isMowing = getTrackNames()[0] in listOf(animNames[0])

        // The end sequence plays the finish animation, shows the mower, poses at node 2 and then
        // finishes. The early return means no further mowing is planned.
        if (rainStarted || getElapsedTime() > 60f * 3f) {
            addCommand(PlayAnimation(animNames[2]))
            addCommand(ShowMowerAction(true))
            addCommand(Pose(2))
            addCommand(Reset())
            addCommand(ActorCommands.Stop())
            addCommand(Finish())
            return
        }

        // The chance of sweating is sqrt(1 - fatigue): fatigue 0.75 gives 0.5, and fatigue 0 makes
        // it always true because nextFloat is below 1. Fatigue above 1 gives NaN, so the
        // comparison is false.
        val isSweaty = random.nextFloat() < sqrt(1f - mood.getFatigue())

        if (isMowing) {
            // Example: with beginPosition.x at 100 and the actor at x 240, the offset is 140 >
            // 125, so the actor turns with Walk(1) and starts a new 150 pass; at x -40 the offset
            // is -140 and Walk(2) is used instead.
            val offset = actor.getWorldX() - beginPosition.toArray()[0]
            when {
                offset > 0 && abs(offset) > 125f -> {
                    if (isSweaty) addCommand(PlayAnimation(animNames[4]))
                    addCommand(ActorCommands.Walk(1))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                }
                offset < 0 && abs(offset) > 125f -> {
                    if (isSweaty) addCommand(PlayAnimation(animNames[4]))
                    addCommand(ActorCommands.Walk(2))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                }
                // Within 125 of the line start, a sweaty actor splits the 150 pass into two 75
                // passes with the sweat animation in between.
                isSweaty -> {
                    addCommand(MowAction(75))
                    addCommand(PlayAnimation(animNames[4]))
                    addCommand(MowAction(75))
                }
                else -> {
                    addCommand(MowAction(150))
                }
            }
        } else {
            // Outside the mow loop, the plan hides the mower, plays the start animation and opens
            // a new line before mowing.
            addCommand(ShowMowerAction(false))
            addCommand(PlayAnimation(animNames[1]))
            addCommand(BeginLineAction())
            if (isSweaty) {
                addCommand(MowAction(75))
                addCommand(PlayAnimation(animNames[4]))
                addCommand(MowAction(75))
            } else {
                addCommand(MowAction(150))
            }
        }
    }

    /**
     * Records the start of the pass and completes immediately.
     */
    inner class BeginLineAction : Action() {
        private val actionName = "beginLine"

        override fun getName(): String = actionName

        override fun execute() {
            beginPosition = getActorPos()
            changeState(ChangeState())
        }
    }

    /**
     * Runs until rain, the time limit, or until it has covered distance units of x from where it
     * started.
     */
    inner class MowAction(private val distance: Int) : Action() {
        private val desc = "mows($distance)"

        override fun getName(): String = desc

        override fun update(dt: Float) {
            // Force is applied along x only, with its sign taken from the facing direction. When
            // the walk speed is 0, the step duration falls back to 6.
            val dir = Directions.toSign(getDirection())
            val walkSpeed = getWalkSpeed()
            val stepDur = if (walkSpeed > 0f) getStepDuration() else 6f
            applyForceXZ(Vector2(walkSpeed * dir, 0f), stepDur, dt)
            val offset = abs(actor.getWorldX() - startPosition.toArray()[0])
            // The action ends on rain, on the time limit, or once |x - startPosition.x| reaches
            // distance.
            if (rainStarted || getElapsedTime() > 60f * 3f || offset >= distance) {
                changeState(ChangeState())
            }
        }

        override fun execute() {
            // Each MowAction measures its distance from here. beginPosition, set by BeginLineAction,
            // is kept separately for the turn-back check.
            startPosition = getActorPos()
            this@MowerScene.playAnimSeq(0, animNames[0], true)
        }
    }

    /**
     * Shows or hides the mower attachment and completes in the same call.
     */
    inner class ShowMowerAction(private val show: Boolean) : Action() {
        private val desc = "showMower"

        override fun getName(): String = desc

        override fun execute() {
            setMowerShown(show)
            changeState(ChangeState())
        }
    }

    companion object {
    }
}
