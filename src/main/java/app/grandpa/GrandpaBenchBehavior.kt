/*
 * Runs a scene in which the grandpa actor sits on a bench and repeats one of four activities
 * picked by variant: idling or sleeping (0), guitar (1), balalaika (2) or reading (3). onStart
 * queues the walk or the direct placement, the sit and the variant's start animation, then
 * subscribes to scene messages and announces the scene. Most queued commands are IndexedAction
 * values holding an index into animNames, and the companion constants name those indices.
 * setupActor queues either another batch of activity commands or, once rain has started or
 * elapsedTime passes the variant's patience, the put-away, get-up and Finish sequence. Messages
 * about rain, the tractor, barking and interaction requests change the queue or the gaze target
 * while the scene runs, and looping instrument music is kept in musicHandle so it can be panned
 * each tick and stopped at the finish animation or on dispose.
 */
package app.grandpa

import app.command.Action
import app.command.ChangeState
import app.command.Finish
import app.command.Idle
import action.Move
import app.command.MoveToAction
import app.command.Stand
import app.command.Wait
import app.geom.Vector2
import app.interaction.Interactable
import messaging.Messenger
import app.mood.Mood
import app.scene.entrance.InteractionBehavior
import app.sound.SoundHandle
import app.spine.SpineActor
import app.util.RandomUtil
import app.village.actor.HumanKind
import app.village.actor.SpineActorScript
import app.village.actor.Targeting
import rs.lib.mp.gl.actor.Actor

class GrandpaBenchBehavior(controller: SceneController, actor: SpineActor, private val variant: Int, private val mood: Mood, flags: Int = 0): GrandpaUmbrellaScene("grandpa_bench", controller, actor, flags), Messenger.Listener {
    /**
     * Set only by the "rain" message; setupActor reads it and then queues the ending sequence
     * instead of more activity.
     */
    private var rainStarted = false
    /**
     * Holds the looping instrument music started in IndexedAction.start; the null checks there
     * keep a second loop from starting over the first. onTick pans it and onDispose stops it.
     */
    private var musicHandle: SoundHandle? = null
    /**
     * Cleared when BookFearAction starts and set again once its animation reaches the fall time,
     * so "book_fall" is posted once per fear reaction.
     */
    private var bookReady = true
    /**
     * Position i is the animation that IndexedAction(i) plays, so the companion constants must
     * keep matching these positions, as the trailing index comments mark.
     */
    private val animNames = arrayOf("bench/bench_sit",
        "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_3", "bench/bench_idle_apple",  // 4
        "bench/bench_idle_feed_chicken",  // 5
        "bench/bench_sleep_start", "bench/bench_sleep_finish", "bench/bench_sleep",  // 8
        "balalayika/balalayka", "balalayika/balalayka_start", "balalayika/balalayka_finish",  // 11
        "guitar/guitar_start", "guitar/guitar_finish", "guitar/guitar", "guitar/guitar2", "reading/book_start",  // 16
        "reading/book_finish", "reading/book_idle", "reading/reaction_fear",  // 19
        "reading/reaction_surprise", "reading/reaction_thought", "reading/leaf_through",  // 22
        "bench/bench_sleep_reaction", "bench/bench_sleep_reaction2",  // 24
        "bench/bench_sleep_reaction3", "bench/bench_sleep_reaction4",  // 26
        "bench/pet_dog")

    init {
        setGravityEnabled(false)
        setWalkSpeedScale(0.65f)
        targetActors.add(villageWorld.guestActor)
        // Lets the command factory build these inner actions by class; IndexedAction reads its
        // animation index from args[0], which must be an Int.
        commandFactory.register(
            IndexedAction::class
        ) { args: Array<*> ->
            IndexedAction(args[0] as Int)
        }
        commandFactory.register(
            SitAction::class
        ) { _ -> SitAction() }
        commandFactory.register(
            GetUpAction::class
        ) { _ -> GetUpAction() }
        commandFactory.register(
            BookFearAction::class
        ) { _ -> BookFearAction() }
        commandFactory.register(
            BookLeafAction::class
        ) { _ -> BookLeafAction() }
        commandFactory.register(
            BookSurpriseAction::class
        ) { _ -> BookSurpriseAction() }
    }

    override fun getSpeedMultiplier(track: Int, name: String): Float {
        // Every bench animation has its speed divided by speedFactor, e.g. speedFactor 2 gives a
        // multiplier of 0.5; other animations use the base rule.
        return if (name in animNames) 1 / speedFactor else super.getSpeedMultiplier(track, name)
    }

    override fun onApproach(data: SpineActorScript.ApproachData) {
        // Throws if the approach data arrives without a cached actor; only grandma triggers the
        // wake-up.
        val target = requireNotNull(data.cachedActor)
        if (target.name == "grandma") {
            wakeAndTurnTo(target)
        }
    }

    // Wakes up and turns to the given actor when asleep on the bench
    private fun wakeAndTurnTo(actor: Actor) {
        // Does nothing unless track 0 is playing the sleep start or sleep loop. In that case the
        // queue is cleared and replaced with the sleep finish, three idles and a state change.
        if (listOf(animNames[SLEEP_START], animNames[SLEEP]).contains(currentAnimNames[0])) {
            setTarget(Targeting.TargetMode.TARGET, actor, 8000)
            clearCommands()
            addCommand(IndexedAction(SLEEP_FINISH))
            addCommand(IndexedAction(IDLE1))
            addCommand(IndexedAction(IDLE1))
            addCommand(IndexedAction(IDLE1))
            addCommand(ChangeState())
        }
    }

    override fun getFlipAnim(walkAnim: String, flip: Boolean): String? {
        if (walkAnim == animNames[SIT]) {
            // Flipping the sit animation uses "rotation/0", and an unflipped sit has no flip
            // animation, so the base lookup is skipped.
            return if (flip) "rotation/0" else null
        }
        return super.getFlipAnim(walkAnim, flip)
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // Replaying the sit animation into itself blends over 0.1, and the apple idle cuts in with
        // no blend.
        if (cur == next && cur == animNames[SIT]) return 0.1f
        if (next == animNames[IDLE_APPLES]) return 0f
        return super.getTransitionMix(cur, next)
    }

    override fun onStart() {
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())
        // The seat offset takes its x from the locator for this actor and a fixed 65 for the
        // second coordinate.
        val sitPosition = Vector2(villageWorld.locator.findX(actor), 65f)
        // With flag 1 he is put straight at path point 34 plus the offset. Otherwise he idles, may
        // stretch when tired and not hurrying, and then runs both move commands.
        if (hasFlag(1)) {
            val bench = pathGraph.point(34).position
            actor.setWorldPositionXZ(bench.add(sitPosition))
        } else {
            addCommand(Idle())
            addCommand(Variant(0))
            if (mood.isTired() && !isHurrying()) {
                addCommand(StretchAction())
            }
            addCommand(MoveToAction(sitPosition))
            addCommand(Move(34, Move.MoveKind.MOVE_OFFSET_EXACT))
        }
        // The sit is queued after both branches, so it always follows arrival. Variant 0 has no
        // start animation and goes straight to idles.
        addCommand(SitAction())
        when (variant) {
            1 -> addCommand(IndexedAction(GUITAR_START))
            2 -> addCommand(IndexedAction(BALALAIKA_START))
            3 -> addCommand(IndexedAction(BOOK_START))
        }
        super.onStart()
        // All six subscriptions deliver through onEvent to handleEvent.
        val mq = moveQueue
        mq.subscribe(
            "rain", this
        )
        mq.subscribe(
            "appear", this
        )
        mq.subscribe(
            "disappear", this
        )
        mq.subscribe(
            "dog_bark", this
        )
        mq.subscribe(
            "beware_road", this
        )
        mq.subscribe(
            "interaction_request", this
        )
        addApproach(SpineActorScript.ApproachData("grandma", dist = 100f))
        // Tells others the bench scene is running; onDispose removes this "grandpa_bench" entry
        // again.
        moveQueue.post(Messenger.ActorEvent("grandpa_bench", this, 0, true))
    }

    override fun onEvent(event: Any) {
        // Each message is cast to ActorEvent, so a message of any other type throws
        // ClassCastException.
        handleEvent(event as Messenger.ActorEvent)
    }

    fun handleEvent(event: Messenger.ActorEvent) {
        when (event.name) {
            "rain" -> {
                rainStarted = true
                // Only IndexedAction commands match here: indices 0 to 5 and the looping activity
                // indices. Start and finish animations, and the separate book action classes, stay
                // queued and play before Stand.
                removeCmdIf {
                    it is IndexedAction && (it.animIndex() in 0..5 || it.animIndex() in listOf(SLEEP, BALALAIKA, GUITAR, GUITAR2, BOOK_IDLE, BOOK_FEAR, BOOK_SURPRISE))
                }
                addCommand(Stand())
            }

            "appear" -> {
                val sender = requireNotNull(event.sender)
                // Only the tractor becomes a gaze target when it appears; other actors are
                // ignored.
                if (sender.actor.name == "tractor") {
                    setTarget(Targeting.TargetMode.TARGET, sender.actor)
                }
            }

            "disappear" -> {
                val sender = requireNotNull(event.sender)
                if (sender.actor.name == "tractor") {
                    // Falls back to random targeting only if he is still looking at the leaving
                    // tractor, so a target set in the meantime is kept.
                    if (targetActor == sender.actor) {
                        setTarget(Targeting.TargetMode.RANDOM)
                    }
                }
            }

            "dog_bark", "beware_road" -> {
                // Throws if the sender or its actor is missing; the wake-up itself only acts while
                // he is asleep.
                val actor = requireNotNull(event.sender?.actor)
                wakeAndTurnTo(actor)
            }

            "interaction_request" -> {
                val sender = requireNotNull(event.sender)
                val actor = sender.actor
                val script = requireNotNull(actor.script)
                // The guest gets 1 only when its script can interact and the current command is a
                // sleep start or sleep loop IndexedAction, otherwise 0. The other guest gets 1
                // when it sends as an InteractionBehavior for GRANDPA. Any other sender gets no
                // response.
                if (actor == villageWorld.guestActor && script is Interactable) {
                    val cur = currentCmd
                    val isCompatible = script.canInteract() && cur is IndexedAction && (cur.animIndex() == SLEEP_START || cur.animIndex() == SLEEP)
                    moveQueue.post(Messenger.ActorEvent("interaction_response", this, if (isCompatible) 1 else 0))
                } else if (actor == villageWorld.otherGuestActor && sender is InteractionBehavior && sender.human == HumanKind.GRANDPA) {
                    moveQueue.post(Messenger.ActorEvent("interaction_response", this, 1))
                }
            }
        }
    }

    override fun isMixable(baseAnim: String): Boolean {
        // Sleep, reading and sleep-reaction animations are always unmixable here; every other
        // animation uses the base rule.
        if (baseAnim in arrayOf(
                animNames[SLEEP_START], animNames[SLEEP_FINISH], animNames[SLEEP],
                animNames[BOOK_IDLE], animNames[BOOK_FEAR], animNames[BOOK_SURPRISE], animNames[BOOK_THOUGHT],
                animNames[SLEEP_REACTION], animNames[SLEEP_REACTION2],
                animNames[SLEEP_REACTION3], animNames[SLEEP_REACTION4]
            )
        ) {
            return false
        }
        return super.isMixable(baseAnim)
    }

    override fun setupActor() {
        // The balalaika variant gives up after 30 units of elapsedTime and the others after 180.
        val patience = if (variant == 2) 30f else 180f
        if (rainStarted || (elapsedTime > patience)) {
            // Each variant closes with its own finish animation; variant 0 uses the sleep finish.
            when (variant) {
                0 -> addCommand(IndexedAction(SLEEP_FINISH))
                1 -> addCommand(IndexedAction(GUITAR_FINISH))
                2 -> addCommand(IndexedAction(BALALAIKA_FINISH))
                3 -> addCommand(IndexedAction(BOOK_FINISH))
            }
            addCommand(GetUpAction())
            addCommand(Wait(2))
            addCommand(Idle())
            addCommand(Targeting.Stop())
            addCommand(Finish())
        } else {
            when (variant) {
                0 -> {
                    // One call in five sleeps. nextInt(8, 12) gives 8 to 11 and 0..n is inclusive,
                    // so 9 to 12 sleep loops are queued. Otherwise nextInt(1, 5) picks one
                    // animation from indices 1 to 4, which are the three idles or the apple.
                    if (random.nextInt(5) == 0) {
                        addCommand(IndexedAction(SLEEP_START))
                        val n = random.nextInt(8, 12)
                        for (i in 0..n) addCommand(
                            IndexedAction(SLEEP)
                        )
                        addCommand(IndexedAction(SLEEP_FINISH))
                    } else {
                        addCommand(IndexedAction(random.nextInt(1, 5)))
                    }
                }
                1 -> {
                    // An offset of 2 or 3 selects GUITAR (14) or GUITAR2 (15). n is 2 to 4, so the
                    // inclusive loop queues 3 to 5 repeats.
                    val offset = random.nextInt(2, 4)
                    val n = random.nextInt(2, 5)
                    for (i in 0..n) addCommand(
                        IndexedAction(GUITAR_START + offset)
                    )
                }
                2 -> {
                    // n is 2 to 4, so 3 to 5 balalaika loops are queued.
                    val n = random.nextInt(2, 5)
                    for (i in 0..n) addCommand(
                        IndexedAction(BALALAIKA)
                    )
                }
                3 -> {
                    // n is 7 to 9, so 8 to 10 rounds run, each an idle and a page turn.
                    // nextInt(16) then adds a fear reaction on 0 (1 in 16), a surprise on 1 or 2,
                    // a thought on 3 or 4, and nothing on the other 11 values.
                    val n = random.nextInt(7, 10)
                    for (i in 0..n) {
                        addCommand(IndexedAction(BOOK_IDLE))

                        addCommand(BookLeafAction())
                        when (random.nextInt(16)) {
                            0 -> addCommand(BookFearAction())
                            1, 2 -> addCommand(BookSurpriseAction())
                            3, 4 -> addCommand(IndexedAction(BOOK_THOUGHT))
                        }
                    }
                }
            }
        }
    }

    inner class SitAction: Action() {
        private val name = "sit"
        override fun id(): String {
            return name
        }

        override fun update(dt: Float) {
            // Plays the sit animation once on track 0; each update advances both the actor and the
            // action's time.
            updateActor(0, dt)
            advanceTime(dt)
        }

        override fun start() {
            playAnim(0, animNames[SIT], false)
        }

    }

    inner class GetUpAction: Action() {
        private val name = "getup"
        override fun id(): String {
            return name
        }

        override fun update(dt: Float) {
            updateActor(0, dt)
            advanceTime(dt)
        }

        override fun start() {
            // Getting up reuses the sit animation and passes two more boolean arguments to
            // playAnim instead of using its own clip.
            playAnim(0, animNames[SIT], false, false, true)
        }
    }

    inner class IndexedAction(private val index: Int) : Action() {
        /**
         * The index is part of the id, e.g. "action(8)", so commands for different animations have
         * different ids.
         */
        private val name = "action($index)"

        override fun id(): String {
            return name
        }

        override fun update(dt: Float) {
            updateActor(0, dt)
            advanceTime(dt)
        }

        fun animIndex(): Int {
            return index
        }

        override fun start() {
            // Starting either instrument posts "music_play", which is removed at the finish
            // animations and in onDispose.
            if (index == BALALAIKA_START || index == GUITAR_START) {
                moveQueue.post(Messenger.ActorEvent("music_play", this@GrandpaBenchBehavior, 0, true))
            }
            // The first guitar loop, index 14 or 15, starts the guitar music and plays its
            // animation, and the early return skips the rest. The balalaika loop starts its own
            // music below, and the finish indices remove the message and stop the handle.
            if (musicHandle == null && index in GUITAR..GUITAR2) {
                musicHandle = startMusic("village_guitar_loop.ogg", true)
                playAnim(0, animNames[index], false)
                return
            }
            if (musicHandle == null && index == BALALAIKA) {
                musicHandle = startMusic("balalaika.ogg", true)
            } else if (index == GUITAR_FINISH || index == BALALAIKA_FINISH) {
                moveQueue.remove("music_play")
                musicHandle?.stop()
            }
            playAnim(0, animNames[index], false)
        }

    }

    override fun onDispose() {
        // Stops the music before the base dispose, then removes both posted entries and the
        // listener.
        musicHandle?.stop()
        super.onDispose()
        moveQueue.remove("music_play")
        moveQueue.remove("grandpa_bench")
        moveQueue.unsubscribe(
            this
        )
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        val handle = musicHandle
        // Applies sound panning to the playing music on every tick.
        if (handle != null) applySoundPan(handle)
    }

    companion object {
        /**
         * Indices into animNames, e.g. SLEEP = 8 is "bench/bench_sleep"; they must keep the
         * array's order.
         */
        private const val SIT = 0
        private const val IDLE1 = 1
        private const val IDLE_APPLES = 4
        private const val SLEEP_START = 6
        private const val SLEEP_FINISH = 7
        private const val SLEEP = 8
        private const val BALALAIKA = 9
        private const val BALALAIKA_START = 10
        private const val BALALAIKA_FINISH = 11
        private const val GUITAR_START = 12
        private const val GUITAR_FINISH = 13
        private const val GUITAR = 14
        private const val GUITAR2 = 15
        private const val BOOK_START = 16
        private const val BOOK_FINISH = 17
        private const val BOOK_IDLE = 18
        private const val BOOK_FEAR = 19
        private const val BOOK_SURPRISE = 20
        private const val BOOK_THOUGHT = 21
        private const val BOOK_LEAF_THROUGH = 22
        private const val SLEEP_REACTION = 23
        private const val SLEEP_REACTION2 = 24
        private const val SLEEP_REACTION3 = 25
        private const val SLEEP_REACTION4 = 26
    }

    inner class BookFearAction: Action() {
        private val name = "bookFear"
        override fun id(): String {
            return name
        }

        override fun update(dt: Float) {
            val trackEntry = currentTrackEntries[0]
            // Fires once the fear animation's track time reaches 121/30, about 4.03, and only
            // while bookReady is false.
            if (!bookReady && trackEntry != null && trackEntry.trackTime >= 121 / 30f) {
                // the book fell
                bookReady = true
                moveQueue.post(Messenger.ActorEvent("book_fall", this@GrandpaBenchBehavior))
            }
            updateActor(0, dt)
            advanceTime(dt)
            // After each update, the world Z is set to the current path point's second coordinate
            // plus 1.
            val pos = pathGraph.findPoint(currentPointId)
            actor.setWorldZ(pos.coords[1] + 1)
        }

        override fun start() {
            bookReady = false
            playAnim(0, animNames[BOOK_FEAR], false)
        }

    }

    inner class BookLeafAction: Action() {
        private val name = "bookLeafThrough"
        override fun id(): String {
            return name
        }

        override fun update(dt: Float) {
            // Unlike the other actions, this update only updates the actor and never calls
            // advanceTime.
            updateActor(0, dt)
        }

        override fun start() {
            val id = RandomUtil.pick(arrayOf("leaf_through1"))
            // The page sound is scheduled with a delay of 1200 after the animation starts; the
            // pick has only one choice.
            scheduleSound(1200L, "$id.ogg")
            playAnim(0, animNames[BOOK_LEAF_THROUGH], false)
        }
    }

    inner class BookSurpriseAction : Action() {
        private val name = "bookSurprise"
        override fun id(): String {
            return name
        }

        override fun update(dt: Float) {
            updateActor(0, dt)
        }

        override fun start() {
            // Picks one of two speech clips at random and plays it from the "ru/" folder alongside
            // the surprise animation.
            val speechId = RandomUtil.pick(arrayOf("nu_i_nu", "yo_mayo"))
            playSound("ru/$speechId.ogg")
            playAnim(0, animNames[BOOK_SURPRISE], false)
        }
    }

}
