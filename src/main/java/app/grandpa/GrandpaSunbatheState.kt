/*
 * Runs a beach sunbathing scene for a Spine actor. Setup picks one of three spots, queues the
 * undress actions and either places the actor directly or walks it there, then plays the start
 * animation. After that, chooseIdleAnim picks weighted idle animations and tracks whether the
 * actor lies on its stomach. Rain, or more than two minutes elapsed, ends the scene. A rain
 * message sets the shared raining flag, and its listener is registered last in setupActions.
 */
package app.grandpa

import action.FinishAction
import action.MoveAction
import action.MoveToAction
import action.PlayAnimationAction
import action.ResetAction
import action.WaitAction
import math.Vector2
import messaging.Messenger
import messaging.Messenger.ActorEvent
import spine.SpineActor
import util.WeightedRandom
import village.ActorTurn

/**
 * On the beach, relaxing
 */
class GrandpaSunbatheState(
  controller: SceneController,
  actor: SpineActor,
  flags: UInt = 0u
) : GrandpaUmbrellaScene("grandpa_sunbathe", controller, actor, flags.toInt()), Messenger.Listener {

  private var raining = false

  /**
   * Slows every sunbathe animation to 0.75 divided by timeScale(); for example, a timeScale of 1.5
   * gives 0.5.
   */
  private val animSpeed = 0.75f / timeScale()

  private val animNames = arrayOf(
    "sunbathe/start",
    "sunbathe/end",
    "sunbathe/idle",
    "sunbathe/idle2",
    "sunbathe/idle_stomach",
    "sunbathe/rotation",
    "sunbathe/rotation2",
  )

  override fun getAnimSpeed(trackIdx: Int, name: String): Float {
    when (name) {
      in animNames -> return animSpeed
    }
    return super.getAnimSpeed(trackIdx, name)
  }

  override fun onEvent(event: Any) {
    // Assumes every delivered event is an ActorEvent, since the cast throws otherwise.
    handleRainEvent(event as ActorEvent)
  }

  fun handleRainEvent(event: ActorEvent) {
    if (event.type() == "rain") {
      raining = true
    }
  }

  override fun resolveWalkAnim(walkAnim: String, rotate: Boolean): String? {
    // The end animation ("sunbathe/end") maps to "rotation/0" when rotating and to no walk
    // animation otherwise.
    if (walkAnim == animNames[1]) {
      return if (rotate) "rotation/0" else null
    }
    return super.resolveWalkAnim(walkAnim, rotate)
  }

  override fun attachListeners() {
    super.attachListeners()
    messenger().removeListener(this)
  }

  override fun setupActions() {
    // Get random location

    val frac = 0.4f + 0.2f * random().nextFloat()
    // frac lies in [0.4, 0.6). Index 0 or 1 derives the offset from two layout spots, while index
    // 2 uses a fixed offset from spot 0.
    val placesIdx = random().nextInt(3)

    val spotNode: Int
    val newPlace: Vector2
    when (placesIdx) {
      0 -> {
        spotNode = 0
        newPlace = layout().spot(0).position().sub(layout().spot(2).position()).scale(frac)
      }

      1 -> {
        spotNode = 1
        newPlace = layout().spot(1).position().sub(layout().spot(3).position()).scale(frac)
      }

      else -> {
        spotNode = 0
        // For example, frac 0.5 gives (25, 100).
        newPlace = Vector2(50f * frac, 100f)
      }
    }

    addAction(SkelManAction())

    addAction(SkinNakedAction())

    if (hasFlag(1)) {
      // Place the actor directly instead of walking there
      val beachTowel = layout().spot(spotNode).position()
      // This is spot + frac*(other spot − spot); with index 0 and frac 0.5 it is the midpoint
      // between spots 0 and 2.
      val loc = beachTowel.sub(newPlace)
      // Array element 1 is used as world Z, not Y.
      entity.setWorldX(loc.toArray()[0])
      entity.setWorldZ(loc.toArray()[1])
      if (spotNode == 0) {
        setMode(2)
      }
    } else {

      addAction(ResetAction())
      addAction(ActorTurn.Face(0))
      if (spotNode == 1) {
        addAction(MoveAction(3, MoveAction.MoveKind.MOVE))
      }
      addAction(MoveToAction(newPlace.toPoint()))
      addAction(MoveAction(spotNode, MoveAction.MoveKind.MOVE_OFFSET))
    }

    addAction(PlayAnimationAction(animNames[0]))

    super.setupActions()

    messenger().addListener("rain", this)
  }

  override fun canPlayAnim(baseAnim: String): Boolean {
    // Stomach and rotation animations are refused here.
    if (baseAnim in listOf(
        animNames[4],
        animNames[5],
        animNames[6],
      )
    ) {
      return false
    }
    return super.canPlayAnim(baseAnim)
  }

  override fun chooseIdleAnim() {
    val isStomach = listOf(
      animNames[4],
      animNames[5],
    ).contains(currentAnims()[0])

    // The limit is 120 seconds. A stomach pose first rolls back with rotation2 before the end
    // animation.
    if (raining || elapsedTime() > 60f * 2f) {
      if (isStomach) {
        addAction(PlayAnimationAction(animNames[6]))
      }
      addAction(PlayAnimationAction(animNames[1]))
      addAction(WaitAction(2))
      addAction(ResetAction())
      addAction(ActorTurn.Stop())
      addAction(FinishAction())
    } else {
      if (isStomach) {
        // Weights 3:1 give a 75% chance to stay on the stomach and 25% to roll back.
        val ri = WeightedRandom(
          Pair(3f, 0),
          Pair(1f, 1),
        ).pick()

        when (ri) {
          0 -> addAction(PlayAnimationAction(animNames[4]))
          else -> addAction(PlayAnimationAction(animNames[6]))
        }
      } else {
        // Weights 2:2:1 give 40% idle, 40% idle2 and 20% rolling onto the stomach.
        val ri = WeightedRandom(
          Pair(2f, 0),
          Pair(2f, 1),
          Pair(1f, 2),
        ).pick()

        when (ri) {
          0 -> addAction(PlayAnimationAction(animNames[2]))
          1 -> addAction(PlayAnimationAction(animNames[3]))
          else -> addAction(PlayAnimationAction(animNames[5]))
        }
      }
    }
  }

  companion object
}
