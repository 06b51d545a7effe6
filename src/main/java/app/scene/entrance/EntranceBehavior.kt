/*
 * Drives a dog actor's scripted entry into the scene and its later idle wandering between a fixed
 * row of path nodes. setupStart resolves startType (-1 means choose) and queues a chain of states
 * and move commands for that entry. The inner Start1/Start1R, Start2 and Start3/Start3R states
 * share scriptDuration and walkTime: each enter() resets both and sums its animation lengths into
 * scriptDuration, and each update measures elapsed time against that sum. setupActor then queues
 * five to nine random hops built by pickNextIdle, followed by a walk off and Finish. A
 * "beware_road" event can clear the queue and step the dog off the road.
 */
package app.scene.entrance

import action.Action
import action.ChangeState
import action.Finish
import action.Idle
import action.Move
import action.Move.MoveKind
import action.MoveToAction
import action.PlayAnimation
import action.SetFlag2
import action.Wait
import actors.SpineActor
import app.village.actor.CowWalkAnimation.TurnAction
import geometry.MathConstants
import geometry.Vector2
import geometry.Vector3
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt
import messaging.Messenger.ActorEvent
import rs.core.p
import script.Script
import util.WeightedRandom

/**
 * Each Start state must run enter() before update(), because update divides by the scriptDuration
 * and reads the position that enter() sets.
 */
class EntranceBehavior(actor: SpineActor, startType: Int) : DogActor(actor) {
    /**
     * A value of -1 is replaced in setupStart by a chosen value from 0 to 5; any other value
     * outside 0..5 makes setupStart throw.
     */
    var startType = startType
        private set
    /**
     * The summed track durations of the animations queued through playEntranceAnimation since the
     * last reset; it is the divisor for every progress value below.
     */
    private var scriptDuration = 0f
    /**
     * Seconds added up by Start2State and Start3/Start3RState updates, scaled by speedFactor
     * before it is compared with scriptDuration.
     */
    private var walkTime = 0f

    /**
     * Set only by start type 4; it switches sequenceIds to the second node list and sends
     * setupActor's exit walk to node 32.
     */
    private var mirrored = false

    /**
     * Builds a new five-entry array on each access; pickNextIdle works with positions in this
     * array, and moving to a higher position means direction 2.
     */
    private val sequenceIds: Array<Int>
        get() {
            if (mirrored) return arrayOf(15, 11, 29, 30, 31)
            return arrayOf(5, 0, 23, 1, 21)
        }

    /**
     * World x,z targets that Start1State and Start1RState step toward each frame.
     */
    private val leftEntrance = Vector2(-407.81247f, 410f)
    private val rightEntrance = Vector2(312.49997f, 410f)

    /**
     * On "beware_road" the dog is kept about 20 units off the road in z: dy is its z offset from
     * the closest road point and dz keeps the same side. Example: dy = 5 gives dz = 20 and a
     * target z of worldZ + 15, while dy = -30 returns at once because it is already farther than
     * 20. An offset of exactly 0 counts as the positive side. Nothing happens while fetching a
     * stick.
     */
    override fun handleFetchEvent(event: ActorEvent) {
        if (isLogEnabled) p("===${view.name}.onEvent(${event.type()})")
        context.getStage().getRoot().invalidate()
        super.handleFetchEvent(event)
        if (event.type() == "beware_road") {
            if (isStickFetching) {
                return
            }
            val road = pathGraph.getRoad(villageWorld.roadId())
            val roadPoint = road.closestPoint(actorPos)
            val dy = actorPos.values()[1] - roadPoint.values()[1]
            val dz = if (dy < 0) -20 else 20
            if (abs(dy) > abs(dz)) return
            setTargetZ(view.worldZ + (dz - dy))
            setMoveTimeLeft(2f)
            val nodeAhead = villageWorld.findNodeAhead(actorPos, direction, 250f)
            // With no node found within 250 units ahead, only the target z and move time are
            // changed and the queue is left as it was.
            if (nodeAhead < 0) return
            // The pending commands are dropped, so the sidestep and the move to the node ahead run
            // next, and changeState ends the current state.
            clearCommands()
            addCommand(SetFlag2(true))
            addCommand(MoveToAction(0, dz))
            addCommand(Move(nodeAhead, MoveKind.MOVE_OFFSET))
            addCommand(Idle())
            changeState(ChangeState())
        }
    }

    /**
     * Must stay paired with unsubscribeEvents on the same key, or events keep arriving after the
     * actor unsubscribes.
     */
    override fun subscribeEvents() {
        super.subscribeEvents()
        moveQueue.subscribe("beware_road", this)
    }

    override fun unsubscribeEvents() {
        super.unsubscribeEvents()
        moveQueue.unsubscribe("beware_road", this)
    }

    /**
     * Lets commandFactory build each entrance and bench state by class.
     */
    init {
        commandFactory.register(Start1State::class) { Start1State() }
        commandFactory.register(Start2State::class) { Start2State() }
        commandFactory.register(Start3State::class) { Start3State() }
        commandFactory.register(Start1RState::class) { Start1RState() }
        commandFactory.register(Start3RState::class) { Start3RState() }
        commandFactory.register(BenchLifeState::class) { BenchLifeState() }
    }

    /**
     * Queues the named animation on track 0 and adds its track duration to scriptDuration; a null
     * entry adds 0, which shortens the timing instead of failing.
     */
    private fun playEntranceAnimation(name: String) {
        val entry = addAnimation(0, name, false, true)
        scriptDuration += entry?.getTrackDuration() ?: 0f
    }

    /**
     * Starts at node 10 facing direction 2 and queues start_run, four run loops, end_run, eight
     * walking loops and turn_walking_start. Each frame it steps toward leftEntrance, and it ends
     * when track 0 is empty or complete.
     */
    inner class Start1State : Action() {

        override fun update(dt: Float) {
            val target: Vector2 = this@EntranceBehavior.leftEntrance
            val dirVec: Vector2 = target.sub(this@EntranceBehavior.actorPos)
            dirVec.normalize(1f)
            // The step is a unit direction times dt and animSpeed; for example, dt 0.016 and
            // animSpeed 100 move 1.6 units this frame.
            val vec: Vector2 = dirVec.mul(dt * this@EntranceBehavior.animSpeed)
            view.worldX = view.worldX + vec.values()[0]
            view.worldZ = view.worldZ + vec.values()[1]
            val track = tracks[0]
            if (track == null || track.isComplete()) this@EntranceBehavior.changeState(ChangeState())
        }

        override val stateName: String
            get() = "start1"

        override fun enter() {
            val start = pathGraph.getNode(10).getPosition()
            view.worldX = start.values()[0]
            view.worldZ = start.values()[1]
            this@EntranceBehavior.direction = 2
            this@EntranceBehavior.resetTracks()
            this@EntranceBehavior.setMoveMode("run")
            this@EntranceBehavior.setCurrentSpeed(this@EntranceBehavior.walkSpeed)
            view.setVisible(true)
            scriptDuration = 0f
            walkTime = 0f
            playEntranceAnimation("entrance_script/start_run")
            for (i in 0 until 4) {
                playEntranceAnimation("entrance_script/run")
            }
            playEntranceAnimation("entrance_script/end_run")
            for (i in 0 until 8) {
                playEntranceAnimation("entrance_script/walking")
            }
            playEntranceAnimation("entrance_script/turn_walking_start")
            // The velocity is the image-space distance to leftEntrance divided by the animation
            // time scaled by speedFactor. Example: 300 units, scriptDuration 6 and speedFactor 1.5
            // give 300 / 4 = 75 per second. Only the x and z parts are written.
            position = toImageSpace2(pathGraph.getNode(10).getPosition())
            val v = toImageSpace2(leftEntrance).sub(position).div(scriptDuration / speedFactor)
            velocity.values()[0] = v.values()[0]
            velocity.values()[2] = v.values()[1]
        }
    }

    /**
     * This mirrors Start1State: it starts 62.5 units left of node 11, faces direction 1, plays
     * five run loops instead of four and heads for rightEntrance.
     */
    inner class Start1RState : Action() {

        override fun update(dt: Float) {
            val target: Vector2 = this@EntranceBehavior.rightEntrance
            val dirVec: Vector2 = target.sub(this@EntranceBehavior.actorPos)
            dirVec.normalize(1f)
            val vec: Vector2 = dirVec.mul(dt * this@EntranceBehavior.animSpeed)
            view.worldX = view.worldX + vec.values()[0]
            view.worldZ = view.worldZ + vec.values()[1]
            val track = tracks[0]
            if (track == null || track.isComplete()) this@EntranceBehavior.changeState(ChangeState())
        }

        override val stateName: String
            get() = "start1R"

        override fun enter() {
            val from = pathGraph.getNode(11).getPosition()
            val start = from.sub(Vector2(62.499996f, 0f))
            view.worldX = start.values()[0]
            view.worldZ = start.values()[1]
            this@EntranceBehavior.direction = 1
            this@EntranceBehavior.resetTracks()
            this@EntranceBehavior.setMoveMode("run")
            this@EntranceBehavior.setCurrentSpeed(this@EntranceBehavior.walkSpeed)
            view.setVisible(true)
            scriptDuration = 0f
            walkTime = 0f
            playEntranceAnimation("entrance_script/start_run")
            for (i in 0 until 5) {
                playEntranceAnimation("entrance_script/run")
            }
            playEntranceAnimation("entrance_script/end_run")
            for (i in 0 until 8) {
                playEntranceAnimation("entrance_script/walking")
            }
            playEntranceAnimation("entrance_script/turn_walking_start")
            position = toImageSpace2(start)
            val v = toImageSpace2(rightEntrance).sub(position).div(scriptDuration / speedFactor)
            velocity.values()[0] = v.values()[0]
            velocity.values()[2] = v.values()[1]
        }
    }

    /**
     * Plays one animation and does not move the actor. It ends once walkTime times speedFactor
     * reaches that animation's duration; for example, a 2 s clip ends after 2 s at speedFactor 1
     * and after 1 s at speedFactor 2.
     */
    inner class Start2State : Action() {
        override fun update(dt: Float) {
            walkTime += dt
            val progress = MathConstants.clamp(walkTime * speedFactor / scriptDuration, 0f, 1f)
            if (progress >= 1) changeState(ChangeState())
        }

        override val stateName: String
            get() = "start2"

        override fun enter() {
            scriptDuration = 0f
            walkTime = 0f
            playEntranceAnimation("entrance_script/turn_walking_passive_movement")
        }
    }

    /**
     * Moves from the image-space position captured in enter() to node 0 and converts each frame
     * back to world x,z. The progress time is the length of the two queued turn animations.
     */
    inner class Start3State : Action() {

        override val stateName: String
            get() = "start3"

        override fun update(dt: Float) {
            walkTime += dt
            val progress = MathConstants.clamp(walkTime * speedFactor / scriptDuration, 0f, 1f)
            val end = this@EntranceBehavior.pathGraph.getNode(0).getPosition()
            val target = this@EntranceBehavior.toImageSpace2(end)
            val pos = position
            val x = pos.values()
            val y = pos.values()
            // X is eased by progress^1.9 and y by progress^2, so at progress 0.5 the x share is
            // about 0.268 and the y share is 0.25, which bends the path slightly.
            var p = Vector2(x[0] + ((target.values()[0] - x[0]) * progress.pow(1.9f)), y[1] + ((target.values()[1] - y[1]) * (progress * progress)))
            val worldPos = this@EntranceBehavior.toWorldPos3(p)
            p = Vector2(worldPos.values()[0], worldPos.values()[2])
            view.worldX = p.values()[0]
            view.worldZ = p.values()[1]
            // On arrival the state advances and the actor is left facing direction 2 with an x
            // velocity of 140 for whatever comes next.
            if (progress >= 1f) {
                this@EntranceBehavior.changeState(ChangeState())
                this@EntranceBehavior.direction = 2
                this@EntranceBehavior.setVelocity(Vector3(140f, 0f, 0f))
            }
        }

        override fun enter() {
            scriptDuration = 0f
            walkTime = 0f
            // Captured once per enter so the interpolation start stays fixed while update runs.
            position = toImageSpace2(Vector2(view.worldX, view.worldZ))
            playEntranceAnimation("entrance_script/turn_walking_end")
            playEntranceAnimation("entrance_script/turn_start_run_profile")
        }
    }

    /**
     * This mirrors Start3State but targets node 23 and ends facing direction 1 with an x velocity
     * of -140.
     */
    inner class Start3RState : Action() {

        override val stateName: String
            get() = "start3R"

        override fun update(dt: Float) {
            walkTime += dt
            val progress = MathConstants.clamp(walkTime * speedFactor / scriptDuration, 0f, 1f)
            val end: Vector2 = this@EntranceBehavior.pathGraph.getNode(23).getPosition()
            val target = this@EntranceBehavior.toImageSpace2(end)
            val pos = position
            val x = pos.values()
            val y = pos.values()
            var p = Vector2(x[0] + ((target.values()[0] - x[0]) * progress.pow(1.9f)), y[1] + ((target.values()[1] - y[1]) * (progress * progress)))
            val worldPos = this@EntranceBehavior.toWorldPos3(p)
            p = Vector2(worldPos.values()[0], worldPos.values()[2])
            view.worldX = p.values()[0]
            view.worldZ = p.values()[1]
            if (progress >= 1) {
                this@EntranceBehavior.changeState(ChangeState())
                this@EntranceBehavior.direction = 1
                this@EntranceBehavior.setVelocity(Vector3(-140f, 0f, 0f))
            }
        }

        override fun enter() {
            scriptDuration = 0f
            walkTime = 0f
            position = toImageSpace2(Vector2(view.worldX, view.worldZ))
            playEntranceAnimation("entrance_script/turn_walking_end")
            playEntranceAnimation("entrance_script/turn_start_run_profile")
        }
    }

    /**
     * Picks the next sequence position by rejection sampling. When facing 2 with room to the right
     * it keeps only higher positions, and when facing 1 with room to the left only lower ones. At
     * an end it accepts any other position, so the dog turns around. Example: current 1 facing 2
     * draws from 2..4, while current 4 facing 2 draws from 0..3 and turns. Each loop ends because
     * at least one position qualifies.
     */
    private fun pickNextIdle(current: Int, dir: Int, random: Random): Pair<Int, Int> {
        var next = current
        if (dir == 2 && current < sequenceIds.size - 1) {
            do {
                next = random.nextInt(sequenceIds.size)
            } while (next <= current)
        } else if (dir == 1 && current > 0) {
            do {
                next = random.nextInt(sequenceIds.size)
            } while (next >= current)
        } else {
            do {
                next = random.nextInt(sequenceIds.size)
            } while (next == current)
        }
        val newDir = if (next > current) 2 else 1
        // A turn waits for the tail and head commands before the TurnAction, so the idle routine
        // starts already facing the new way.
        val turn = newDir != dir
        if (turn) {
            addCommand(WaitTailCommand())
            addCommand(WaitHeadCommand())
            addCommand(TurnAction(newDir))
        }
        // The weights sum to 9.75, so behaviour 0 (no routine, straight to the move) is picked
        // about 20.5% of the time, and behaviours 4 and 5 about 5.1% each.
        val randomBehaviour = WeightedRandom(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1.5f, 2),
            Pair(0.75f, 3),
            Pair(0.5f, 4),
            Pair(0.5f, 5),
            Pair(1.0f, 6),
            Pair(1.0f, 7),
            Pair(1.5f, 8), )
        val behavior = randomBehaviour.pick()
        // The bounds are inclusive; each Wait draws its own value, so two waits in one routine
        // usually differ.
        val range = IntRange(10000, 30000)
        when (behavior) {
            0 -> {}
            1 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimation("idle/seat_start"))
                addCommand(Wait(Random.nextInt(range)))
                addCommand(ScratchCommand())
                addCommand(Wait(Random.nextInt(range)))
            }
            2 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimation("idle/seat_start"))
                addCommand(Wait(Random.nextInt(range)))
                addCommand(PlayAnimation("idle/lie_down"))
                addCommand(Wait(Random.nextInt(range)))
            }
            3 -> {
                addCommand(WaitHeadCommand())
                when (random.nextInt(3)) {
                    0 -> addCommand(PlayAnimation("idle/digs_active", true))
                    1 -> addCommand(PlayAnimation("idle/digs", true))
                    2 -> {
                        addCommand(PlayAnimation("idle/digs_active", true))
                        addCommand(PlayAnimation("idle/digs", true))
                    }
                }
            }
            4 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimation("idle/seat_start"))
                addCommand(Wait(Random.nextInt(range)))
                addCommand(this.HowlCommand(0))
                addCommand(Wait(Random.nextInt(range)))
            }
            5 -> {
                addCommand(WaitHeadCommand())
                addCommand(BarksCommand())
            }
            6 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimation("idle/sniffing", true))
            }
            7 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimation("idle/shakes_off", true))
            }
            8 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimation("idle/seat_start"))
                addCommand(Wait(Random.nextInt(range)))
            }
        }
        // Every call ends with a move to the chosen node and returns the new position and facing
        // for the next call.
        addCommand(Move(sequenceIds[next], MoveKind.MOVE))
        return Pair(next, newDir)
    }

    /**
     * Fails with IllegalStateException unless the view scale is within 1e-6 of the expected
     * constant.
     */
    override fun setupStart() {
        check(abs(view.scale - 0.09374999f) < 1e-6f)
        // Any of the three named moveQueue entries being active forces the bench entry (5);
        // otherwise types 0 to 4 are equally likely.
        if (startType == -1) {
            startType = if (this.moveQueue.isActive("music_play")
                || this.moveQueue.isActive("grandpa_bench")
                || this.moveQueue.isActive("grandma_bench")
            ) 5 else random.nextInt(5)
        }
         when (startType) {
             0 -> {
                 addCommand(Start1State())
                 addCommand(Start2State())
                 addCommand(Start3State())
             }
             1 -> {
                 addCommand(Start1RState())
                 addCommand(Start2State())
                 addCommand(Start3RState())
                 // Unlike type 0, the right-hand entry adds a move to node 5 and a turn back to
                 // direction 2 after the scripted states.
                 addCommand(Move(5, MoveKind.MOVE))
                 addCommand(TurnAction(2))
             }
            // Type 2 places the dog half a view width inside the left edge at node 24's z. It
            // clamps the resulting worldX to no less than node 0's x and runs to node 5.
            2 -> {
                val endPos = this@EntranceBehavior.pathGraph.getNode(0).getPosition()
                view.worldZ = this@EntranceBehavior.pathGraph.getNode(24).getPosition().values()[1]
                view.screenX = (this@EntranceBehavior.villageWorld.getLeftEdge() + view.screenWidth / 2f)
                view.worldX = Math.max(view.worldX, endPos.values()[0])
                this.direction = 1
                this@EntranceBehavior.resetTracks()
                this@EntranceBehavior.setMoveMode("run")
                this@EntranceBehavior.setCurrentSpeed(this@EntranceBehavior.walkSpeed)
                addCommand(Move(5, MoveKind.MOVE))
                addCommand(TurnAction(2))
            }
            // Type 3 starts inside the right edge, with x at most node 1's x, and runs to the last
            // sequence node and back to the first, turning at each end.
            3 -> {
                val start: Vector2 = this@EntranceBehavior.pathGraph.getNode(1).getPosition()
                view.worldZ = this@EntranceBehavior.pathGraph.getNode(24).getPosition().values()[1]
                view.screenX = (this@EntranceBehavior.villageWorld.getRightEdge() - view.screenWidth / 2f)
                view.worldX = Math.min(view.worldX, start.values()[0])
                this.direction = 2
                this@EntranceBehavior.resetTracks()
                this@EntranceBehavior.setMoveMode("run")
                this@EntranceBehavior.setCurrentSpeed(this@EntranceBehavior.walkSpeed)
                addCommand(Move(sequenceIds.last(), MoveKind.MOVE))
                addCommand(TurnAction(1))
                addCommand(Move(sequenceIds.first(), MoveKind.MOVE))
                addCommand(TurnAction(2))
            }
            4 -> {
                // This must be set before the sequenceIds reads below, so they use the mirrored
                // list.
                mirrored = true
                val endPosition = this.pathGraph.getNode(sequenceIds[1]).getPosition()
                view.worldZ = this.pathGraph.getNode(sequenceIds[4]).getPosition().values()[1]
                view.screenX = (this.villageWorld.getLeftEdge() + view.screenWidth / 2f)
                view.worldX = Math.max(view.worldX, endPosition.values()[0])
                this.direction = 1
                this.resetTracks()
                this.setMoveMode("run")
                this.setCurrentSpeed(this.walkSpeed)
                addCommand(Move(sequenceIds[0], MoveKind.MOVE))
                addCommand(TurnAction(2))
            }
            // Type 5 runs in to node 34 with the head locked, idles and then hands over to
            // BenchLifeState.
            5 -> {
                addCommand(AllowHeadCommand(false))
                addCommand(RunFromOffscreenCommand(34))
                addFinalMoveToNode(34, -200f, 0f)
                addCommand(Idle())
                addCommand(BenchLifeState())
            }
            else -> throw IllegalArgumentException("Unknown start type $startType")
        }
        // Runs after the commands are queued, so the base setup sees the full entrance queue.
        super.setupStart()
    }

    /**
     * Runs the bench script. Only a finish that was not cancelled queues the follow-up commands
     * and advances the state; a cancelled finish leaves the queue and state as they were.
     */
    inner class BenchLifeState : Action() {
        override val stateName: String
            get() = "benchLife"

        override fun enter() {
            val script = BenchSittingBehavior(actor)
            script.hideOnFinish = false
            script.setOnFinish { finished: Script ->
                if (!finished.isCancelled) {
                    addCommand(ActionCommand(13))
                    addCommand(RunFromOffscreenCommand(21))
                    changeState(ChangeState())
                }
            }
            runScript(script)
        }
    }

    /**
     * Returns early while fetching a stick; the wander starts at sequence position 1 facing
     * direction 2, after an Idle if the dog arrived running.
     */
    override fun setupActor() {
        if (isStickFetching) return
        var dir = 2
        var index = 1

        if (this.moveMode == "run") {
            addCommand(Idle())
        }

        // nextInt(5, 10) excludes 10, so five to nine hops are queued.
        for (i in 0 until random.nextInt(5, 10)) {
            val indexPair = this.pickNextIdle(index, dir, random)
            index = indexPair.first
            dir = indexPair.second
        }

        if (mirrored) {
            if (dir == 1) {
                this.addCommand(TurnAction(2))
            }
            addCommand(SetFlag2(true))
            this.addCommand(Move(32, MoveKind.MOVE))
        } else {
            addCommand(SetFlag2(true))
            if (dir == 2) {
                // Position 4 is the right end, so the extra move is only needed when the last hop
                // stopped short of it.
                if (index < 4) this.addCommand(Move(sequenceIds[4], MoveKind.MOVE))
                this.addCommand(Move(22, MoveKind.MOVE))
            } else {
                // Likewise, the left end is reached first unless the last hop already stopped at
                // position 0.
                if (index > 0) this.addCommand(Move(sequenceIds[0], MoveKind.MOVE))
                this.addCommand(Move(24, MoveKind.MOVE))
            }
        }
        // Finish follows the exit move, so nothing queued after setupActor runs before the
        // behaviour ends.
        addCommand(Finish())
    }
}
