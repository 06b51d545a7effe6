/*
 * A looping scene in which the actor walks to path node pluckNode with a basket and then paces
 * along x near it, sometimes playing one of two plucking animations. Each plan either turns the
 * actor once it has strayed past a limit, or moves it 50 units onward and lowers the walk speed
 * scale to 0.6. A "rain" event from moveQueue sets rainStarted and queues Stand. Rain, or elapsed
 * time above 60 * 2, leads to a pose at node 2, Finish, and the walk speed scale being restored to
 * 1.
 */
package app.grandpa

import app.village.actor.ActorCommands
import action.Finish
import action.Move
import action.MoveToAction
import action.PlayAnimation
import action.Pose
import action.Reset
import action.Stand
import navigation.Directions
import messaging.Messenger
import behavior.Mood
import chance.WeightedRandom
import geometry.Vector2
import actors.SpineActor

internal class MushroomScene(
    controller: SceneController,
    actor: SpineActor,
    private val mood: Mood,
    flags: Int = 0,
) : GrandpaUmbrellaScene("grandpa_mushrooms", controller, actor, flags), Messenger.Listener {

    private var rainStarted: Boolean = false

    private val animNames = arrayOf(
        "pluck_the_mushroom/it_seemed",
        "pluck_the_mushroom/pluck_the_mushroom",
    )

    private var startPosition: Vector2 = Vector2(0f, 0f)
    /**
     * Computed once in init from the speed factor and never recomputed here, so it keeps the
     * construction-time value.
     */
    private var invDuration: Float = 0f
    /**
     * pluckNode is 36. It is used both as the path node where the scene starts and as the Move
     * target.
     */
    private val pluckNode = 3 * 12

    init {
        invDuration = 1f / getSpeedFactor()
    }

    override fun getAnimationSpeed(trackIndex: Int, animName: String): Float {
        return if (animName in animNames) invDuration else super.getAnimationSpeed(trackIndex, animName)
    }

    override fun onSceneInit() {
        super.onSceneInit()
        playAnim("basket", "animation", 1f)
    }

    fun handleRain(event: Messenger.ActorEvent) {
        if (event.name == "rain") {
            rainStarted = true
            // Stand is queued as soon as rain arrives, ahead of the end sequence that the next
            // plan adds.
            addCommand(Stand())
        }
    }

    override fun resolveWalkAnimation(walkAnim: String, backward: Boolean): String? {
        return when (walkAnim) {
            animNames[0], animNames[1] -> if (backward) "rotation/0" else null
            else -> super.resolveWalkAnimation(walkAnim, backward)
        }
    }

    override fun onReset() {
        super.onReset()
        removeAnim("basket")
        moveQueue.removeListener(this)
    }

    override fun queueSceneActions() {
        // startPosition is read again on every queueing. The pacing checks below measure x against
        // it.
        startPosition = getPathGraph().node(pluckNode).position

        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())

        // Flag 1 places the actor at the node directly. Otherwise it walks there with
        // Pose(pluckNode).
        if (hasFlag(1)) {
            val pos = startPosition
            actor.setWorldX(pos.toArray()[0])
            actor.setWorldZ(pos.toArray()[1])
        } else {
            addCommand(Reset())
            addCommand(ActorCommands.Turn(0))
            if (mood.isRelaxed() && !isBusy()) {
                addCommand(StretchAction())
            }
            addCommand(Pose(pluckNode))
        }
        setLoopable(true)
        // The basket animation runs on track 1 at offset (0, -45).
        runAnimAt(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
        super.queueSceneActions()
        moveQueue.addListener("rain", this)
    }

    override fun onEvent(e: Any) {
        handleRain(e as Messenger.ActorEvent)
    }

    override fun planNextAction() {
        when {
            rainStarted || getElapsedTime() > 60f * 2 -> {
                addCommand(Pose(2))
                addCommand(Reset())
                addCommand(ActorCommands.Stop())
                addCommand(Finish())
                // Restores the 0.6 scale set while pacing.
                setWalkSpeedScale(1f)
            }
            else -> {
                // The three outcomes are equally likely: 0 plays nothing, and 1 and 2 each play
                // one plucking animation.
                val rnd = WeightedRandom(
                    arrayOf(
                        Pair(1f, 0),
                        Pair(1f, 1),
                        Pair(1f, 2),
                    )
                ).pick()

                when (rnd) {
                    1 -> addCommand(PlayAnimation(animNames[0]))
                    2 -> addCommand(PlayAnimation(animNames[1]))
                }

                // A positive offset means the actor is left of startPosition (smaller x).
                val offset = startPosition.toArray()[0] - getActorPos().toArray()[0]
                val isRight = actor.getDirection() == 2

                // Example: with start x 1000 and the actor at 250 facing direction 2, the offset
                // is 750 > 700, so the actor turns.
                if ((offset > 700f && isRight) || (offset < 0f && !isRight)) {
                    val dir = Directions.toDirection(actor.getDirection())
                    addCommand(ActorCommands.Walk(dir))
                } else {
                    // The target is start x + (delta - offset), which equals the actor's x +
                    // delta. For example, actor 900 and start 1000 give MoveToAction(-150, 0),
                    // which targets x 850.
                    val delta = if (isRight) -50f else 50f
                    addCommand(MoveToAction(delta - offset, 0f))
                    addCommand(Move(pluckNode, Move.MoveKind.MOVE_OFFSET))
                    setWalkSpeedScale(0.6f)
                }
            }
        }
    }

    companion object {
    }
}
