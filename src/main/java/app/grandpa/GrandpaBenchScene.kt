/*
 * Runs a scripted scene in which the grandpa actor walks to a bench, sits, and cycles through idle
 * and chicken-feeding animations until rain or elapsed time ends it. onStart queues the walk, sit
 * and first feed commands, then subscribes to rain messages. Each time more work is needed,
 * scheduleNext either adds one randomly picked bench animation or queues the get-up sequence that
 * ends with Finish. A rain event sets a flag that scheduleNext reads, and onFinish removes the
 * subscription. The inner actions play bench animations on track 0, and the speed and flip
 * overrides give those animations their own timing.
 */
package app.grandpa

import action.Action
import action.Finish
import action.Move
import action.MoveToAction
import action.Refresh
import action.SetDirection
import action.Stand
import actors.SpineActor
import app.village.actor.BaseActorScript
import chance.WeightedRandom
import character.Mood
import geom.Vector2
import messaging.Messenger

class GrandpaBenchScene(controller: SceneController, actor: SpineActor, mood: Mood, flags: Int = 0) : GrandpaUmbrellaScene("grandpa_bench_chicken_feed", controller, actor, flags), Messenger.Listener {
    private var rainActive = false
    private val mood = mood

    private val benchAnimations: Array<String> = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")

    /**
     * Bench animations are scaled by the inverse of speedFactor. With GlobalSettings.speed at 1,
     * the base class gives a speedFactor of 1.3, so this starts at about 0.77.
     */
    private var benchTimeScale: Float = 1 / speedFactor
    /**
     * Cleared once the chicken trigger fires and re-armed each time an IndexedAction starts, so
     * each play of the feed animation triggers at most once.
     */
    private var feedReady = true

    // Weighted choice of the next bench animation index
    private val animIndexPicker = WeightedRandom(arrayOf(Pair(1f, 1), Pair(1f, 2), Pair(2f, 3)))

    init {
        setGravityEnabled(false)
        companions.add(villageWorld.companionActor)
        // The IndexedAction factory expects its animation index as the first argument and casts it
        // to Int.
        actionRegistry.register(IndexedAction::class) { IndexedAction(it[0] as Int) }
        actionRegistry.register(SitAction::class) { SitAction() }
        actionRegistry.register(GetupAction::class) { GetupAction() }
    }

    override fun onEvent(event: Any) {
        // The cast assumes every delivered event is a Messenger.Event. Only the rain type is
        // subscribed, in onStart.
        if ((event as Messenger.Event).type == "rain") {
            rainActive = true
            addCommand(Stand())
        }
    }

    override fun scheduleNext() {
        // Rain, or an elapsedTime above 120, switches to the exit sequence: stand up, face
        // direction 2, refresh, idle, then Finish.
        if (rainActive || elapsedTime > 120) {
            addCommand(GetupAction())
            addCommand(SetDirection(2))
            addCommand(Refresh())
            addCommand(BaseActorScript.IdleAction())
            addCommand(Finish())
            return
        }

        // Weights of 1, 1 and 2 out of 4 give idle 1 and idle 2 a 25% chance each and the feed
        // animation (index 3) 50%.
        addCommand(IndexedAction(animIndexPicker.next()))
    }

    override fun onFinish() {
        super.onFinish()
        // Pairs with the subscribe at the end of onStart, so rain messages stop reaching this
        // scene once it has finished.
        messenger.unsubscribe(this)
    }

    override fun getSpeedMultiplier(trackIndex: Int, anim: String): Float {
        return when {
            benchAnimations.contains(anim) -> benchTimeScale
            else -> super.getSpeedMultiplier(trackIndex, anim)
        }
    }

    override fun getWalkAnimForAngle(anim: String, backward: Boolean): String? {
        return when {
            // Only the sit animation gets a turn animation here, and only when turning backward.
            anim == benchAnimations[0] -> when {
                backward -> "rotation/0"
                else -> null
            }
            else -> super.getWalkAnimForAngle(anim, backward)
        }
    }

    override fun getFlipDelay(cur: String, next: String): Float {
        return when {
            // Repeating the sit animation waits 0.1 before a flip.
            cur == next && cur == benchAnimations[0]-> 0.1f
            else -> super.getFlipDelay(cur, next)
        }
    }

    override fun onStart() {
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())
        addCommand(Refresh())
        addCommand(BaseActorScript.DelayAction(0))
        // Stretching needs a happy mood and is skipped when the scene runs instantly.
        if (mood.isHappy() && !isInstant()) addCommand(StretchAction())
        val offset = villageWorld.locations.locateX(actor)
        // Walks to this actor's located x at a fixed y of 65, then makes a further offset move of
        // 34 before sitting.
        addCommand(MoveToAction(Vector2(offset, 65f)))
        addCommand(Move(34, Move.MoveKind.MOVE_OFFSET))
        addCommand(SitAction())
        // The first bench action is always the feed animation, before scheduleNext starts picking
        // at random.
        addCommand(IndexedAction(3))
        super.onStart()
        messenger.subscribe("rain", this)
    }

    inner class SitAction : Action() {
        override val id = "sit"

        override fun start() {
            playTrack(0, benchAnimations[0], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateBenchTime(dt)
        }
    }

    inner class IndexedAction(val index: Int) : Action() {
        override val id = "action($index)"

        override fun start() {
            feedReady = true
            playTrack(0, benchAnimations[index], false)
        }

        override fun update(dt: Float) {
            val track = tracks[0]
            // Feeding is triggered once, past the middle of the feed animation
            if (index == 3 && feedReady && track != null && track.trackTime / track.trackDuration > 0.5f) {
                // Progress is read before this frame's updateTrack. For example, a feed of length
                // 2.0 fires on the first update where trackTime already exceeds 1.0.
                villageWorld.chickens.trigger(34)
                feedReady = false
            }
            updateTrack(0, dt)
            updateBenchTime(dt)
        }
    }

    inner class GetupAction : Action() {
        override val id = "getup"

        override fun start() {
            // Plays the sit animation again, passing two extra playTrack flags that SitAction does
            // not pass.
            playTrack(0, benchAnimations[0], false, false, true)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateBenchTime(dt)
        }
    }

    companion object
}
