package app.village.actor

import action.Action
import app.interaction.Interactable
import app.landscape.LandscapeView
import action.ChangeState
import action.Move
import action.MoveToAction
import app.sound.SoundHandle
import command.Finish
import geom.Vector3
import geometry.Vector2
import messaging.Messenger
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import spine.SpineActor
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * The script of one Spine actor: a queue of commands run one after another on the landscape's
 * clock, with movement along the village path graph and clips played on the actor's tracks.
 * When the queue runs empty, setupActor() (and the names it hands on to) plans the next steps.
 */
abstract class SpineActorScript(private val scriptId: String, val actor: SpineActor, val spinePoleId: Int) : ActorScript(actor), Interactable {
    enum class InertiaMode { INERTIA, NO_INERTIA }

    /** An actor, by name, whose coming within dist the script is told of; cachedActor is the one that came. */
    class ApproachData(val name: String, val dist: Float) {
        var cachedActor: Actor? = null
    }

    /** Builds commands of a registered class from their arguments. */
    class CommandFactory {
        private val builders = mutableMapOf<KClass<out Action>, (Array<*>) -> Action>()

        fun <T : Action> register(cls: KClass<T>, build: (Array<*>) -> T) {
            builders[cls] = build
        }

        fun create(cls: KClass<out Action>, vararg args: Any?): Action =
            (builders[cls] ?: throw IllegalArgumentException("${cls.simpleName} is not registered"))(args)
    }

    /** The clip on each track, read by index. */
    inner class Tracks {
        operator fun get(track: Int): SpineTrackEntry? = spine.state.getCurrent(track) ?: missing[track]
    }

    // The actor under the other names the scripts use.
    val view: SpineActor get() = actor
    val actorView: SpineActor get() = actor
    val glActor: SpineActor get() = actor
    val body: SpineActor get() = actor
    val mpActor: SpineActor get() = actor
    val entity: SpineActor get() = actor

    val spine: SpineObject get() = actor.spineObject
    val actorSpine: SpineObject get() = spine
    val landscape: VillageLandscape get() = actor.landscapeView.getLandscape() as VillageLandscape
    val villageWorld: VillageModel get() = landscape.getWorld()
    val vilWorld: VillageModel get() = villageWorld
    val context get() = landscape.getContext()
    val container @JvmName("containerValue") get() = actor.landscapeView.getContainer()
    fun getContainer() = container

    private var graph: PathGraph = villageWorld.graph
    val pathGraph: PathGraph @JvmName("pathGraphValue") get() = graph
    fun getPathGraph(): PathGraph = graph
    fun setPathGraph(g: PathGraph) {
        graph = g
    }
    fun getPath(): PathGraph = graph

    val messenger: Messenger @JvmName("messengerValue") get() = villageWorld.messenger
    val moveQueue: Messenger get() = messenger
    fun getMessenger(): Messenger = messenger
    fun messenger(): Messenger = messenger

    val commandFactory = CommandFactory()
        @JvmName("commandFactoryValue") get
    val actionRegistry: CommandFactory get() = commandFactory
    fun getCommandFactory(): CommandFactory = commandFactory

    @JvmField val random: Random = Random(platform.Environment.getSeed() + scriptId.hashCode())
    fun random(): Random = random

    @JvmField var elapsedTime = 0f
    fun getElapsedTime(): Float = elapsedTime
    fun elapsedTime(): Float = elapsedTime

    @JvmField var isLogEnabled = false
    fun setLogEnabled(enabled: Boolean) {
        isLogEnabled = enabled
    }

    /** The actor is hidden when the script ends, unless this is turned off. */
    @JvmField var hideOnFinish = true
    fun setHideOnFinish(hide: Boolean) {
        hideOnFinish = hide
    }

    // Motion.
    /** The side the actor faces (1: -x, 2: +x); set, the actor shows it. */
    var direction = 1
        @JvmName("directionValue") get
        @JvmName("directionSet") set(dir) {
            field = dir
            actor.setDirection(dir)
        }
    fun getDirection(): Int = direction
    fun setDirection(dir: Int) {
        direction = dir
    }
    val velocity = Vector3(0f)
    fun setVelocity(v: Vector3) {
        v.data.copyInto(velocity.data)
    }
    @JvmField var moveMode = "walk"
    fun setMoveMode(mode: String) {
        moveMode = mode
    }
    fun getMotionName(): String = moveMode
    fun switchToWalk() = setMoveMode("walk")
    fun switchToRun() = setMoveMode("run")
    private var baseWalkSpeed = 100f
    private var runSpeed = 300f
    private var acceleration = 1f
    val walkSpeed: Float @JvmName("walkSpeedValue") get() = getWalkSpeed()
    open fun getWalkSpeed(): Float = baseWalkSpeed
    fun setWalkSpeed(speed: Float) {
        baseWalkSpeed = speed
    }
    fun getWalkBaseSpeed(): Float = baseWalkSpeed
    val runSpeedValue: Float get() = runSpeed
    fun setRunSpeed(speed: Float) {
        runSpeed = speed
    }
    fun setAcceleration(a: Float) {
        acceleration = a
    }
    fun getTopSpeed(): Float = if (moveMode == "run") runSpeed else walkSpeed
    /** The speed as a share of the walk speed; a turn (CowWalkAnimation.TurnAction) rebuilds the velocity from it. */
    @JvmField var currentSpeed = 1f
    /** Sets the speed, in units a second. */
    fun setCurrentSpeed(speed: Float) {
        currentSpeed = speed / walkSpeed
    }
    @JvmField var stepDuration = 1f
    fun getStepDuration(): Float = stepDuration
    @JvmField var friction = 1f
    fun setFriction(f: Float) {
        friction = f
    }
    var turnSpeedScale = 1f
    var turnMix = 1f
    var turnMixEnd = 1f
    @JvmField var inertiaMode = InertiaMode.INERTIA
    fun setInertiaMode(mode: InertiaMode) {
        inertiaMode = mode
    }

    /** The offset that the next Move with an offset kind adds to its node. */
    var moveOffset = Vector2(0f)
    private var route = ArrayDeque<Vector2>()
    val isMoving: Boolean get() = route.isNotEmpty()
    /** The actor slides on in free motion (1 unit a second or more), off any route. */
    val isGliding: Boolean get() = speedOf(velocity) >= 1f

    /** The actor's (x, z), as a fresh copy. */
    val actorPos: Vector2 @JvmName("actorPosValue") get() = Vector2(actor.worldX, actor.worldZ)
    fun getActorPos(): Vector2 = actorPos

    val speedFactor: Float @JvmName("speedFactorValue") get() = getSpeedFactor()
    open fun getSpeedFactor(): Float = 1f

    /** The ground speed of the clip on track 0: the walk or run speed while it walks, else 0. */
    open fun getAnimSpeed(): Float = if (trackNames[0] in getWalkAndRunAnims()) getTopSpeed() else 0f

    /** The clips that move the actor over the ground. */
    open fun getWalkAndRunAnims(): Set<String?> = groundClips()

    /** The skeleton's own walk and run clips. */
    private fun groundClips(): Set<String> = setOf(walkClip("walk"), walkClip("run"))

    // Tracks.
    private val missing = arrayOfNulls<SpineTrackEntry>(8)
    @JvmField val tracks = Tracks()
    val trackEntries: Tracks get() = tracks
    val currentTrackEntries: Tracks get() = tracks
    fun getTracks(): Tracks = tracks
    @JvmField val trackNames = Array(8) { "" }
    val currentAnimNames: Array<String> get() = trackNames
    fun getTrackNames(): Array<String> = trackNames
    fun currentAnims(): Array<String> = trackNames

    // The command queue.
    private val commands = ArrayDeque<Action>()
    var currentCmd: Action? = null
        private set
    var lastCmdClass: KClass<*>? = null
        private set
    private var planned = false

    fun addCommand(action: Action) {
        action.owner = this
        commands.addLast(action)
    }

    fun addAction(action: Action) = addCommand(action)

    /** Queues a step that runs the script and waits for its end; then onDone plans on. */
    fun addScript(subScript: Script, onDone: () -> Unit = {}) {
        addCommand(object : Action() {
            override fun getName(): String = "script(${subScript.javaClass.simpleName})"
            override fun start() = subScript.start()
            override fun update(dt: Float) {
                if (subScript.isRunning) return
                onDone()
                finish()
            }
        })
    }

    /** Drops the queued plan and the current step. */
    fun clearCommands() {
        commands.clear()
        currentCmd = null
        onClear()
    }

    fun clearQueue() = clearCommands()

    /** Removes the queued commands that match; true if any were removed. */
    fun removeCmdIf(pred: (Action) -> Boolean): Boolean = commands.removeAll(pred)

    /** Queues a MoveToAction offset and a Move to the node with it. */
    fun addMoveToNode(node: Int, dx: Float, dz: Float) {
        addCommand(MoveToAction(dx, dz))
        addCommand(Move(node, Move.MoveKind.MOVE_OFFSET))
    }

    /** The last move of a plan: to the node's exact offset. */
    fun addFinalMoveToNode(node: Int, dx: Float, dz: Float) {
        addCommand(MoveToAction(dx, dz))
        addCommand(Move(node, Move.MoveKind.MOVE_OFFSET_EXACT))
    }

    /**
     * Starts a step. A ChangeState ends the current step and starts the next queued one. Each
     * name hands on to the next; the last one does the work.
     */
    open fun changeState(action: Action) = startAction(action)
    open fun startAction(action: Action) = onActionStart(action)
    open fun onActionStart(action: Action) {
        if (action is ChangeState) {
            currentCmd?.finish()
            advance()
            return
        }
        action.owner = this
        action.rearm()
        if (!stepTaken && action !is Finish) {
            // The actor shows as the script's first step starts, so a step that places or hides it
            // decides in the same tick; a script that a Finish ends first leaves it as it was.
            stepTaken = true
            actor.setVisible(true)
        }
        currentCmd = action
        lastCmdClass = action::class
        if (isLogEnabled) p("$scriptId: ${action.getName()}")
        action.start()
    }

    /** Starts the next queued step, or plans when the queue is empty. */
    private fun advance() {
        var next = commands.removeFirstOrNull()
        if (next == null && !planned && isRunning) {
            planned = true
            setupActor()
            next = commands.removeFirstOrNull()
            if (next == null) onPlanEmpty()
        }
        if (next == null) {
            currentCmd = null
            return
        }
        changeState(next)
    }

    override fun doUpdate(dt: Long) {
        val seconds = dt / 1000f
        elapsedTime += seconds
        onUpdate(dt)
        planned = false
        var guard = 0
        while (isRunning && (currentCmd?.isDone ?: true) && guard++ < 100) {
            val before = currentCmd
            advance()
            if (currentCmd == null || currentCmd === before) break
        }
        if (!isRunning) return
        currentCmd?.let { if (!it.isDone) it.update(seconds) }
        move(seconds)
    }

    // Hooks, each declared once; every default hands on to the next name.
    /** Plans the next steps when the queue is empty; queueing nothing keeps the script running. */
    open fun setupActor() {}
    open fun setupStart() {}
    open fun onInit() {}
    open fun onRegisterEvents() = subscribeEvents()
    open fun subscribeEvents() = registerListeners()
    open fun registerListeners() {}
    open fun onDetach() = unsubscribeEvents()
    open fun unsubscribeEvents() = unregisterListeners()
    open fun unregisterListeners() {}
    open fun onClear() {}
    /** Told each time the plan comes up empty. */
    open fun onPlanEmpty() {}
    open fun onUpdate(dt: Long) {}

    /** Back to the start state: no plan, no motion, the actor's first scale. */
    open fun onReset() {
        commands.clear()
        currentCmd = null
        stopMoving()
        actor.scale = initialScale
    }

    fun resetState() = onReset()

    private val initialScale = actor.scale

    override fun onStart() = setupStart()

    private var stepTaken = false

    override fun doStart() {
        stepTaken = false
        super.doStart()
    }

    override fun doInit() {
        onInit()
        onRegisterEvents()
    }

    override fun doFinish() {
        super.doFinish()
        onDetach()
        if (hideOnFinish) actor.setVisible(false)
    }

    open fun getSpeedMultiplier(trackIndex: Int, animationName: String): Float = 1f
    open fun getTransitionMix(cur: String, next: String): Float = 0.2f
    protected open fun getFlipAnim(walkAnim: String, forward: Boolean): String? = null
    protected open fun getFlipAnimsFor(cur: String, next: String): Array<String>? = null

    /** The clips between track 0's clip and the walk clip as a walk sets off: the turn clips when it reverses. */
    protected open fun getWalkStartAnims(cur: String, walk: String, reverses: Boolean): Array<String>? =
        if (reverses) getFlipAnimsFor(cur, walk) else null

    /** The angle of a walk clip such as walk/45 or walk/from_90; 0 when it has none. */
    fun getAnimAngle(name: String): Int = name.substringAfterLast('/').removePrefix("from_").toIntOrNull() ?: 0

    // Clips.
    /**
     * Plays the clip on the track now. Playing the clip that already plays keeps its entry. A clip
     * the skeleton lacks is logged and gives an entry that is already complete.
     */
    open fun playAnimation(trackIndex: Int, name: String, isLoop: Boolean, isEvent: Boolean = false, isFade: Boolean = false, delay: Float = 0f): SpineTrackEntry {
        val current = tracks[trackIndex]
        if (trackNames[trackIndex] == name && current != null && current.animationName == name && !current.isComplete()) return current
        val entry = spine.state.setAnimation(trackIndex, name, isLoop, getTransitionMix(trackNames[trackIndex], name))
        if (trackIndex == 0) turnEnd = null
        missing[trackIndex] = null
        trackNames[trackIndex] = name
        if (entry == null) {
            p("${actor.name}: no animation $name")
            return SpineTrackEntry(name, false, 0f).also { missing[trackIndex] = it }
        }
        entry.timeScale = getSpeedMultiplier(trackIndex, name) * speedFactor
        return entry
    }

    /** Plays the clip now; null when the skeleton lacks it. */
    fun setAnimation(track: Int, name: String, loop: Boolean, flag: Boolean = false): SpineTrackEntry? =
        if (spine.state.hasAnimation(name)) playAnimation(track, name, loop, flag) else null

    fun playTrack(track: Int, name: String, loop: Boolean, b4: Boolean = false, b5: Boolean = false): SpineTrackEntry? =
        setAnimation(track, name, loop, b4)

    /** Queues the clip after the track's clip; null when the skeleton lacks it. */
    fun addAnimation(track: Int, name: String, loop: Boolean, flag: Boolean): SpineTrackEntry? =
        spine.state.addAnimation(track, name, loop, 0f)

    fun stopAnimation(track: Int, fade: Float = 0f) {
        if (track == 0) turnEnd = null
        spine.state.clearTrack(track)
        missing[track] = null
        trackNames[track] = ""
    }

    fun clearAllTracks() {
        for (i in trackNames.indices) stopAnimation(i)
    }

    fun resetTracks() = clearAllTracks()

    /**
     * Shows the direction, and plays the walk clip anew while the actor moves (along a route or
     * in free motion) or once a turn clip has played out; a standing actor plays its clip anew.
     */
    fun updateWalkAnimation() {
        actor.setDirection(direction)
        val entry = tracks[0]
        val turned = entry != null && entry.isComplete() && entry.animationName.substringAfterLast('/').startsWith("turn")
        val moves = isMoving || isGliding || turned
        val name = if (moves) walkClip(moveMode) else trackNames[0]
        if (name.isEmpty()) return
        trackNames[0] = ""
        playAnimation(0, name, moves || entry?.loop == true)
    }

    fun refreshAnimation() = updateWalkAnimation()

    /** Ends the current step once the track's clip is complete (or the track is empty). */
    fun stopWhen(track: Int, dt: Float, onDone: (() -> Unit)? = null) {
        val entry = tracks[track]
        if (entry == null || entry.isComplete()) {
            onDone?.invoke()
            currentCmd?.finish()
        }
    }

    fun updateTrack(track: Int, dt: Float) = stopWhen(track, dt)
    fun updateActor(track: Int, dt: Float) = stopWhen(track, dt)
    fun tickTrack(track: Int, dt: Float) = stopWhen(track, dt)

    /** Ends the current step once the condition holds. */
    fun waitUntil(dt: Float, cond: () -> Boolean) {
        if (cond()) currentCmd?.finish()
    }

    // Movement.
    private fun walkClip(mode: String): String =
        listOf("$mode/default", "$mode/0", "$mode/90", mode).firstOrNull { spine.state.hasAnimation(it) } ?: "$mode/default"

    /** Places the actor at (x, z) and stops it. */
    fun placeAt(pos: Vector2) {
        stopMoving()
        actor.worldX = pos.data[0]
        actor.worldZ = pos.data[1]
    }

    /** Walks along the graph from the node nearest the actor to the node, plus the offset. */
    fun moveToNode(node: Int, offset: Vector2) {
        val path = graph.findPath(graph.nearestNode(actorPos), node)
        route = ArrayDeque(path.drop(1).map { graph.getNode(it).position.copy() })
        val end = graph.getNode(node).position.add(offset)
        if (route.isEmpty()) route.add(end) else route[route.size - 1] = end
        // The walk takes over from any free motion, so nothing slides on after it.
        velocity.data.fill(0f)
        // A node that the end lies short of is not walked to and back.
        while (route.size >= 2) {
            val from = route.getOrNull(route.size - 3) ?: actorPos
            if (from.distance(end) >= from.distance(route[route.size - 2])) break
            route.removeAt(route.size - 2)
        }
        val dx = route.first().data[0] - actor.worldX
        walkOff(if (abs(dx) > 0.5f) (if (dx < 0) 1 else 2) else direction)
    }

    /**
     * Faces the direction and plays the walk clip, led by the scene's turn clip for track 0's clip
     * (getFlipAnim), else by the clips a walk sets off with; only the clips the skeleton has play.
     * A reversal's clips play where the actor stands, in its old facing (see move).
     */
    private fun walkOff(dir: Int) {
        val reverses = dir != direction || dir != actor.direction
        val cur = trackNames[0]
        val clip = walkClip(moveMode)
        val flip = getFlipAnim(cur, reverses)
        val leads = if (flip != null) arrayOf(flip) else getWalkStartAnims(cur, clip, reverses)
        val played = leads.orEmpty().filter { spine.state.hasAnimation(it) }
        if (played.isEmpty()) {
            direction = dir
            // A walk clip that already loops goes on.
            val walking = trackNames[0] == clip && tracks[0]?.loop == true
            if (!walking) playAnimation(0, clip, true)
            return
        }
        var last: SpineTrackEntry? = playAnimation(0, played[0], false)
        for (name in played.drop(1)) {
            last = queueClip(name, false)
        }
        if (reverses) {
            turnEnd = last
            turnDir = dir
            return
        }
        direction = dir
        queueClip(clip, true)
        trackNames[0] = clip
    }

    /** Queues the clip on track 0 after the one there, at its speed. */
    private fun queueClip(name: String, loop: Boolean): SpineTrackEntry? {
        val entry = addAnimation(0, name, loop, false)
        if (entry != null) entry.timeScale = getSpeedMultiplier(0, name) * speedFactor
        return entry
    }

    /** Walks straight to the point, off the graph's edges. */
    fun moveStraight(end: Vector2) {
        route = ArrayDeque(listOf(end))
        playAnimation(0, walkClip(moveMode), true)
    }

    fun playSound(name: String): SoundHandle = SoundHandle.play(name)

    /** Shows the script's direction on the actor; with updateAnim, plays its clip anew. */
    fun updateDirection(updateAnim: Boolean = true) {
        actor.setDirection(direction)
        if (updateAnim) updateWalkAnimation()
    }

    fun applyDirection() = updateDirection()

    private var turnEntry: SpineTrackEntry? = null
    private var turnedFacing = 0

    /**
     * The side the actor faces: its direction, or the other side once a turn_* clip on track 0
     * (a turn that does not set the direction itself) has played out.
     */
    fun getFacing(): Int {
        val entry = tracks[0]
        if (entry == null || !entry.isComplete() || !entry.animationName.substringAfterLast('/').startsWith("turn_")) return direction
        if (entry !== turnEntry) {
            turnEntry = entry
            turnedFacing = if (direction == 1) 2 else 1
        }
        return turnedFacing
    }

    fun placeAtNode(node: Int) = placeAt(graph.getNode(node).position)

    /** Sets the offset that the next Move with an offset kind adds to its node. */
    fun setOffset(offset: Vector2) {
        moveOffset = offset
    }

    /** A disabled script stops listening to its messages; enabled again, it listens anew. */
    fun setEnabled(enabled: Boolean) = if (enabled) onRegisterEvents() else onDetach()

    /** True when the actor is beyond a screen edge by more than the margin. */
    fun isOffscreen(margin: Float): Boolean {
        val half = actor.screenWidth / 2f
        return actor.screenX + half < villageWorld.leftEdge - margin || actor.screenX - half > villageWorld.rightEdge + margin
    }

    /** The point on the landscape's image, (screen x, depth), of a world (x, z). */
    fun toImageSpace2(p: Vector2): Vector2 = Vector2(landscape.toScreenX(p.data[0], p.data[1]), p.data[1])

    /** The world position (x, 0, z) of a point on the landscape's image. */
    fun toWorldPos3(p: Vector2): Vector3 = Vector3(landscape.toWorldX(p.data[0], p.data[1]), 0f, p.data[1])

    /** The seconds left of the clip on track 0 at its speed; 0 when none plays. */
    fun getEstimatedDuration(): Float = tracks[0]?.let { (it.trackDuration - it.trackTime) / it.timeScale } ?: 0f

    /** Shows the attachment in the slot, playing the animation there at the offsets (x, y, rotation, ...). */
    fun addPlayAnimation(slot: String, anim: String, x: Float, y: Float, rotation: Float, f4: Float, f5: Float, f6: Float, f7: Float, f8: Float, loop: Boolean, attachment: String) {
        spine.setAttachment(slot, attachment)
        p("${actor.name}: $slot plays $anim${if (loop) " (loop)" else ""} at ($x, $y) rotated $rotation")
    }

    /** Takes the attachment out of the slot, if the slot shows it. */
    fun removeAttachment(attachment: String, slot: String) {
        if (spine.attachments[slot] == attachment) spine.setAttachment(slot, "")
    }

    /** Queues a clip on track 0 as a step. */
    fun addAnimation(name: String, loop: Boolean = false) = addCommand(command.PlayAnimation(name, loop))

    fun addWaitCmd(ms: Long) = addCommand(command.Wait(ms.toInt()))

    fun addSubScript(subScript: Script) = addScript(subScript)

    /**
     * A step run in place of the plan, such as the dog's interaction: set, it is queued, and the
     * script plans nothing new while it runs; it clears this when it ends.
     */
    var extraLogic: Action? = null
        set(v) {
            field = v
            if (v != null) addCommand(v)
        }

    /** The script's motion flags as bits: 1 running, 2 inertia off, 4 mirrored. */
    val flagMask: Int
        get() = (if (moveMode == "run") 1 else 0) or (if (inertiaMode == InertiaMode.NO_INERTIA) 2 else 0) or (if (actor.flipX) 4 else 0)

    /** The script can take part in an interaction while it runs and is in none. */
    override fun canInteract(): Boolean = isRunning && extraLogic == null

    /** The scene the actor plays in: the landscape view with its level script, and the exits. */
    inner class Scene {
        fun getView(): LandscapeView = actor.landscapeView
        fun getFarExits(): List<Int> = graph.getFarExits()
        fun getNearExits(): List<Int> = graph.getNearExits()
    }

    fun getScene(): Scene = Scene()

    fun stopMoving() {
        stopWalking()
        velocity.data.fill(0f)
    }

    /** Drops the rest of the route and a turn on it; the free motion goes on. */
    fun stopWalking() {
        route.clear()
        turnEnd = null
    }

    /** A glide has run out: the walk or run clip on track 0 gives way to the stand clip, where the skeleton has one. */
    private fun stand() {
        if (trackNames[0] in groundClips() && spine.state.hasAnimation("walk/stay")) playAnimation(0, "walk/stay", false)
    }

    /**
     * Drives the velocity by the force: a faster pace is taken up at once, as a walk steps off at
     * its speed; a slower one is eased to by dt x stepDur x friction (at once with no inertia).
     */
    fun applyForce(force: Vector3, stepDur: Float, dt: Float) {
        val k = if (inertiaMode == InertiaMode.NO_INERTIA || speedOf(force) > speedOf(velocity)) 1f else (dt * stepDur * friction).coerceIn(0f, 1f)
        for (i in 0..2) velocity.data[i] += (force.data[i] - velocity.data[i]) * k
    }

    /** The speed of a velocity, in units a second. */
    fun speedOf(v: Vector3): Float = sqrt(v.data[0] * v.data[0] + v.data[1] * v.data[1] + v.data[2] * v.data[2])

    fun applyForceXZ(force: Vector2, stepDur: Float, dt: Float) = applyForce(Vector3(force.data[0], 0f, force.data[1]), stepDur, dt)

    /**
     * Faces the direction; the scene's turn clip for track 0's clip plays (true) when the hook gives
     * one, and the new facing shows once it has played.
     */
    fun turnTo(dir: Int): Boolean {
        val turn = getFlipAnim(trackNames[0], dir != direction || dir != actor.direction)
        if (turn == null || !spine.state.hasAnimation(turn)) {
            direction = dir
            return false
        }
        turnEnd = playAnimation(0, turn, false)
        turnDir = dir
        return true
    }

    /** The last clip of a turn that plays where the actor stands, and the direction it turns to. */
    private var turnEnd: SpineTrackEntry? = null
    private var turnDir = 0

    /** Turns the actor to the direction on its way, with the clips the hooks give for a reversal. */
    private fun face(dir: Int) {
        if (dir != direction || dir != actor.direction) walkOff(dir)
    }

    private fun move(dt: Float) {
        val turn = turnEnd
        if (turn != null) {
            // The turn plays where the actor stands; then it faces the new side and walks on.
            if (!turn.isComplete()) return
            turnEnd = null
            direction = turnDir
            if (isMoving) playAnimation(0, walkClip(moveMode), true)
        }
        val target = route.firstOrNull()
        if (target == null) {
            val gliding = isGliding
            actor.worldX += velocity.data[0] * dt
            actor.worldZ += velocity.data[2] * dt
            if (inertiaMode == InertiaMode.INERTIA) velocity.data.indices.forEach { velocity.data[it] *= (1f - friction * dt).coerceAtLeast(0f) }
            if (gliding && !isGliding) stand()
            return
        }
        val d = target.sub(actorPos)
        val step = getTopSpeed() * speedFactor * dt
        if (abs(d.data[0]) > 0.5f) face(if (d.data[0] < 0) 1 else 2)
        if (turnEnd != null) return
        if (d.length() <= step) {
            actor.worldX = target.data[0]
            actor.worldZ = target.data[1]
            route.removeFirst()
        } else {
            val s = d.normalize(step)
            actor.worldX += s.data[0]
            actor.worldZ += s.data[1]
        }
    }
}
