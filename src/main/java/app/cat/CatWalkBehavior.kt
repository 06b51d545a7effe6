/*
 * Drives a walking cat actor across four path levels (start, tree, bench, backyard), each a list
 * of graph nodes in LEVEL_NODES. On each updateBehavior call it either starts a queued WalkState,
 * such as BackyardWalkState, or queues a random idle routine followed by a step to the next level,
 * the previous level, or a random node on the current one. setLevel is called at the moment the
 * transition commands are queued, so level and levelNodes describe where the cat is heading, not
 * where it stands. onStart places the cat at the level's entrance or, when entering from the bench
 * side, through leaveBench. Messenger events for roads and tree shaking interrupt the command
 * queue.
 */
package app.cat

import actions.ChangeState
import actions.ClearActions
import actions.Idle
import action.Move
import actions.PlayAnim
import actions.SetRunMode
import actions.Spawn
import actions.Stand
import actions.Wait
import actions.WalkToNode
import app.village.actor.MilkState
import app.village.actor.SpineActorScript
import app.village.actor.VillageLandscape
import geometry.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import logging.Log
import messaging.Messenger
import orientation.Directions
import rs.core.p
import script.Script
import selection.ArrayPicks
import selection.WeightedRandom
import spine.SpineActor

/**
 * startType chooses the side: 0 enters from the right edge facing direction 2, and any other value
 * enters from the left facing direction 1. placeAtEntrance throws for values other than 0 and 1
 * unless the level is LEVEL_BENCH.
 */
class CatWalkBehavior(actor: SpineActor, private val startType: Int) : CatBehaviorBase(actor), Messenger.Listener {
    /**
     * Starts at -1, the NO_LEVEL value, so that the equal-level check does not skip the first
     * setLevel call in init.
     */
    private var level: Int = -1
    /**
     * Node ids of the current level, in order. first() and last() are the two ends, used for
     * entering and for target 1.
     */
    private var levelNodes = listOf<Int>()
    private var entranceLocation: Int = DEFAULT_ENTRANCE
    /**
     * Set from outside and cleared in updateBehavior once it is started or found not ready.
     * placeAtEntrance, leaveBench and turnTowardLevel also read it for offsets and custom
     * transitions.
     */
    private var queuedState: WalkState? = null
    /**
     * True from a tree_shake event until a disappear event from the village cat actor. While it is
     * set, idle choices 8 and 9 are skipped.
     */
    private var treeShaking: Boolean = false

    init {
        setLevel(LEVEL_START)
    }

    override fun updateBehavior() {
        val qs = queuedState
        if (qs != null) {
            // A queued state gets one chance: if it is not ready on this call, it is dropped below
            // rather than kept for later.
            if (qs.isReady()) {
                // The state may only run on the level it was built for. BackyardWalkState requires
                // LEVEL_BENCH.
                check(qs.requiredLevel == level)
                // Inside the block, the target is handled before queuedState is cleared, because
                // turnTowardLevel still reads queuedState to get the state's own transition. Any
                // target other than 1 or 3, such as 2 from the default targets, adds nothing.
                addScript(qs.createState()) {
                    val target = ArrayPicks.randomElement(qs.targets)
                    when (target) {
                        1 -> {
                            if (qs.turnInPlace) addCommand(qs.createTurnAction(1))
                            addMoveDirect(levelNodes.first())
                        }

                        3 -> {
                            if (level == LEVEL_BENCH) {
                                // A positive worldX selects facing 2, and zero or negative selects
                                // facing 1. For BackyardWalkState, only facing 2 gets its custom
                                // transition.
                                turnTowardLevel(if (glActor.worldX > 0) 2 else 1)
                            }
                        }
                    }
                    queuedState = null
                }
                // Skips the idle routine and the level step for this update.
                return
            }
            // Not ready, so the state is discarded and normal wandering continues.
            queuedState = null
        }

        // The idle commands are added before the step commands chosen below.
        playIdleAnimation()

        // Each of the three moves has weight 1. On LEVEL_START a back step and on LEVEL_BACKYARD a
        // forward step both become a random wander, so on those levels wandering comes up two
        // thirds of the time.
        when (WeightedRandom(arrayOf(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2))).pick()) {
            0 -> stepForwardLevel()
            1 -> stepBackLevel()
            2 -> wanderToRandomNode()
        }
    }

    override fun onStart() {
        // Same mapping as in placeAtEntrance: start type 0 faces 2, and anything else faces 1.
        direction = if (startType == 0) 2 else 1

        // Drops earlier commands before placement queues new ones.
        clearQueue()

        enterLevel()
    }

    private fun enterLevel() {
        when (entranceLocation) {
            DEFAULT_ENTRANCE -> placeAtEntrance()
            // ENTRANCE_BENCH here means arriving back from the bench side. leaveBench needs the
            // backyard level and drops it to the bench level.
            ENTRANCE_BENCH -> {
                check(this.level == LEVEL_BACKYARD)
                leaveBench()
            }

            else -> error("Unexpected entranceLocation")
        }
    }

    override fun registerListeners() {
        // These three event types reach onEvent. unregisterListeners removes all of them at once.
        moveQueue.register("beware_road", this)
        moveQueue.register("tree_shake", this)
        moveQueue.register("disappear", this)
    }

    override fun unregisterListeners() {
        moveQueue.unregister(this)
    }

    /**
     * Accepts null to cancel. The state is only examined on the next updateBehavior call, and its
     * requiredLevel must then equal the current level or the check there throws.
     */
    fun setQueuedState(qs: WalkState?) {
        queuedState = qs
    }

    /**
     * Read by enterLevel at start and by leaveBench when asking the queued state for a walk
     * action. The expected values are DEFAULT_ENTRANCE or ENTRANCE_BENCH.
     */
    fun setEntranceLocation(location: Int) {
        entranceLocation = location
    }

    // Also switches to the route nodes of that level.
    fun setLevel(level: Int) {
        if (this.level == level) return
        // level is assigned before the lookup, so a value outside 0..3 changes level and then
        // throws on the array index.
        this.level = level
        levelNodes = LEVEL_NODES[level]
    }

    fun getLevel(): Int {
        return level
    }

    private fun placeAtEntrance() {
        // Positions come from the level's subgraph of the main track. The actor first snaps to the
        // level's first node, for example node 5 on LEVEL_START.
        val levelGraph = villageWorld.mainTrack.subgraph(levelNodes)
        glActor.worldX = levelGraph.node(levelNodes[0]).position().xy[0]
        glActor.worldZ = levelGraph.node(levelNodes[0]).position().xy[1]

        if (level == LEVEL_BENCH) {
            var direction = if (startType == 0) 2 else 1
            // Start type 0 targets node 3, the last bench node; otherwise it targets node 36, the
            // first.
            var nodeIndex = if (startType == 0) levelNodes.last() else levelNodes.first()
            var flipX = false
            var offset: Vector2? = null
            val qs = queuedState
            // A queued state overrides the node, the mirroring and the offset, and switches
            // inertia off.
            if (qs != null) {
                inertiaMode = SpineActorScript.InertiaMode.NO_INERTIA
                nodeIndex = qs.node
                flipX = qs.reversed
                // The X offset comes from offsetsX and the Z offset from offsetZ.
                // toIndex(direction) must yield 1 or 2 to index the two-element array.
                offset = Vector2(qs.offsetsX[Directions.toIndex(direction) - 1], qs.offsetZ)
            }
            placeOnNode(direction, nodeIndex, offset, flipX)
            return
        }

        when (startType) {
            0 -> {
                // Projects onto the level path and resets screenX to the right edge nine times.
                // Each pass projects from the position the previous pass left.
                for (i in 0 until 9) {
                    val edgePos = levelGraph.closestPoint(Vector2(glActor.worldX, glActor.worldZ))
                    glActor.worldZ = edgePos.xy[1]
                    glActor.screenX = villageWorld.rightEdge
                }
                // Moves the actor half its width back inside the screen, then walks it in to the
                // level's last node, for example node 1 on LEVEL_START.
                glActor.screenX = glActor.screenX - glActor.screenWidth / 2
                direction = 2
                clearQueue()

                addCommand(WalkToNode(levelNodes.last(), true))
            }

            1 -> {
                for (i in 0 until 9) {
                    val edgePos = levelGraph.closestPoint(Vector2(glActor.worldX, glActor.worldZ))
                    glActor.worldZ = edgePos.xy[1]
                    glActor.screenX = villageWorld.leftEdge
                }
                // Mirror of the case above: half a width right of the left edge, then a walk to
                // the level's first node.
                glActor.screenX = glActor.screenX + glActor.screenWidth / 2
                direction = 1
                clearQueue()

                addCommand(WalkToNode(levelNodes.first(), true))
            }

            else -> {
                throw IllegalArgumentException("Unknown start type " + startType)
            }
        }
    }

    /**
     * Queues at most one idle routine, ahead of the level step that updateBehavior picks next.
     */
    private fun playIdleAnimation() {
        // Weights total 12. Value 0 has no case below, so 2/12 of picks add no idle animation.
        // Values 8 and 9 (4/12) only act on LEVEL_TREE when no tree shake is active.
        val animation: Int = WeightedRandom(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(2f, 8),
                Pair(2f, 9)
            )
        ).pick()
        when (animation) {
            1 -> {
                addCommand(Idle())
                playAnimation("idle/jumping_butterfly", true)
                addCommand(SetRunMode())
            }

            2 -> {
                // lies down
                addCommand(Idle())
                playAnimation("idle/lies_down", true)
                // A random value from 4000 to 9999, divided by speedFactor. For example, 7000 at
                // speedFactor 2 gives a Wait of 3500.
                val duration = ((random.nextInt(6000) + 4000) / speedFactor).toInt()
                addCommand(Wait(duration))
                playAnimation("idle/rises", true)
                addCommand(SetRunMode())
            }

            4 -> {
                addCommand(Idle())
                playAnimation("idle/shakes_off", true)
            }

            5 -> {
                // stretching
                addCommand(Idle())
                playAnimation("idle/stretching", true)
                addCommand(SetRunMode())
            }

            6 -> {
                addCommand(Idle())
                playAnimation("idle/turn_back_and_back", true)
            }

            7 -> {
                addCommand(Idle())
                playAnimation("idle/yawns_in_profile", true)
                addCommand(SetRunMode())
            }

            8 -> {
                // Runs only on LEVEL_TREE outside a shake. The cat moves to node 8 shifted by -10
                // in X, turns to 1 and plays the tree transition.
                if (treeShaking || level != LEVEL_TREE) return
                addFinalMoveToNode(8, -10f, 0f)
                addCommand(TurnAction(1))
                addCommand(PlayAnim("walk/transition/0_to_0_tree", "motion", 8))
                addCommand(CatTurnAction(0))
                // nextInt(5, 7) returns 5 or 6 and the range is inclusive, so 6 or 7
                // CatTurnAction(1) commands are queued. A tree_shake event removes these.
                for (i in 0..random.nextInt(5, 7)) {
                    addCommand(CatTurnAction(1))
                }
                addCommand(CatTurnAction(2))
                return
            }

            9 -> {
                // Same guard as choice 8, but the spot is node 8 shifted by -132 in X.
                if (treeShaking || level != LEVEL_TREE) return
                addFinalMoveToNode(8, -132f, 0f)
                addCommand(TurnAction(2))
                addCommand(CatTurnAction(6))
                addCommand(TurnAction(2))
                return
            }

            else -> {}
        }
    }

    /**
     * Queues the transition to the next level and advances level right away. On LEVEL_BACKYARD,
     * the highest index, it wanders instead.
     */
    private fun stepForwardLevel() {

        when (level) {
            LEVEL_START -> {
                addFinalMoveToNode(5, 40f, 0f)
                addCommand(TurnAction(1))
                // In every transition, the last PlayAnim argument is a node of the level being
                // entered: 8 is in the tree list, 34 in the bench list and 11 in the backyard
                // list.
                addCommand(
                    PlayAnim(
                        "walk/transition/0_to_0_tree",
                        "motion",
                        8
                    )
                )
                setLevel(level + 1)
                return
            }

            LEVEL_TREE -> {
                addCommand(TurnAction(2))
                addCommand(
                    PlayAnim(
                        "walk/transition/0_tree_to_0_bench",
                        "motion",
                        34
                    )
                )
                setLevel(level + 1)
                return
            }

            LEVEL_BENCH -> {
                // Coin flip between the two bench exits: node 9 then turn 1, or node 3 then turn
                // 2. Both end at backyard node 11.
                if (random.nextBoolean()) {
                    addCommand(Move(9, Move.MoveKind.MOVE))
                    addCommand(TurnAction(1))
                } else {
                    addCommand(Move(3, Move.MoveKind.MOVE))
                    addCommand(TurnAction(2))
                }

                addCommand(
                    PlayAnim(
                        "walk/transition/0_bench_to_0_backyard",
                        "motion", 11, true
                    )
                )
                setLevel(level + 1)
                return
            }

            LEVEL_BACKYARD -> {
                wanderToRandomNode()
                return
            }

            else -> error("Unexpected level=" + level)
        }
    }

    /**
     * Reverse of stepForwardLevel: it queues the way down and lowers level at once. LEVEL_START
     * has nothing below it, so it wanders.
     */
    private fun stepBackLevel() {
        when (level) {
            LEVEL_START -> {
                wanderToRandomNode()
                return
            }

            LEVEL_TREE -> {
                addCommand(TurnAction(2))
                addCommand(PlayAnim("walk/transition/0_tree_to_0", "motion", 23))
                setLevel(level - 1)
                return
            }

            LEVEL_BENCH -> {
                // A looping move to node 9 offset by 90 in X, followed by the bench-to-tree
                // transition that ends at tree node 8.
                val move = Move(9, 90f, 0f)
                move.setLoop(true)
                addCommand(move)
                addCommand(TurnAction(1))
                addCommand(
                    PlayAnim(
                        "walk/transition/0_bench_to_0_tree",
                        "motion", 8
                    )
                )
                setLevel(level - 1)
                return
            }

            LEVEL_BACKYARD -> {
                // Coin flip between backyard node 15 with turn 1 and node 11 with turn 2. Both
                // lead to bench node 9.
                if (random.nextBoolean()) {
                    addCommand(Move(15, Move.MoveKind.MOVE))
                    addCommand(TurnAction(1))
                } else {
                    addCommand(Move(11, Move.MoveKind.MOVE))
                    addCommand(TurnAction(2))
                }
                addCommand(
                    PlayAnim(
                        "walk/transition/0_backyard_to_0_bench",
                        "motion", 9, true
                    )
                )
                setLevel(level - 1)
                return
            }

            else -> error("Unexpected level=" + level)
        }
    }

    /**
     * Called from updateBehavior on the bench level for target 3. The queued state may supply its
     * own transition. Otherwise the cat goes to bench node 9 (facing 1) or node 2 (facing 2),
     * plays the transition to backyard node 15 or 11, and then moves JUMP_DISTANCE from that node
     * against the facing sign.
     */
    private fun turnTowardLevel(facing: Int) {
        val qs = queuedState
        if (qs != null) {
            val transition = qs.createTransitionAction(ENTRANCE_BENCH, facing)
            if (transition != null) {
                // Returning here keeps the default path below from being added as well.
                transition()
                return
            }
        }

        val turnAndWalkAway: () -> Unit = {
            val node = if (facing == 1) 15 else 11
            addMoveDirect(if (facing == 1) 9 else 2)
            addCommand(SetRunMode())
            addCommand(
                PlayAnim(
                    "walk/transition/0_bench_to_0_backyard",
                    "motion", node, true
                )
            )
            addMoveToNode(node, -JUMP_DISTANCE * Directions.sign(facing), 0f)
        }
        turnAndWalkAway()
    }

    /**
     * Used when the cat enters from the bench side. It warps to backyard node 15 for direction 1,
     * or node 11 otherwise, offset by JUMP_DISTANCE against the direction's sign. Then either the
     * queued state or the default transition to bench node 9 follows.
     */
    private fun leaveBench() {
        val leftSide = direction == 1
        warpToNode(if (leftSide) 15 else 11, -JUMP_DISTANCE * Directions.sign(direction))
        val qs = queuedState
        // BackyardWalkState supplies a walk action only for ENTRANCE_BENCH with direction 2. Every
        // other case falls back to the default transition below.
        val walkAction = qs?.createWalkAction(entranceLocation)
        if (walkAction != null) {
            walkAction()
        } else {
            addCommand(
                PlayAnim(
                    "walk/transition/0_backyard_to_0_bench",
                    "motion", 9, true
                )
            )
        }
        // Reads queuedState again, whether or not the walk action came from it.
        val walkState = queuedState
        if (walkState != null) {
            val dirIndex = Directions.toIndex(direction)
            inertiaMode = SpineActorScript.InertiaMode.NO_INERTIA
            val turnDx = if (walkState.reversed) -TURN_OFFSET * Directions.sign(dirIndex) else 0f
            // offsetsX is indexed by dirIndex - 1: with BackyardWalkState, index 1 gives 2 and
            // index 2 gives 88. Because that state is reversed, TURN_OFFSET (40) times the sign is
            // subtracted on top.
            val dx = walkState.offsetsX[dirIndex - 1] + turnDx
            addMoveToNode(walkState.node, dx, walkState.offsetZ)

            if (walkState.reversed) {
                addCommand(Idle())
            }
        }
        // Leaving the bench always ends on the bench level (3 to 2).
        setLevel(level - 1)
    }

    private fun wanderToRandomNode() {
        // Tries up to 1000 random nodes of the current level, where a result of 0 from
        // tryMoveToNode counts as no route. After the 1000th failure, an error is logged and the
        // method returns.
        var attemptsLeft = 1000

        while (tryMoveToNode(levelNodes.random())
            == 0
        ) {
            attemptsLeft -= 1
            if (attemptsLeft == 0) {
                Log.error(IllegalStateException("Cat is not able to find route to random node, skipped"))
                return
            }
        }
    }

    /**
     * Moves the actor to a screen edge first, then queues a Spawn at the node position plus the
     * offset, mirrored by flipX.
     */
    private fun placeOnNode(direction: Int, nodeIndex: Int, offset: Vector2?, flipX: Boolean) {
        val nodePos = pathGraph.node(nodeIndex).position()
        val nodeOffsetX = offset?.xy?.get(0) ?: 0f
        val nodeOffsetZ = offset?.xy?.get(1) ?: 0f
        val posX = nodePos.xy[0] + nodeOffsetX
        val posZ = nodePos.xy[1] + nodeOffsetZ
        val sideNodePos = pathGraph.node(34).position()
        val sideNodeZ = sideNodePos.xy[1]

        this.direction = direction
        clearQueue()
        // Direction 2 uses the right side: Z comes from node 34, and X is limited to at most
        // WALK_DISTANCE (100) past the node.
        if (direction == 2) {
            glActor.worldZ = sideNodeZ
            glActor.screenX = villageWorld.rightEdge - glActor.screenWidth / 2
            glActor.worldX = min(glActor.worldX, posX + WALK_DISTANCE)
            // Beyond 800 from 0, the cat stands and walks to (800 - 200) = 600 on the side
            // opposite sign(direction), given as offsets from the node.
            if (abs(glActor.worldX) > SCREEN_EDGE) {
                val x = (SCREEN_EDGE - EDGE_MARGIN) * -Directions.sign(direction)
                addCommand(Stand())
                addMoveToNode(nodeIndex, x - posX, glActor.worldZ - posZ)
            }
        } else {
            // On the left side, Z depends on how far the left edge lies past screenHalfWidth. With
            // screenHalfWidth 500: a left edge of 750 stands and moves to node 25 offset (400,
            // 150) with Z plus 400; 650 moves with offset (150, 20) and Z plus 250; 550 takes node
            // 25's Z; and 450 takes the target node's Z.
            val posAtLeftEnd = pathGraph.node(25).position()
            val leftEndZ = posAtLeftEnd.xy[1]
            val leftEdge = villageWorld.leftEdge + glActor.screenWidth / 2
            if (leftEdge > screenHalfWidth + 200) {
                addCommand(Stand())
                addMoveToNode(25, 400f, 150f)
                glActor.worldZ = leftEndZ + 400f
            } else if (leftEdge > screenHalfWidth + 100) {
                addMoveToNode(25, 150f, 20f)
                glActor.worldZ = leftEndZ + 250f
            }
            else if (leftEdge > screenHalfWidth)
                glActor.worldZ = leftEndZ
            else glActor.worldZ = nodePos.xy[1]

            glActor.screenX = leftEdge
            // X is kept at least WALK_DISTANCE below the node. If that is still greater than node
            // 25's X, a Spawn at node 25's X is queued first.
            glActor.worldX = max(glActor.worldX, posX - WALK_DISTANCE)
            if (glActor.worldX > posAtLeftEnd.xy[0]) {
                addCommand(ClearActions())
                addCommand(Spawn(Vector2(posAtLeftEnd.xy[0], posZ), false, true))
            }
        }
        // The final Spawn puts the cat at the node plus the offset. For example, node 3 with no
        // offset spawns exactly at node 3.
        addCommand(ClearActions())
        addCommand(Spawn(Vector2(posX, posZ), flipX, false))
    }

    /**
     * Flipped walking below Z 20 uses walk/0. Every other case defers to the base class.
     */
    override fun animationFor(z: Float, flipX: Boolean): String? {
        return if (moveMode == "walk" && flipX) {
            if (z < 20f) "walk/0" else super.animationFor(z, flipX)
        } else super.animationFor(z, flipX)
    }

    /**
     * The cast throws for any event that is not an ActorEvent.
     */
    override fun onEvent(e: Any) { val event = e as Messenger.ActorEvent
        if (isLogEnabled) p("===" + glActor.name + ".onEvent(" + event.type + ")")
        when (event.type) {
            "disappear" -> {
                // A disappear event without an actor throws.
                val sender = event.actor ?: error("Required value was null.")
                if (sender.glActor == villageWorld.catActor) {
                    treeShaking = false
                }
            }

            "tree_shake" -> {
                treeShaking = true
                // Removes the repeated CatTurnAction(1) commands from idle choice 8. The state is
                // changed only when some were removed.
                if (removeCmdIf { it is CatTurnAction && it.value == 1 }) {
                    changeState(ChangeState())
                }
            }

            "beware_road" -> {
                val road = pathGraph.subgraph(villageWorld.roadNodeId)
                val roadPos = road.closestPoint(actorPos)
                // Signed Z distance from the nearest road point. dz takes its sign, with 0
                // counting as positive.
                val roadDz = actorPos.xy[1] - roadPos.xy[1]
                val dz = if (roadDz < 0) -20f else 20f
                // Farther than 20 from the road, nothing happens. For example, roadDz 5 gives dz
                // 20 and an escape Z 15 higher, ending 20 from the road; roadDz -8 gives dz -20
                // and an escape Z 12 lower.
                if (abs(roadDz) > abs(dz)) return
                setEscapeZ(glActor.worldZ + (dz - roadDz))
                setEscapeSpeed(2f)
                val index = villageWorld.findNodeIndex(actorPos, direction, 250f)
                // With no node within 250 along the current direction, the escape Z and speed stay
                // set but the queue is left unchanged.
                if (index < 0) return
                stopMoving()
                addCommand(SetRunMode(true))
                addMoveToNode(index, 0f, dz)
                addCommand(Idle())
                changeState(ChangeState())
            }
        }
    }

    /**
     * Uses node 2, a bench node. It is ready only when the village milk state has milk and is not
     * busy, and when started it runs DrinkMilkScript.
     */
    inner class BackyardWalkState : WalkState(2) {
        override fun canStart(): Boolean {
            return milkState.hasMilk() && !milkState.isBusy()
        }

        override fun createTransitionAction(location: Int, facing: Int): (() -> Unit)? {
            // Only the bench entrance with facing 2 gets the in-place turn. Facing 1 returns null,
            // so turnTowardLevel uses its default.
            if (location == ENTRANCE_BENCH && facing == 2) {
                return {
                    val anim = TurnAction(facing)
                    anim.setAnimName("turn_in_place")
                    addCommand(anim)
                    addCommand(
                        PlayAnim(
                            "walk/transition/0_bench_to_0_backyard",
                            "motion", 11, true
                        )
                    )
                    addMoveToNode(11, -JUMP_DISTANCE * Directions.sign(facing), 0f)
                }
            }
            return null
        }

        override fun createWalkAction(location: Int): (() -> Unit)? {
            // Uses the outer direction field, not a parameter, so only direction 2 gets this walk.
            if (location == ENTRANCE_BENCH && direction == 2) {
                return {
                    addMoveDirect(11, WALK_DISTANCE)
                    addCommand(
                        PlayAnim(
                            "walk/transition/0_backyard_to_0_bench",
                            "motion", 9, true
                        )
                    )
                }
            }
            return null
        }

        override fun createStateCondition(): Script {
            return DrinkMilkScript(this@CatWalkBehavior.actor)
        }

        /**
         * Runs after WalkState's property initializers, so these values replace the defaults.
         */
        init {
            offsetsX = arrayOf(2f, 88f)
            offsetZ = MilkState.position().xy[1]
            requiredLevel = LEVEL_BENCH
            // Target 1 walks to the first level node. Target 3 turns toward a side only on the
            // bench level.
            targets = arrayOf(1, 3)
            reversed = true
            turnInPlace = true
        }

        /**
         * Has no backing field, so the milk state is fetched from villageWorld on each read. This
         * also makes it usable from canStart even though it is declared after init.
         */
        private val milkState: MilkState
            get() = villageWorld.getMilkState()
    }

    /**
     * updateBehavior checks isReady, requires requiredLevel to match, runs createState and then
     * handles a random entry of targets. The placement methods read node, offsetsX, offsetZ and
     * reversed.
     */
    abstract inner class WalkState(val node: Int) {
        /**
         * Two X offsets, one per direction, indexed by Directions.toIndex(direction) - 1.
         */
        var offsetsX: Array<Float> = arrayOf(0f, 0f)
        var offsetZ: Float = 0f
        /**
         * A subclass must set this to a real level, because updateBehavior checks it against the
         * current level.
         */
        var requiredLevel: Int = NO_LEVEL
        /**
         * Defaults to targets 1 and 2, but only 1 and 3 have handling in updateBehavior.
         */
        var targets: Array<Int> = arrayOf(1, 2)
            protected set
        var turnInPlace: Boolean = false
            protected set
        var reversed: Boolean = false

        protected abstract fun canStart(): Boolean

        /**
         * The animation name is turn_in_place or turn, according to turnInPlace.
         */
        fun createTurnAction(facing: Int): TurnAction {
            val anim = TurnAction(facing)
            anim.setAnimName(if (turnInPlace) "turn_in_place" else "turn")
            return anim
        }

        protected abstract fun createStateCondition(): Script

        abstract fun createWalkAction(location: Int): (() -> Unit)?

        abstract fun createTransitionAction(location: Int, facing: Int): (() -> Unit)?

        fun isReady(): Boolean {
            return canStart()
        }

        open fun createState(): Script {
            return createStateCondition()
        }
    }

    /**
     * Scaled landscape height. placeOnNode compares the left edge with it.
     */
    private val screenHalfWidth: Float
        get() = VillageLandscape.SCALE.value * landscape.height

    companion object {
        /**
         * DEFAULT_ENTRANCE equals LEVEL_START (0), and ENTRANCE_BENCH equals LEVEL_TREE (1). These
         * pairs compare equal wherever they are mixed.
         */
        private val DEFAULT_ENTRANCE = 0
        val LEVEL_START = 0
        val ENTRANCE_BENCH = 1

        private val NO_LEVEL = -1
        private val LEVEL_TREE = 1
        val LEVEL_BENCH = 2
        val LEVEL_BACKYARD = 3
        /**
         * Indexed by level: start, tree, bench, backyard.
         */
        private val LEVEL_NODES: Array<List<Int>> = arrayOf(
            listOf(5, 0, 23, 1),
            listOf(35, 8),
            listOf(36, 9, 34, 2, 3),
            listOf(15, 11)
        )

        /**
         * Limits how far from the target node placeOnNode puts the cat. It is also the walk
         * distance in BackyardWalkState.
         */
        private val WALK_DISTANCE = 100f

        /**
         * Together with EDGE_MARGIN, a position beyond 800 is pulled back to 600 in placeOnNode.
         */
        private val SCREEN_EDGE = 800
        private val EDGE_MARGIN = 200
        /**
         * Extra X shift applied in leaveBench when the queued state is reversed.
         */
        private val TURN_OFFSET = 40f
        /**
         * Offset from backyard nodes 15 and 11 for arrival and departure moves.
         */
        private val JUMP_DISTANCE = 100f
    }
}
