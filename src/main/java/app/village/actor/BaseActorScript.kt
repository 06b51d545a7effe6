package app.village.actor

import action.Action
import app.sound.SoundHandle
import geometry.Vector2
import rs.core.p
import rs.core.task.DelayTask
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.SpineActor

/**
 * The script of a village character that lives in the house: it comes out of the house door and
 * goes back in, carries prop effects (umbrella, mower, basket) in its slots, looks at a target and
 * reacts to named actors coming near. The scene flags (bit 1: placed straight on its spot instead
 * of walking there) are the last constructor argument.
 *
 * Each hook the scenes override is declared once here; each default hands on to the next name of
 * the same slot, and the last one ends in SpineActorScript's default, so every override is reached.
 */
abstract class BaseActorScript(id: String, actor: SpineActor, private val sceneFlags: Int) : SpineActorScript(id, actor, sceneFlags) {

    /** Comes out of the house door after the delay (ms): the actor clip and the door clip, paired. */
    open class DelayAction(private val delay: Int) : Action() {
        private var left = 0f
        private var out = false

        override fun getName(): String = "homeOut($delay)"

        override fun start() {
            left = delay / 1000f
            out = false
            if (left <= 0f) comeOut()
        }

        override fun update(dt: Float) {
            if (!out) {
                left -= dt
                if (left <= 0f) comeOut()
            } else {
                (script as BaseActorScript).stopWhenPaired(dt)
            }
        }

        private fun comeOut() {
            out = true
            (script as BaseActorScript).comeOutOfHouse()
        }
    }

    /** Goes into the house through the door (updateTurnFlags); it ends when the actor clip ends. */
    open class IdleAction : Action() {
        override fun getName(): String = "homeIn"

        override fun start() {
            val base = script as BaseActorScript
            base.setTarget(Targeting.TargetMode.RANDOM)
            base.speedScale = 1f
            base.updateTurnFlags(false)
            base.tracks[0]?.let { it.timeScale *= base.speedScale }
        }

        override fun update(dt: Float) = (script as BaseActorScript).stopWhenPaired(dt)
    }

    // Flags and modes.
    fun hasFlag(flag: Int): Boolean = sceneFlags and flag == flag

    /** Placed straight on the spot (flag 1): no scene variants, no stretching before the walk. */
    fun isInstant(): Boolean = hasFlag(1)
    fun isHurrying(): Boolean = isInstant()
    fun isBusy(): Boolean = isInstant()

    /** Set by the scenes that plan step after step until their end (mowing, mushrooms). */
    @JvmField var isLoopable = false
    fun setLoopable(loopable: Boolean) {
        isLoopable = loopable
    }

    /** The facing a scene placed straight on its spot takes. */
    fun setMode(dir: Int) = setDirection(dir)

    /** The spots a scene walks to: the path graph's nodes. */
    fun layout(): PathGraph = getPathGraph()

    /** The offset (x, z) of the actor from the point a scene snaps it to. */
    val anchorOffset = Vector2(0f)

    fun timeScale(): Float = speedFactor

    /** A factor on the set walk speed (1: as set), for a slower walk such as plucking mushrooms. */
    private var walkSpeedScale = 1f
    fun setWalkSpeedScale(scale: Float) {
        walkSpeedScale = scale
    }
    override fun getWalkSpeed(): Float = super.getWalkSpeed() * walkSpeedScale

    // The body's setup.
    private val bodySize = FloatArray(3)
    private var shadowAlpha = 1f
    private var gravityEnabled = true
    fun setScaleFactor(f: Float) {
        actor.scale = f
    }
    fun setTurnSpeed(s: Float) {
        turnSpeedScale = s
    }
    fun setWidth(w: Float) {
        bodySize[0] = w
    }
    fun setHeight(h: Float) {
        bodySize[1] = h
    }
    fun setDepth(d: Float) {
        bodySize[2] = d
    }
    fun setShadowAlpha(a: Float) {
        shadowAlpha = a
    }
    fun setGravityEnabled(enabled: Boolean) {
        gravityEnabled = enabled
    }

    val randomizer get() = random

    /** The scale of the clip time that updateTurnFlags sets for the clip it plays. */
    var speedScale = 1f

    /** Pairs of (actor clip, house or prop clip) that a house step plays out together. */
    val trackPairs = mutableListOf<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /** Ends the current step once track 0 and every paired clip are complete. */
    fun stopWhenPaired(dt: Float) {
        if (trackPairs.isEmpty()) stopWhen(0, dt)
    }

    /** The path node nearest the actor. */
    val currentPointId: Int get() = pathGraph.nearestNode(actorPos)

    /** Elapsed time already advances every frame in doUpdate; the steps that call this add nothing more. */
    @Suppress("UNUSED_PARAMETER")
    fun advanceTime(dt: Float) {}
    fun updateBenchTime(dt: Float) = advanceTime(dt)

    fun pushFriction(f: Float) = setFriction(f)

    fun playAnim(track: Int, name: String, loop: Boolean, b4: Boolean = false, b5: Boolean = false) = playTrack(track, name, loop, b4, b5)
    fun playAnimSeq(track: Int, name: String, loop: Boolean) = playTrack(track, name, loop)

    /** Queues a replay of track 0's clip, looping; RANDOM_FORWARD starts it at a random time. */
    fun playAnim(mode: ActorCommands.PlayMode) {
        addCommand(object : Action() {
            override fun start() {
                val entry = playAnimation(0, trackNames[0], true)
                if (mode == ActorCommands.PlayMode.RANDOM_FORWARD) entry.trackTime = random.nextFloat() * entry.trackDuration
            }
        })
    }

    /** Back to the setup pose after a skeleton change. */
    fun refreshSkeleton() = spine.skeleton.setToSetupPose()
    fun resetPose() = refreshSkeleton()

    /** Back to the plain colour after a tint. */
    fun clearPose() = spine.setColorTransform(floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))

    fun setHeadDirection() = actor.setDirection(direction)

    // The house door, at path node 2.
    /** Comes out of the house: shown at the door, playing getHomeOutAnims' clips. */
    fun comeOutOfHouse() {
        placeAt(pathGraph.getNode(HOUSE_NODE).position)
        actor.setVisible(true)
        val (anim, doorAnim) = getHomeOutAnims(false)
        val entry = playTrack(0, anim, false)
        val door = villageWorld.house.playAnimation(doorAnim, speedFactor)
        if (entry != null && door != null) trackPairs.add(Pair(entry, door))
        villageWorld.house.setAnimation("idle", 1f, true)
    }

    abstract fun getHomeOutAnims(umbrellaActor: Boolean): Pair<String, String>
    abstract fun selectOpenAnimation(mode: Int): Pair<String, String>

    /** Plays the going-in pair of selectOpenAnimation. */
    abstract fun updateTurnFlags(firstTime: Boolean)

    // Prop effects in the actor's slots.
    private val effects = mutableMapOf<String, SpineObject>()

    /** Plays the effect's clip (the effect skeleton has the effect's name), looping. */
    fun playAnimEffect(name: String, anim: String, timeScale: Float): SpineTrackEntry? {
        val effect = effects.getOrPut(name) { SpineObject(name, "${actor.name}/$name") }
        effect.isPlaying = true
        return effect.state.setAnimation(0, anim, true)?.also { it.timeScale = timeScale }
    }

    fun playAnim(name: String, anim: String, timeScale: Float) = playAnimEffect(name, anim, timeScale)

    /** Shows the effect in the actor's slot of the same name; anim, if given, plays on it from time. */
    @Suppress("UNUSED_PARAMETER")
    fun setupAnim(track: Int, layer: Int, name: String, anim: String?, time: Float, alpha: Float,
                  offset: Vector2 = Vector2(0f), pivot: Vector2 = Vector2(0f), scale: Float = 0f, rotation: Float = 0f) {
        spine.setAttachment(name, name)
        if (anim != null) playAnimEffect(name, anim, 1f)?.trackTime = time
    }

    fun runAnimAt(track: Int, layer: Int, name: String, anim: String?, time: Float, alpha: Float,
                  offset: Vector2, pivot: Vector2 = Vector2(0f), scale: Float = 0f, rotation: Float = 0f) =
        setupAnim(track, layer, name, anim, time, alpha, offset, pivot, scale, rotation)

    fun clearSlot(name: String) {
        spine.setAttachment(name, "")
        effects.remove(name)?.isPlaying = false
    }

    fun removeAnim(name: String) = clearSlot(name)

    /** Clears every effect slot; run when the scene ends. */
    open fun clearSlots() {
        for (name in effects.keys.toList()) clearSlot(name)
    }

    // Sound.
    fun startMusic(name: String, loop: Boolean): SoundHandle? = SoundHandle.play(name, loop)

    /** Pans the sound by the actor's place on the screen: -1 at the left edge, 1 at the right. */
    fun applySoundPan(sound: SoundHandle) {
        sound.pan = (actor.screenX / (landscape.camera.viewport.getWidth() / 2f)).coerceIn(-1f, 1f)
    }

    fun playSoundDelayed(delayMs: Long, name: String) {
        val task = DelayTask(delayMs)
        task.setOnFinishCallbackFun { if (isRunning) playSound(name) }
        task.start()
    }

    fun scheduleSound(delayMs: Long, name: String) = playSoundDelayed(delayMs, name)

    // Looking at actors.
    var targetMode = Targeting.TargetMode.RANDOM
        private set
    var targetActor: Actor? = null
        private set
    private var targetLeft = 0f
    /** The actors the head may look at. */
    val targetActors = mutableListOf<Actor>()
    val companions: MutableList<Actor> get() = targetActors

    /** Looks at the actor (TARGET) for ms, or around (RANDOM); 0 ms keeps the target. */
    fun setTarget(mode: Targeting.TargetMode, target: Actor? = null, ms: Int = 0) {
        targetMode = mode
        targetActor = if (mode == Targeting.TargetMode.TARGET) target else null
        targetLeft = ms / 1000f
        targetActor?.let { p("${actor.name}: looks at ${it.name}") }
    }

    // Actors coming near.
    private val approaches = mutableListOf<ApproachData>()
    private val near = mutableSetOf<ApproachData>()
    fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /** Told once when an actor named in the data comes within its distance. */
    open fun onApproach(data: ApproachData) {}

    open fun getHeadScale(animName: String): Float = 1f

    // Hook chains.
    override fun setupStart() = queueSceneActions()
    open fun queueSceneActions() = buildSequence()
    open fun buildSequence() = initStates()
    open fun initStates() = setupActions()
    open fun setupActions() = super.setupStart()

    override fun setupActor() = planNextAction()
    open fun planNextAction() = chooseNextAction()
    open fun chooseNextAction() = scheduleNext()
    open fun scheduleNext() = chooseNextState()
    open fun chooseNextState() = chooseIdleAnim()
    open fun chooseIdleAnim() = super.setupActor()

    override fun onInit() {
        super.onInit()
        onBeforeRun()
    }
    open fun onBeforeRun() = onSceneInit()
    open fun onSceneInit() {}

    override fun registerListeners() = attachListeners()
    open fun attachListeners() = super.registerListeners()

    override fun onDetach() {
        super.onDetach()
        clearSlots()
        onDispose()
    }
    open fun onDispose() = onFinish()
    open fun onFinish() = onReset()

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (targetLeft > 0f) {
            targetLeft -= dt / 1000f
            if (targetLeft <= 0f) setTarget(Targeting.TargetMode.RANDOM)
        }
        for (data in approaches) {
            val other = villageWorld.findActor(data.name)
            val isNear = other != null && other !== actor && other.getWorldPositionXZ().distance(actorPos) <= data.dist
            if (isNear && near.add(data)) {
                data.cachedActor = other
                onApproach(data)
            } else if (!isNear) {
                near.remove(data)
            }
        }
        trackPairs.removeAll { (first, second) -> first.isComplete && second.isComplete }
        onTick(dt)
    }
    open fun onTick(dt: Long) = updateTimeScale(dt)
    open fun updateTimeScale(dt: Long) {}

    override fun getSpeedMultiplier(trackIndex: Int, animationName: String): Float = resolveSpeed(trackIndex, animationName)
    open fun resolveSpeed(trackIndex: Int, name: String): Float = getAnimationSpeed(trackIndex, name)
    open fun getAnimationSpeed(trackIndex: Int, animName: String): Float = getAnimSpeed(trackIndex, animName)
    open fun getAnimSpeed(trackIdx: Int, name: String): Float = super.getSpeedMultiplier(trackIdx, name) * getHeadScale(name)

    /** A clip that is never mixed with others cuts in with no blend. */
    override fun getTransitionMix(cur: String, next: String): Float = if (isMixable(next)) getFlipDelay(cur, next) else 0f
    open fun getFlipDelay(cur: String, next: String): Float = getTransitionTime(cur, next)
    open fun getTransitionTime(cur: String, next: String): Float = resolveDuration(cur, next)
    open fun resolveDuration(cur: String, next: String): Float = super.getTransitionMix(cur, next)
    open fun isMixable(baseAnim: String): Boolean = canPlayAnim(baseAnim)
    open fun canPlayAnim(baseAnim: String): Boolean = true

    override fun getFlipAnim(walkAnim: String, forward: Boolean): String? = getWalkAnimForAngle(walkAnim, forward)
    open fun getWalkAnimForAngle(anim: String, backward: Boolean): String? = mapWalkAnim(anim, backward)
    open fun mapWalkAnim(anim: String, backward: Boolean): String? = resolveWalkAnimation(anim, backward)
    open fun resolveWalkAnimation(walkAnim: String, backward: Boolean): String? = resolveWalkAnim(walkAnim, backward)
    open fun resolveWalkAnim(walkAnim: String, rotate: Boolean): String? = super.getFlipAnim(walkAnim, rotate)

    /** The scenes' transitions (e.g. walk/start after home_out) play as every walk sets off. */
    override fun getWalkStartAnims(cur: String, walk: String, reverses: Boolean): Array<String>? = getFlipAnimsFor(cur, walk)

    override fun getFlipAnimsFor(cur: String, next: String): Array<String>? = getTransitionAnims(cur, next)
    open fun getTransitionAnims(cur: String, next: String): Array<String>? = resolveTurnAnimation(cur, next)
    open fun resolveTurnAnimation(cur: String, next: String): Array<String>? = super.getFlipAnimsFor(cur, next)

    companion object {
        /** The path node at the house door. */
        const val HOUSE_NODE = 2
    }
}
