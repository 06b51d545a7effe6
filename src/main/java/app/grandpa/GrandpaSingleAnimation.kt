/*
 * Plays a single named animation for grandpa after the skeleton and default skin commands, then
 * queues nothing more. For "sleigh/idle" it also switches to random forward playback and
 * randomises the head scale for two head animations.
 */
package app.grandpa

import actor.SpineActor
import character.HeadAnims
import command.PlayAnimation
import numbers.RandomValues
import app.village.actor.ActorCommands

class GrandpaSingleAnimation(controller: SceneController, actor: SpineActor, private val animation: String,
                             flags: Int = 0) :
    GrandpaUmbrellaScene("grandpa_single_animation", controller, actor, flags ) {
    private val animations = arrayOf("sleigh/idle")



    override fun getHeadScale(animName: String): Float {
       if (animation == animations[0]) {
           // For the sleigh animation, HeadAnims.getNames()[1] and "head" get a random scale drawn
           // from 7 to 14, and every other head animation gets 1.
           if ((animName == HeadAnims.getNames()[1]) || (animName == "head")) {
               val minScale = 7.0f
               val maxScale = 7.0f + 7.0f
               return RandomValues.range(minScale, maxScale)
           }
           return 1.0f
       }
        return super.getHeadScale(animName)
    }

    override fun buildSequence() {
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())

        addCommand(PlayAnimation(this.animation, false, true ))
        if (animation == animations[0]) {
            // Only the sleigh animation switches to RANDOM_FORWARD playback.
            playAnim(ActorCommands.PlayMode.RANDOM_FORWARD)
        }
        super.buildSequence()
    }

    override fun chooseNextAction() {
    }
}
