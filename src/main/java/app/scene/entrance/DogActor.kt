/*
 * Runs a Spine-animated dog through the stick-fetching game of the entrance scene. Messenger
 * events subscribed in onRegisterEvents arrive at onEvent, and handleFetchEvent either queues
 * chains of commands or changes shared flags at once; the commands are the inner Action classes
 * registered with the command factory in init. Each time track 0 switches animation, playAnimation
 * picks a tail overlay for track 1 and a head overlay for track 2 from fetchingStick, stickAlpha,
 * headTrackActive and the current motion. The event handler, the commands and the animation
 * overrides all share these flags, so a command's start usually sets them before its update reads
 * them. getAnimSpeed and getTransitionMix tune ground speed and crossfade by animation name, and
 * onUpdate eases worldZ toward targetZ while moveTimeLeft lasts.
 */
package app.scene.entrance

import actors.SpineActor
import app.village.actor.CowWalkAnimation
import color.ColorTransforms
import commands.Action
import commands.ChangeState
import commands.HoldPosition
import commands.Move
import action.Move.MoveKind
import commands.MoveToAction
import commands.PlayAnimation
import commands.SetFlag
import commands.SetFlag2
import commands.Stop
import commands.ToggleFlag
import commands.Wait
import commands.WalkToPoint
import common.GlobalSettings
import common.facingDirection
import common.facingSign
import geom.MathConstants
import geom.Vector2
import geom.Vector3
import messaging.Messenger
import rs.core.event.Signal
import rs.lib.mp.spine.SpineTrackEntry
import app.grandpa.SceneController
import scripts.ScriptSequence
import util.Gate
import kotlin.random.Random

/**
 * Abstract. Subclasses get position, setTargetZ and setMoveTimeLeft as protected hooks and may
 * override handleFetchEvent. Being a Messenger.Listener is what lets onEvent receive the
 * subscribed fetch events.
 */
abstract class DogActor(actor: SpineActor) : CowWalkAnimation("dog", actor, 0), Messenger.Listener {

    /**
     * ActionCommand takes a raw index from its caller, and indices 16 and 17 (the two petting
     * animations) get special handling there. Inserting or reordering entries therefore shifts
     * both those cases and every fixed ANIMATION_NAMES[n] lookup below.
     */
    companion object {
        // Animations referenced by index throughout this class
        private val ANIMATION_NAMES = arrayOf(
            "jump/default",
            "jump/default_head_jump",
            "idle/track/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "idle/seat_start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "idle/getting_up",
            "idle/eat_sausage",
            "idle/seat_default",
            "idle/new/petting_grandpa",
            "idle/new/petting_grandma",
            "idle/lie_default",
        )
    }

    /**
     * Set by dog_fetch_start and cleared by dog_fetch_finish. While true, playAnimation forces the
     * happy tail and limits the head picks, and onInit passes the flag on to the level script.
     */
    private var fetchingStick = false
    /**
     * When true, the run/default branch of playAnimation measures whether the chosen head
     * animation fits in the estimated duration, and can switch headTrackActive off if it does not.
     */
    private var useHeadTiming = false
    /**
     * Opened by the start of JumpCommand and TakeStickCommand, closed by a honoured catch and by
     * changeState. TakeStickCommand only pulls the stick toward the dog while it is open.
     */
    private var catchWindowOpen = false
    /**
     * Seconds of Z easing left. onUpdate counts it down and eases only while it is above zero.
     */
    private var moveTimeLeft = 0f
    /**
     * World Z that onUpdate eases toward.
     */
    private var targetZ = 0f
    /**
     * Mirrors the alpha last written to the Stick-stick slot. Above 0.5 counts as carrying the
     * stick: playAnimation then picks the looping head_stick overlay, and PutStickCommand stops
     * positioning the scene stick.
     */
    private var stickAlpha = 0f
    /**
     * Dispatched from the dog_fetch_catch branch, at most once per open catch window.
     */
    val eventDispatcher = Signal()
    /**
     * Snapshot of actorPos, taken in JumpCommand.start.
     */
    protected var position = Vector2(0f)
    /**
     * Checked in dog_fetch_go_to_initial to choose between its two routes.
     */
    private val oneShotGate = Gate(1)
    /**
     * When false, playAnimation leaves track 2 alone or stops it. AllowHeadCommand writes it
     * directly, while playAnimation can only lower it.
     */
    private var headTrackActive = true
    /**
     * Mirrors the visibility last applied to the sausage slot by setSausageVisible.
     */
    private var sausageVisible = true

    /**
     * Sets the locomotion speeds, then registers one factory lambda per inner command. Arguments
     * are cast from it[0], so a factory call with a missing or wrongly typed first argument throws
     * instead of building the command.
     */
    init {
        setWalkSpeed(130.0f)
        setRunSpeed(420.0f)
        setAcceleration(2.0f)
        getCommandFactory().register(TurnToRunCommand::class) { TurnToRunCommand(it[0] as Int) }
        getCommandFactory().register(WaitTailCommand::class) { WaitTailCommand() }
        getCommandFactory().register(WaitHeadCommand::class) { WaitHeadCommand() }
        getCommandFactory().register(JumpCommand::class) { JumpCommand() }
        getCommandFactory().register(PetCommand::class) { PetCommand() }
        getCommandFactory().register(EatSausageCommand::class) { EatSausageCommand() }
        getCommandFactory().register(PutStickCommand::class) { PutStickCommand() }
        getCommandFactory().register(TakeStickCommand::class) { TakeStickCommand() }
        getCommandFactory().register(RunFromOffscreenCommand::class) { RunFromOffscreenCommand(it[0] as Int) }
        getCommandFactory().register(RunToOffscreenCommand::class) { RunToOffscreenCommand() }
        getCommandFactory().register(HowlCommand::class) { HowlCommand(it[0] as Int) }
        getCommandFactory().register(ActionCommand::class) { ActionCommand(it[0] as Int) }
        getCommandFactory().register(ScratchCommand::class) { ScratchCommand() }
        getCommandFactory().register(BarksCommand::class) { BarksCommand() }
        getCommandFactory().register(AllowHeadCommand::class) { AllowHeadCommand(it[0] as Boolean) }
    }

    /**
     * The global time scale. playAnimation also uses it to convert a head animation's length into
     * real time.
     */
    override fun getSpeedFactor(): Float {
        return GlobalSettings.getTimeScale()
    }

    /**
     * Adds indices 3 through 13 (sniffing up to getting_up) to the base set. The jump animations
     * 0–2 and the indices from 14 up stay out.
     */
    override fun getWalkAndRunAnims(): Set<String?> {
        var result = super.getWalkAndRunAnims()
        result = result + setOf(
            ANIMATION_NAMES[3],
            ANIMATION_NAMES[4],
            ANIMATION_NAMES[5],
            ANIMATION_NAMES[6],
            ANIMATION_NAMES[7],
            ANIMATION_NAMES[8],
            ANIMATION_NAMES[9],
            ANIMATION_NAMES[10],
            ANIMATION_NAMES[11],
            ANIMATION_NAMES[12],
            ANIMATION_NAMES[13]
        )
        return result
    }

    /**
     * Both jump animations run at multiplier 1 and skip the base lookup. This keeps their timing
     * in step with the progress thresholds used in getAnimSpeed.
     */
    override fun getSpeedMultiplier(trackIndex: Int, animationName: String): Float {
        return if (animationName == ANIMATION_NAMES[0] || animationName == ANIMATION_NAMES[1]) 1f else super.getSpeedMultiplier(
            trackIndex,
            animationName
        )
    }

    /**
     * Closing the catch window before the base runs means any state change ends a pending catch.
     * Late dog_fetch_catch events from an earlier command are then ignored.
     */
    override fun changeState(action: Action) {
        this.catchWindowOpen = false
        super.changeState(action)
    }

    /**
     * Returns the ground speed for the animation on track 0, or 0 when the track is empty or
     * unnamed. Names not matched here fall through to the base.
     */
    override fun getAnimSpeed(): Float {
        var result = 0f
        val entry = this.spine.getState().getCurrent(0) ?: return result
        val aname = entry.getAnimationName() ?: return result
        if (aname == ANIMATION_NAMES[6]) {
            // Example for shakes_off: 0.9 s into a 1 s track gives progress 0.9 > 0.82, so the dog
            // moves at walk speed. At 0.5 s it stands still.
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            result = if (progress > 0.82f) {
                this.getWalkBaseSpeed()
            } else {
                0f
            }
        } else if (aname == "run/end") {
            result = this.getWalkBaseSpeed()
        } else if (aname == ANIMATION_NAMES[3]) {
            result = 0.8f * this.getWalkBaseSpeed()
        } else if (aname == "walk/stay") {
            result = 0f
        } else if (aname == ANIMATION_NAMES[0]) {
            // Jump example: at 0.2 of the track the dog moves at run speed times the track's
            // timeScale. Past the threshold it drops to walk speed times timeScale.
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            // The jump branch needs the tracks[0] entry for its timeScale, and throws
            // IllegalStateException if that entry is null.
            val track = this.tracks[0] ?: throw IllegalStateException("Required value was null.")
            val timeScale = track.timeScale
            result = if (progress < 0.36363637f) {
                timeScale * this.runSpeedValue
            } else {
                timeScale * this.getWalkBaseSpeed()
            }
        } else if (aname == "entrance_script/start_run" || aname == "entrance_script/run" || aname == "entrance_script/end_run" || aname == "entrance_script/walking") {
            // Entrance-script motion uses a fixed speed of 40 whatever the track time.
            result = 40f
        } else if (aname == "entrance_script/turn_walking_start") {
            // Speed ramps down linearly over the turn animation. Halfway through it gives 40 × 0.5
            // = 20, and at the end 0.
            result = 40 * (1 - entry.getTrackTime() / entry.getTrackDuration())
        } else {
            result = super.getAnimSpeed()
        }
        return result
    }

    /**
     * After base init, drops this listener's subscriptions and the stick attachment, so the dog
     * starts without a stick. Subscriptions are made in onRegisterEvents.
     */
    override fun onInit() {
        super.onInit()
        this.getMessenger().unsubscribe(this)
        this.removeAttachment("stick", "Stick-stick")
        val levelScript = this.getLevelScript()
        if (this.fetchingStick && levelScript != null) {
            levelScript.setFetching(true)
        }
    }

    override fun playAnimation(trackIndex: Int, name: String, isLoop: Boolean, isEvent: Boolean, isFade: Boolean, delay: Float): SpineTrackEntry {
        // Taken before super.playAnimation so a real switch on track 0 can be told apart from
        // replaying the same entry.
        val oldEntry = this.tracks[0]
        var i: Int
        val entry: SpineTrackEntry = super.playAnimation(trackIndex, name, isLoop, isEvent, isFade, delay)
        // When track 0 switches animation, pick new tail (track 1) and head (track 2) overlays
        if (trackIndex == 0 && oldEntry != this.tracks[0]) {
            // Used as a flag: it becomes 0 when the head animation does not fit in the run's
            // estimated duration.
            i = 1
            val tail: Pair<String, Float>
            // Each tail pair is (animation, timeScale). The random happy tail gets a speed between
            // 0.4 and 0.6, the others 1.
            if (this.fetchingStick) {
                tail = Pair("idle/track/tail_happy", 1f)
            } else {
                tail = listOf(
                    Pair("idle/track/tail_1", 1f),
                    Pair("idle/track/tail_2", 1f),
                    Pair("idle/track/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
                ).random(Random)
            }
            // Each head pair is (animation, loop flag). Only the stick-holding head loops.
            var head: Pair<String, Boolean>
            if (this.stickAlpha > 0.5f) {
                head = Pair("idle/track/head_stick", true)
            } else if (this.fetchingStick) {
                head = listOf(
                    "idle/track/head_2" to false,
                    "idle/track/head_barks" to false,
                    "idle/track/head_breath" to false
                ).random(Random)
            } else if (this.getMotionName() == "walk") {
                head = listOf(
                    this.getMotionName() + "/track/default_head" to false,
                    "idle/track/head_1" to false,
                    "idle/track/head_2" to false,
                    "idle/track/head_3" to false,
                    "idle/track/head_4" to false,
                    "idle/track/head_5" to false,
                    "idle/track/head_back_7" to false,
                    "idle/track/head_back_8" to false,
                    "idle/track/head_barks" to false,
                    "walk/track/default_sniff_short" to false,
                    "walk/track/default_sniff_short2" to false
                ).random(Random)
            } else {
                head = listOf(
                    this.getMotionName() + "/track/default_head" to false,
                    "idle/head_barks" to false
                ).random(Random)
            }
            // walk/default and walk/stay go to the final else branch. Every other track-0
            // animation is handled by the chain below.
            if (!setOf("walk/default", "walk/stay").contains(this.trackNames[0])) {
                if (this.trackNames[0] == "run/default") {
                    this.playAnimation(1, tail.first, true, false, isFade)
                    val ae = this.tracks[1]
                    if (ae != null) {
                        ae.timeScale = tail.second
                    }
                    // Example: estimated duration 2 s and a 1.5 s head at speed factor 1 keep the
                    // head. A 3 s head sets i to 0, which clears headTrackActive.
                    if (this.useHeadTiming) {
                        val duration = this.getEstimatedDuration()
                        val headSpeed =
                            this.getSpeedFactor() * this.getSpeedMultiplier(2, head.first)
                        val headDuration =
                            this.spine.state.getAnimationDuration(head.first) / headSpeed
                        if (!(duration > headDuration)) {
                            i = 0
                        }
                        // This is a logical AND, so it only switches the flag off. It stays off
                        // until AllowHeadCommand sets it again.
                        this.headTrackActive = this.headTrackActive and (i != 0)
                    }

                    if (this.headTrackActive) {
                        this.playAnimation(
                            2,
                            head.first,
                            head.second,
                            false
                        )
                    } else {
                        this.stopAnimation(2, 0.1f)
                    }
                } else if (setOf("run/start", "run/end").contains(this.trackNames[0])) {
                    if (this.stickAlpha > 0.5f) {
                        this.playAnimation(
                            2,
                            head.first,
                            head.second,
                            false
                        )
                    }
                } else if (this.trackNames[0].startsWith("idle/") && !this.trackNames[0].startsWith("idle/new")) {
                    this.playAnimation(1, tail.first, true, false, isFade)
                    this.stopAnimation(2, 0.3f)
                    val ae = this.tracks[1]
                    if (ae != null) {
                        ae.timeScale = tail.second
                    }
                } else if (this.trackNames[0] == ANIMATION_NAMES[0]) {
                    this.stopAnimation(1, 0.2f)
                    this.playAnimation(2, ANIMATION_NAMES[1], false, false)
                } else if (this.trackNames[0].startsWith("walk/turn")) {
                    this.stopAnimation(1, 0.35f)
                    this.stopAnimation(2)
                } else if (this.trackNames[0] == "run/turn") {
                    this.stopAnimation(1)
                    this.stopAnimation(2)
                } else {
                    this.stopAnimation(2)
                }
            } else {
                // While walking without the stick, the head is re-picked from the walk track set.
                // While fetching, the earlier head pick is kept.
                if (!this.fetchingStick) {
                    head = listOf(
                        "walk/track/track_k1" to false,
                        "walk/track/track_k2" to false,
                        "walk/track/track_k3" to false,
                        "walk/track/track_k4" to false,
                        "walk/track/track_k5" to false
                    ).random(Random)
                }
                this.stopAnimation(1, 0.1f)
                if (this.headTrackActive) {
                    this.playAnimation(
                        2,
                        head.first,
                        head.second,
                        false
                    )
                }
            }
        }
        return entry
    }

    /**
     * Unsubscribes after base detach so a detached dog no longer receives fetch events.
     */
    override fun onDetach() {
        super.onDetach()
        this.getMessenger().unsubscribe(this)
    }

    /**
     * Subscribes to eight fetch event types. All of them arrive through onEvent and
     * handleFetchEvent.
     */
    override fun onRegisterEvents() {
        super.onRegisterEvents()
        this.getMessenger().subscribe("dog_fetch_start", this)
        this.getMessenger().subscribe("dog_fetch_finish", this)
        this.getMessenger().subscribe("dog_fetch_sausage", this)
        this.getMessenger().subscribe("dog_fetch_jump", this)
        this.getMessenger().subscribe("dog_fetch_catch", this)
        this.getMessenger().subscribe("dog_fetch_throwover_start", this)
        this.getMessenger().subscribe("dog_fetch_go_to_initial", this)
        this.getMessenger().subscribe("dog_fetch_pet", this)
    }

    /**
     * Reset must leave the actor at a scale of about 0.09375, otherwise check throws
     * IllegalStateException. Hiding happens before super.onReset.
     */
    override fun onReset() {
        this.actor.setVisible(false)
        this.setSausageVisible(false)
        super.onReset()
        check(Math.abs(this.actor.getScale() - 0.09374999f) < 1e-06f)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // When the current command is a ChangeState, changeState is called again here with a fresh
        // one.
        if (this.currentCmd is ChangeState) {
            this.changeState(ChangeState())
        }
        // dt is in milliseconds and capped at 0.1 s per frame. For example, a 250 ms hitch counts
        // as 0.1.
        val seconds = Math.min(dt * 0.001f, 0.1f)
        if (this.moveTimeLeft > 0.0f) {
            this.moveTimeLeft -= seconds
            // ease worldZ toward targetZ
            val z =
                this.targetZ + (this.actor.getWorldZ() - this.targetZ) * Math.exp((-seconds * 3.0f).toDouble()).toFloat()
            this.actor.setWorldZ(z)
        }
    }

    /**
     * Returns the crossfade for a pair of animations on a track. The first matching rule wins, so
     * order matters. Example: idle/sniffing to walk/default matches the 0.1 rule before the
     * general idle/ to walk/default rule of 0.7.
     */
    override fun getTransitionMix(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) {
            return 0.0f
        } else if (!cur.endsWith("/turn") && cur != "walk/old/turn_walk_run_walk") {
            if (cur == "walk/stay" && next.startsWith("walk/turn")) {
                return 0.3f
            } else if (cur == "walk/default" && next.startsWith("walk/turn")) {
                return 0.1f
            } else if (cur == "run/default" && next == "run/turn") {
                return 0.1f
            } else if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") {
                return 0.0f
            } else if (cur == "run/start" && next == "run/default") {
                return 0.2f
            } else if (cur == "run/default" && next == "run/end") {
                return 0.25f
            } else if (cur == "run/end" && next == "walk/stay") {
                return 0.25f
            } else if (cur == "run/default" && next == "walk/default") {
                return 0.25f
            } else if (cur == "walk/default" && next.startsWith("walk/stay")) {
                return 0.3f
            } else if (cur == "walk/stay" && next.startsWith("walk/default")) {
                return 0.6f
            } else if (cur == ANIMATION_NAMES[3] && next == "walk/default") {
                return 0.1f
            } else if (cur == ANIMATION_NAMES[1] && next == "idle/track/head_stick") {
                return 0.2f
            } else if (next == ANIMATION_NAMES[1]) {
                return 0.3f
            } else if (next == ANIMATION_NAMES[14]) {
                return 0.0f
            } else if (cur == "idle/seat" && next == ANIMATION_NAMES[0]) {
                return 0.5f
            } else if (cur.startsWith("idle/") && next == ANIMATION_NAMES[0]) {
                return 0.3f
            } else if (cur.startsWith("idle/") && next == "run/start") {
                return 0.3f
            } else if (cur.startsWith("idle/") && next == "walk/default") {
                return 0.7f
            } else if (cur == ANIMATION_NAMES[0] && next == "run/end") {
                return 0.2f
            } else if (next.startsWith("walk/track/")) {
                return 0.35f
            } else if (next.startsWith("idle/track/head_stick")) {
                return 0.0f
            } else if (!next.startsWith("idle/tail_") && !next.startsWith("idle/track/head_")) {
                return super.getTransitionMix(cur, next)
            } else {
                return 0.5f
            }
        } else {
            return 0.0f
        }
    }

    /**
     * Casts without a check, so a listener event that is not an ActorEvent throws
     * ClassCastException.
     */
    override fun onEvent(e: Any) {
        handleFetchEvent(e as Messenger.ActorEvent)
    }

    /**
     * Open, and reached both from the messenger and directly by JumpCommand and TakeStickCommand
     * with a synthetic dog_fetch_catch. Most branches only queue commands that run later in order;
     * finish and catch act at once.
     */
    open fun handleFetchEvent(event: Messenger.ActorEvent) {
        when (event.getType()) {
            "dog_fetch_sausage" -> {
                // Waits one second, moves to the sausage offset, then stops and runs
                // EatSausageCommand.
                this.addCommand(Wait(1000))
                this.addCommand(MoveToAction(SceneController.getSausageOffset(), 27))
                this.addCommand(SetFlag(true))
                this.addCommand(Stop())
                this.addCommand(Move(1, MoveKind.MOVE_OFFSET))
                this.addCommand(EatSausageCommand())
            }

            "dog_fetch_pet" -> {
                this.addCommand(AllowHeadCommand(false))
                this.addCommand(PetCommand())
                this.addCommand(AllowHeadCommand(true))
            }

            "dog_fetch_finish" -> {
                // The attachment is removed even when no fetch is running. The flag, alpha and
                // animation refresh are reset only when one is.
                this.removeAttachment("stick", "Stick-stick")
                if (!this.fetchingStick) {
                    return
                }
                this.fetchingStick = false
                this.setStickAlpha(0.0f)
                this.refreshAnimation()
            }

            "dog_fetch_catch" -> {
                // A catch is honoured once per window. JumpCommand and TakeStickCommand open the
                // window by setting catchWindowOpen, and it is closed here and by every changeState.
                // TakeStickCommand may raise the catch many times, but eventDispatcher fires at
                // most once.
                if (!this.catchWindowOpen) {
                    return
                }
                this.eventDispatcher.dispatch()
                this.catchWindowOpen = false
                this.setStickAlpha(1.0f)
            }

            "dog_fetch_start" -> {
                // The stick attachment's vertical offset is the stick attach offset divided by the
                // actor's scale. It is attached hidden: alpha is set to 0 right after.
                this.addPlayAnimation(
                    "Stick-stick",
                    "Stick/stick",
                    0.0f,
                    SceneController.getStickAttachOffset().getData()[1] / this.actor.scale,
                    -20f,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    true,
                    "stick"
                )
                this.setStickAlpha(0.0f)
                this.setSausageVisible(false)
                // The event value is read as bit flags.
                val flags = event.getValue().toUInt()
                this.fetchingStick = true
                this.refreshAnimation()
                // Bit 0 set: place the dog at the first path point right away instead of walking there
                if ((flags and 1u) != 0u) {
                    // Teleport path: X goes to the first path point and Z to its Y plus 30.
                    // Velocity and all tracks are cleared, and the dog faces direction 2.
                    val start = this.getPath().getPoint(0).getLocation()
                    this.actor.worldX = start.getData()[0]
                    this.actor.setWorldZ(start.getData()[1] + 30f)
                    this.velocity.getData()[0] = 0.0f
                    this.velocity.getData()[1] = 0.0f
                    this.velocity.getData()[2] = 0.0f
                    this.clearAllTracks()
                    this.setDirection(2)
                    this.updateDirection()
                } else {
                    // Walk path: the dog reaches the same spot through queued moves, turns to
                    // direction 2 and stops.
                    this.addCommand(SetFlag2(true))
                    this.addCommand(MoveToAction(0.0f, 30.0f))
                    this.addCommand(WalkToPoint(5, true))
                    this.addCommand(TurnAction(2))
                    this.addCommand(Stop())
                    this.addCommand(MoveToAction(0.0f, 30.0f))
                    this.addCommand(Move(0, MoveKind.MOVE_OFFSET))
                }
                // Both paths end by queueing the seat animation. changeState then advances to the
                // next queued command.
                this.addCommand(PlayAnimation("idle/seat_start", true))
                this.changeState(ChangeState())
            }

            "dog_fetch_jump" -> {
                // After 1.5 s the dog jumps. JumpCommand opens the catch window, and the rest of
                // the queue carries the stick back and sets it down with PutStickCommand.
                this.addCommand(Wait(1500))
                this.addCommand(JumpCommand())
                this.addCommand(MoveToAction(-90, 27))
                this.addCommand(SetFlag(true))
                this.addCommand(Move(1, MoveKind.MOVE_OFFSET))
                this.addCommand(SetFlag(false))
                this.addCommand(ToggleFlag(false))
                this.addCommand(PutStickCommand())
            }

            "dog_fetch_throwover_start" -> {
                // Full throw-over run. The head is suppressed and the tail and head overlays are
                // waited out before turning. The dog runs out, stops at minus the event value
                // along X, takes the stick, runs back and puts it down.
                this.addCommand(Wait(750))
                this.addCommand(AllowHeadCommand(false))
                this.addCommand(WaitTailCommand())
                this.addCommand(WaitHeadCommand())
                this.addCommand(TurnToRunCommand(0))
                this.addCommand(MoveToAction(0.0f, 30.0f))
                this.addCommand(Move(23, MoveKind.MOVE_OFFSET))
                this.addCommand(HoldPosition())
                this.addCommand(MoveToAction(-event.getValue(), 30))
                this.addCommand(Move(5, MoveKind.MOVE_OFFSET))
                this.addCommand(TakeStickCommand())
                this.addCommand(AllowHeadCommand(true))
                this.addCommand(TurnToRunCommand(1))
                this.addCommand(MoveToAction(0.0f, 30.0f))
                this.addCommand(Move(23, MoveKind.MOVE_OFFSET))
                this.addCommand(MoveToAction(-90, 27))
                this.addCommand(SetFlag(true))
                this.addCommand(Move(1, MoveKind.MOVE_OFFSET))
                this.addCommand(SetFlag(false))
                this.addCommand(ToggleFlag(false))
                this.addCommand(PutStickCommand())
            }

            "dog_fetch_go_to_initial" -> {
                this.addCommand(AllowHeadCommand(false))
                // The two branches differ only in how the dog starts: a short move and
                // TurnAction(1), or TurnToRunCommand(0). Both then walk to path point 5, turn to
                // direction 2 and sit.
                if (this.oneShotGate.tryPass()) {
                    this.addCommand(MoveToAction(0.0f, 27.0f))
                    this.addCommand(Move(1, MoveKind.MOVE_OFFSET))
                    this.addCommand(WaitTailCommand())
                    this.addCommand(WaitHeadCommand())
                    this.addCommand(TurnAction(1))
                    this.addCommand(SetFlag2(true))
                } else {
                    this.addCommand(WaitTailCommand())
                    this.addCommand(WaitHeadCommand())
                    this.addCommand(TurnToRunCommand(0))
                }
                this.addCommand(MoveToAction(0.0f, 30.0f))
                this.addCommand(Move(5, MoveKind.MOVE_OFFSET))
                this.addCommand(WaitTailCommand())
                this.addCommand(WaitHeadCommand())
                this.addCommand(TurnAction(2))
                this.addCommand(HoldPosition())
                this.addCommand(MoveToAction(0.0f, 30.0f))
                this.addCommand(Move(0, MoveKind.MOVE_OFFSET))
                this.addCommand(PlayAnimation("idle/seat_start", true))
                this.addCommand(AllowHeadCommand(true))
            }

            else -> {}
        }
    }

    fun isStickFetching(): Boolean {
        return this.fetchingStick
    }
    val isStickFetching: Boolean @JvmName("stickFetching") get() = fetchingStick

    /**
     * For subclasses. Set this before setMoveTimeLeft, because onUpdate starts easing as soon as
     * the time is positive.
     */
    protected fun setTargetZ(z: Float) {
        this.targetZ = z
    }

    /**
     * In seconds, counted down by the clamped frame time in onUpdate.
     */
    protected fun setMoveTimeLeft(seconds: Float) {
        this.moveTimeLeft = seconds
    }

    /**
     * Shows or hides the sausage by giving its slot a color transform built from 1 or 0, rather
     * than by toggling an attachment.
     */
    private fun setSausageVisible(visible: Boolean) {
        this.sausageVisible = visible
        this.spine.setSlotColorTransform(
            "Dog_profile-sausage_1",
            ColorTransforms.create(if (visible) 1f else 0f)
        )
    }

    /**
     * Keeps the first three entries at 1 and writes stickAlpha as the fourth; the remaining
     * entries are 0.
     */
    private fun setStickAlpha(alpha: Float) {
        this.stickAlpha = alpha
        this.spine.setSlotColorTransform(
            "Stick-stick",
            floatArrayOf(1f, 1f, 1f, this.stickAlpha, 0.0f, 0.0f, 0.0f, 0.0f)
        )
    }

    /**
     * Returns null unless the scene script is a ScriptSequence whose current script is a
     * SceneController.
     */
    private fun getLevelScript(): SceneController? {
        val sceneScript = this.getScene().getView().getScript()
        val levelScript = if (sceneScript is ScriptSequence) {
            sceneScript.getCurrentScript()
        } else null
        return if (levelScript is SceneController) levelScript else null
    }

    private fun getStickActor(): SpineActor? {
        val levelScript = this.getLevelScript()
        return levelScript?.getStickActor()
    }

    /**
     * Plays ANIMATION_NAMES[actionIndex] once on track 0 and ends when stopWhen(0) sees that track
     * finish. An index outside 0–18 throws. The two petting indices clear every track first so no
     * overlay stays on.
     */
    inner class ActionCommand(actionIndex: Int) : Action() {

        private val actionIndex = actionIndex
        override fun getName(): String {
            return "action"
        }

        override fun update(dt: Float) {
            this@DogActor.stopWhen(0, dt)
        }

        override fun start() {
            val index = this.actionIndex
            if (index == 16 || index == 17) {
                this@DogActor.clearAllTracks()
            }
            this@DogActor.actor.setVisible(true)
            this@DogActor.playAnimation(0, ANIMATION_NAMES[actionIndex], false)
        }
    }

    /**
     * Sets headTrackActive and ends at once through changeState. This is how the flag is raised
     * again after playAnimation has lowered it.
     */
    inner class AllowHeadCommand(private val allowed: Boolean) : Action() {

        override fun getName(): String {
            return "allowHead(" + this.allowed + ")"
        }

        override fun start() {
            this@DogActor.headTrackActive = this.allowed
            this@DogActor.changeState(ChangeState())
        }
    }

    /**
     * Plays the bark once with the event flag set, tells the messenger with dog_bark, and ends
     * with track 0.
     */
    inner class BarksCommand : Action() {

        override fun getName(): String {
            return "barks"
        }

        override fun update(dt: Float) {
            this@DogActor.stopWhen(0, dt)
        }

        override fun start() {
            this@DogActor.playAnimation(
                0,
                ANIMATION_NAMES[5],
                false,
                true
            )
            this@DogActor.getMessenger().send(Messenger.ActorEvent("dog_bark", this@DogActor))
        }
    }

    /**
     * Swaps the scene sausage for the one drawn in the dog's own slot and stops all motion. The
     * slot sausage is hidden again once track 0 finishes.
     */
    inner class EatSausageCommand : Action() {

        override fun getName(): String {
            return "eatSausage"
        }

        override fun update(dt: Float) {
            this@DogActor.stopWhen(0, dt) {
                this@DogActor.setSausageVisible(false)
            }
        }

        override fun start() {
            val script: SceneController? = this@DogActor.getLevelScript()
            if (script != null) {
                val sausageActor = script.getSausage()
                if (sausageActor != null) {
                    sausageActor.setVisible(false)
                }
            }

            this@DogActor.setSausageVisible(true)
            this@DogActor.velocity.getData()[0] = 0.0f
            this@DogActor.velocity.getData()[1] = 0.0f
            this@DogActor.velocity.getData()[2] = 0.0f
            this@DogActor.playAnimation(
                0,
                ANIMATION_NAMES[14],
                false,
                false
            )
        }
    }

    /**
     * A count of 0 is treated as 1. Each pass plays the howl sound and animation and sends
     * dog_bark.
     */
    inner class HowlCommand(cnt: Int) : Action() {
        private val howlCount = cnt
        override fun getName(): String {
            return "howl"
        }

        override fun update(dt: Float) {
            this@DogActor.stopWhen(0, dt)
        }

        override fun start() {
            val totalCount: Int
            this@DogActor.actor.setVisible(true)
            this@DogActor.velocity.getData()[0] = 0f
            this@DogActor.velocity.getData()[1] = 0f
            this@DogActor.velocity.getData()[2] = 0f
            totalCount = if (this.howlCount == 0) 1 else this.howlCount

            for (_i in 0 until totalCount) {
                this@DogActor.playSound("village_dog_howl")

                this@DogActor.playAnimation(
                    0,
                    ANIMATION_NAMES[11],
                    false,
                    true
                )

                this@DogActor.getMessenger().send(Messenger.ActorEvent("dog_bark", this@DogActor))
            }
        }
    }

    /**
     * Opens the catch window and hides the stick while jumping. When track 0 ends, a synthetic
     * catch is raised; it only has an effect if the window is still open.
     */
    inner class JumpCommand : Action() {

        override fun getName(): String {
            return "jump"
        }

        override fun update(dt: Float) {
            this@DogActor.stopWhen(0, dt) {
                this@DogActor.handleFetchEvent(Messenger.ActorEvent("dog_fetch_catch", this@DogActor))
            }
        }

        override fun start() {
            this@DogActor.playAnimation(
                0,
                ANIMATION_NAMES[0],
                false,
                true
            )
            this@DogActor.setStickAlpha(0.0f)
            this@DogActor.position = this@DogActor.actorPos
            this@DogActor.catchWindowOpen = true
        }

    }

    /**
     * Fails via requireNotNull if there is no SceneController level script.
     */
    inner class PetCommand : Action() {

        override fun getName(): String {
            return "pet"
        }

        override fun update(dt: Float) {
            val script = requireNotNull(this@DogActor.getLevelScript())
            val futurePosition = script.actorPos
            futurePosition.getData()[0] += -65
            futurePosition.getData()[1] += 1f

            // Eases toward the level script's actorPos shifted by −65 in X and +1 in Z. Each
            // update keeps exp(−2·dt) of the gap, so dt 0.5 leaves about 37%.
            this@DogActor.actor.worldX =
                futurePosition.getData()[0] + (this@DogActor.actor.worldX - futurePosition.getData()[0]) * Math.exp((-dt * 2).toDouble())
                    .toFloat()

            this@DogActor.actor.setWorldZ(
                futurePosition.getData()[1] + (this@DogActor.actor.worldZ - futurePosition.getData()[1]) * Math.exp(
                    (-dt * 2).toDouble()
                )
                    .toFloat()
            )

            this@DogActor.stopWhen(0, dt)
        }

        override fun start() {
            this@DogActor.playAnimation(0, "walk/end", false)
            this@DogActor.playAnimation(0, ANIMATION_NAMES[7], false, true)
        }
    }

    /**
     * Fades the stick out of the mouth along with the head_stick_down animation on track 2. While
     * alpha is below 0.5, the scene stick actor is placed on the ground next to the dog and shown.
     */
    inner class PutStickCommand : Action() {

        override fun getName(): String {
            return "putStick"
        }

        override fun update(dt: Float) {
            // Throws if track 2 has no entry, so start must have put head_stick_down there.
            val track: SpineTrackEntry = this@DogActor.tracks[2] ?: throw IllegalStateException("Required value was null.")
            // Progress wraps with % 1, then is clamped to 0..1 before it becomes the smoothStep
            // input.
            val t: Float = Math.min(
                Math.max(
                    (track.trackTime / track.trackDuration) % 1f,
                    0.0f
                ), 1.0f
            )
            this@DogActor.setStickAlpha(MathConstants.smoothStep(t, 0.55f, 0.45f))
            val stick: SpineActor? = this@DogActor.getStickActor()
            if (stick != null && this@DogActor.stickAlpha < 0.5f) {
                stick.worldX = this@DogActor.actor.worldX + SceneController.getStickDropOffset().getData()[0]
                stick.worldY = SceneController.getStickDropOffset().getData()[1]
                stick.setWorldZ(this@DogActor.actor.worldZ + 1f)
                stick.rotation = 0.0f
                stick.setVisible(true)
            }

            // When track 2 ends, alpha is forced to 0 whatever smoothStep last gave.
            this@DogActor.stopWhen(2, dt) {
                this@DogActor.setStickAlpha(0.0f)
            }
        }

        override fun start() {
            this@DogActor.playAnimation(0, "walk/stay", false, false)
            this@DogActor.playAnimation(
                2,
                "idle/track/head_stick_down",
                false,
                false
            )
        }
    }

    /**
     * Places the dog at the Z of path point nodeIndex. Its X starts from the container-local X of
     * the global origin, moved 50 to the left and capped at 50 left of that point. It then faces
     * direction 2 and starts running at run speed.
     */
    inner class RunFromOffscreenCommand(private val nodeIndex: Int) : Action() {

        override fun getName(): String {
            return "runFromOffscreen($nodeIndex)"
        }

        override fun start() {
            val pos: Vector2 = this@DogActor.getPath().getPoint(nodeIndex).getLocation()
            val origin = Vector2(0.0f, 0.0f)
            this@DogActor.actor.setWorldZ(pos.getData()[1])
            this@DogActor.actor.screenX = this@DogActor.getContainer().globalToLocal(origin).getData()[0]
            this@DogActor.actor.worldX = this@DogActor.actor.worldX - 50.0f
            this@DogActor.actor.worldX = Math.min(
                this@DogActor.actor.worldX,
                pos.getData()[0] - 50.0f
            )

            this@DogActor.setDirection(2)

            this@DogActor.updateDirection(false)

            this@DogActor.velocity.getData()[0] = this@DogActor.runSpeedValue *
                facingSign(this@DogActor.getFacing())
            this@DogActor.velocity.getData()[2] = 0.0f
            this@DogActor.switchToRun()
            this@DogActor.changeState(ChangeState())
        }
    }

    /**
     * Runs to the first far exit when worldZ is above 450, otherwise to the first near exit.
     * first() throws if that exit list is empty.
     */
    inner class RunToOffscreenCommand : Action() {
        private lateinit var cmdMove: Move
        private var targetIndex = 0

        override fun getName(): String {
            return "runToOffscreen"
        }

        /**
         * Forwards each frame to the inner Move, and ends once the dog is more than 50 offscreen.
         */
        override fun update(dt: Float) {
            this.cmdMove.update(dt)

            if (this@DogActor.isOffscreen(50.0f)) this@DogActor.changeState(ChangeState())
        }

        override fun start() {
            if (this@DogActor.actor.worldZ > 450.0f) {
                this.targetIndex =
                    this@DogActor.getScene().getFarExits().first()
            } else {
                this.targetIndex =
                    this@DogActor.getScene().getNearExits().first()
            }

            // Disables the actor and zeroes its offset before handing the owner to the inner Move
            // and starting it.
            this@DogActor.switchToRun()
            this@DogActor.setEnabled(false)
            this@DogActor.setOffset(Vector2(0.0f))
            this.cmdMove = Move(this.targetIndex, MoveKind.MOVE)
            this.cmdMove.owner = this.owner
            this.cmdMove.start()
        }
    }

    /**
     * Plays the scratching sound and animation once, and ends with track 0.
     */
    inner class ScratchCommand : Action() {

        override fun getName(): String {
            return "scratch"
        }

        override fun update(dt: Float) {
            this@DogActor.stopWhen(0, dt)
        }

        override fun start() {
            this@DogActor.playSound("village_dog_scratching")
            this@DogActor.playAnimation(
                0,
                ANIMATION_NAMES[4],
                false,
                true
            )
        }
    }

    /**
     * Pulls the scene stick into the dog's mouth while head_stick_up plays on track 2.
     */
    inner class TakeStickCommand : Action() {

        override fun getName(): String {
            return "takeStick"
        }

        override fun update(dt: Float) {
            val track: SpineTrackEntry? = this@DogActor.tracks[2]
            val stick = this@DogActor.getStickActor()
            if (track != null && this@DogActor.catchWindowOpen && stick != null) {
                val targetX = this@DogActor.actor.worldX + SceneController.getStickHoldOffset().getData()[0]
                // Each update keeps exp(−dt) of the gap to the hold offset. With dt 0.1, about 90%
                // of the distance remains.
                stick.worldX = targetX + (stick.worldX - targetX) *
                    Math.exp((-dt).toDouble()).toFloat()

                val targetY = this@DogActor.actor.worldY + SceneController.getStickHoldOffset().getData()[1]
                stick.worldY = targetY + (stick.worldY - targetY) *
                    Math.exp((-dt).toDouble()).toFloat()

                stick.setWorldZ(this@DogActor.actor.worldZ)

                val progress = (track.trackTime / track.trackDuration) % 1f

                // Alpha rises between progress 0.45 and about 0.517 of the head animation.
                this@DogActor.setStickAlpha(MathConstants.smoothStep(progress, 0.45f, 0.51666665f))

                // Full alpha raises the catch at once. Since that closes the window, later frames
                // stop moving the stick and the catch raised at track end does nothing.
                if (this@DogActor.stickAlpha > 0.9999f) {
                    this@DogActor.handleFetchEvent(
                        Messenger.ActorEvent("dog_fetch_catch", this@DogActor)
                    )
                }
            }

            this@DogActor.stopWhen(2, dt) {
                this@DogActor.handleFetchEvent(
                    Messenger.ActorEvent("dog_fetch_catch", this@DogActor)
                )
            }
        }

        override fun start() {
            this@DogActor.catchWindowOpen = true
            this@DogActor.playAnimation(0, "walk/stay", false, false)
            this@DogActor.playAnimation(2, ANIMATION_NAMES[2], false, false)
        }
    }

    /**
     * The turn target 0 or 1 is compared with (facingSign + 1) / 2, which maps sign −1 to 0 and +1
     * to 1. If the dog already faces that way the command ends at once; otherwise it plays the
     * turn animation.
     */
    inner class TurnToRunCommand(private val turn: Int) : Action() {
        override fun getName(): String {
            return "turn2run"
        }

        override fun update(dt: Float) {
            val track: SpineTrackEntry? = this@DogActor.tracks[0]
            // Once the turn is done, the direction is taken from the new facing. The dog starts at
            // a quarter of top speed; a top speed of 420 gives 105.
            if (track == null || track.isComplete) {
                val dir = facingDirection(
                    this@DogActor.getFacing()
                )
                this@DogActor.setDirection(dir)
                val vel = Vector3(
                    this@DogActor.getTopSpeed() * 0.25f *
                        facingSign(
                            this@DogActor.getFacing()
                        ), 0.0f, 0.0f
                )
                this@DogActor.setVelocity(vel)
                this@DogActor.updateDirection()
                this@DogActor.changeState(ChangeState())
            }
        }

        override fun start() {
            if (this.turn == (facingSign(
                    this@DogActor.getFacing()
                ) + 1) / 2
            ) this@DogActor.changeState(ChangeState())
            else {
                this@DogActor.switchToRun()
                this@DogActor.playAnimation(
                    0, "walk/old/turn_walk_run_walk",
                    false
                )
            }
        }
    }

    /**
     * Speeds a running head overlay up to triple speed and ends when track 2 finishes. If nothing
     * is playing, it fades track 2 over 0.3 s and ends at once.
     */
    inner class WaitHeadCommand : Action() {
        override fun getName(): String {
            return "waitHead"
        }

        override fun update(dt: Float) {
            this@DogActor.stopWhen(2, dt) {
                this@DogActor.stopAnimation(2, 0.0f)
            }
        }

        override fun start() {
            val track: SpineTrackEntry? = this@DogActor.tracks[2]
            if (track != null && !track.isComplete) {
                this@DogActor.tracks[2]?.timeScale = 3.0f
            } else {
                this@DogActor.stopAnimation(2, 0.3f)
                this@DogActor.changeState(ChangeState())
            }
        }
    }

    /**
     * Fades the tail over 0.3 s and waits on a 300 ms timer.
     */
    inner class WaitTailCommand : Action() {

        private var tailTimer = 0
        override fun getName(): String {
            return "waitTail"
        }

        override fun update(dt: Float) {
            this@DogActor.waitUntil(dt) { tickTailTimer(dt) }
        }

        private fun tickTailTimer(dt: Float): Boolean {
            // dt is in seconds and each frame takes off at most 50 ms, so at least 6 updates are
            // needed. A 0.2 s frame still takes off only 50, and 16 ms frames need 19 updates.
            this.tailTimer -= Math.min(50, (dt * 1000.0f).toInt())
            return this.tailTimer <= 0
        }

        override fun start() {
            this.tailTimer = 300
            this@DogActor.stopAnimation(1, 300 * 0.001f)
        }
    }
}
