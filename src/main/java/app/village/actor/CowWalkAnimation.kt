/*
 * A base script for cow-style walking that adds a turn-around action and decides which transition
 * clips play between walk animations. Its init sets the movement tuning and registers TurnAction
 * with the command factory. getFlipAnim and getFlipAnimsFor give the base class the clip or clips
 * to insert, or null when none is needed. TurnAction plays a turn clip on track 0. Once that clip
 * completes, it reverses the direction, resets the velocity for the new heading and finishes.
 */
package app.village.actor

import app.action.Action
import app.actor.SpineActor
import app.compass.Directions
import app.geom.Vector3
import kotlin.math.abs

abstract class CowWalkAnimation protected constructor(id: String, actor: SpineActor, spinePoleId: Int) :
    SpineActorScript(id, actor, spinePoleId) {
    init {
        friction = 1.0f
        turnSpeedScale = 1.0f
        turnMix = 1.0f
        turnMixEnd = 1.0f


        commandFactory.register(TurnAction::class) {
            // The factory casts the command's first argument to Int, so a non-Int argument throws
            // ClassCastException.
            TurnAction(it[0] as Int)
        }
    }

    protected override fun getFlipAnim(walkAnim: String, forward: Boolean): String? {
        // Only a forward "walk/45" and a backward "walk/from_45" get a flip clip, each prefixed
        // with the current move mode; every other case returns null.
        when (walkAnim) {
            "walk/90" -> return null
            "walk/45" -> return if (forward) this.moveMode + "/45_to_90" else null
            "walk/from_90" -> return null
            "walk/from_45" -> return if (forward) null else this.moveMode + "/from_45_to_from_90"
            else -> return null
        }
    }

    protected override fun getFlipAnimsFor(cur: String, next: String): Array<String>? {
        val curAngle = getAnimAngle(cur)
        val nextAngle = getAnimAngle(next)
        // No turn clip is needed when both angles are non-zero and less than 90 apart. For
        // example, 45 and 90 differ by 45, so null is returned, while a 0 angle on either side
        // always yields the turn clip.
        if (curAngle != 0 && nextAngle != 0 && abs(curAngle - nextAngle) < 90) {
            return null
        }
        return arrayOf(this.moveMode + "/turn")
    }

    inner class TurnAction
        (private val targetDirection: Int) : Action() {
        private val description: String
        private var animName = "turn"

        init {
            this.description = "turn(" + Directions.nameOf(targetDirection) + ")"
            // Only directions 1 and 2 are accepted. The description is built before this check, so
            // a rejected value still goes through Directions.nameOf first.
            if (!listOf(1, 2).contains(targetDirection)) {
                throw IllegalArgumentException("Failed requirement.")
            }
        }

        fun setAnimName(animName: String) {
            this.animName = animName
        }

        override fun getName(): String {
            return this.description
        }

        override fun update(deltaTime: Float) {
            applyForce(Vector3(0.0f), 4.0f, deltaTime)
            // Track 0 must hold the clip started in start(); if that entry is missing, the action
            // throws.
            val entry = tracks[0]
            if (entry == null) {
                throw IllegalStateException("Required value was null.")
            }

            if (entry.isComplete()) {
                // The direction is flipped from the current heading rather than set from
                // targetDirection.
                direction = Directions.opposite(this@CowWalkAnimation.direction)
                updateWalkAnimation()
                // All three axes are cleared so that only x carries speed: currentSpeed times the
                // direction's sign, divided by stepDuration, and scaled by walkSpeed in walk mode.
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                velocity.data[0] = currentSpeed * Directions.sign(this@CowWalkAnimation.direction) / stepDuration
                if (this@CowWalkAnimation.moveMode == "walk") {
                    velocity.data[0] = velocity.data[0] * walkSpeed
                }
                finish()
            }
        }

        override fun start() {
            actorView.setVisible(true)
            // If the actor already faces the target, the action finishes at once without playing a
            // clip.
            if (targetDirection == direction) {
                finish()
                return
            }
            var animationName = this@CowWalkAnimation.moveMode + "/" + animName
            if (!spine.state.hasAnimation(animationName)) {
                // A mode without its own turn clip turns with the walk's.
                switchToWalk()
                // The name is rebuilt here because switchToWalk can change moveMode, which forms
                // the first part of the name.
                animationName = this@CowWalkAnimation.moveMode + "/" + animName
            }

            playAnimation(0, animationName, false)
        }
    }
}
