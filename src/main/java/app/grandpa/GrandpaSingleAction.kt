/*
 * Plays one short grandpa scene chosen by variant. Door variants show the actor 100 units back
 * along x from path node 2 while the house door opens. The feeding variant walks to node 20, feeds
 * the chickens twice and walks back. buildSequence queues the whole scene once, and
 * chooseNextAction adds nothing. Actions are created through commandFactory, so every class
 * buildSequence passes to it must be registered in init. Door actions hide the actor back on node
 * 2 and call ChangeState once their track 0 clip is finished or missing; the candle variant also
 * tints the actor and the candle slots while it plays.
 */
package app.grandpa

import actor.SpineActor
import command.Action
import command.ChangeState
import command.Finish
import action.Move
import command.Wait
import geom.MathConstants
import geom.Vector2
import geom.Vector3
import geom.Vector4
import graphics.ColorTransforms
import graphics.XMath
import script.ActorCommands
import app.village.actor.VillageLandscape

class GrandpaSingleAction(controller: SceneController, actor: SpineActor, private val variant: Int, flags: Int = 0):
    GrandpaUmbrellaScene("grandpa_single_action", controller, actor, flags ) {
        /**
         * Order matters: the actions read entries 0, 1, 3, 4 and 5 by index, and resolveDuration
         * and mapWalkAnim compare against these names.
         */
        private val anims = arrayOf("mini_scene/shake_ones_fist", "feed_chicken", "schaman",
            "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle")


        /**
         * commandFactory.create(act) in buildSequence works only for classes registered here.
         */
        init {
                    commandFactory.register(ShakeFistAction::class) { args -> ShakeFistAction() }
                   commandFactory.register(FeedChickenAction::class) { args -> FeedChickenAction() }

                    commandFactory.register(GoOutWithGunAction::class) { args -> GoOutWithGunAction() }
                    commandFactory.register(PeepOutAction::class) { args -> PeepOutAction() }
                    commandFactory.register(PeepOutCandleAction::class) { args -> PeepOutCandleAction() }

        }

    inner class ShakeFistAction: BaseAnimAction(anims[0], "shake one's fist") {
        override fun getName() = "fist"
    }
    /**
     * Shared by every FeedChickenAction. start sets it back to true, so each of the two queued
     * feed actions feeds once.
     */
    private var feedPending = true
    inner class FeedChickenAction: Action() {
        override fun start() {
            feedPending = true
            this@GrandpaSingleAction.setAnimation(0, anims[1], false)
        }

        override fun update(dt: Float) {
            val track = this@GrandpaSingleAction.tracks[0]
            // Feeds 25 once track 0 has played more than 15% of its duration; in a 4-second clip
            // that is after 0.6 s. feedPending prevents a second feed within the same action.
            if (feedPending && track != null && track.trackTime/track.trackDuration > 0.15f) {
                vilWorld.chickens.feed(25)
                feedPending = false
            }
            updateTrack(0, dt)
        }
        override fun getName() = "feedChicken"

    }

    inner class GoOutWithGunAction: BaseAnimAction(anims[3], "go out with a gun") {
        override fun getName() = "gun"
    }

    inner class PeepOutAction: BaseAnimAction(anims[4], "peep_out") {
        override fun getName() = "peepOut"
    }

    inner class PeepOutCandleAction: BaseAnimAction(anims[5], "peep_out_candle") {
        override fun getName() = "peepOutCandle"

        /**
         * A missing track ends the action at once through ChangeState, with no repositioning.
         */
        override fun update(dt: Float) {
            val track = this@GrandpaSingleAction.tracks[0]
            if (track == null) {
                startAction(ChangeState())
                return
            }
            if (!track.isComplete()) {
                // Tint the actor and the candle slots with the candle light while the animation plays
                val t = track.trackTime/track.trackDuration
                // alpha is the product of three factors: two come from the clip progress t and one
                // from the scene's elapsedTime. If any factor is 0, the candle light vanishes.
                val alpha = MathConstants.interpolate(t, 0.0f, 0.11818182f) *
                    MathConstants.interpolate(t, 1.0f, 0.8954545f) *
                    XMath.smooth(this@GrandpaSingleAction.elapsedTime, 30.0f, 0.25f)
                val light = Vector4(1.0f, 0.6f, 0.1f, alpha)
                // lightLevel is the normalized landscape lighting value; it weights the blend
                // between the tinted colour and unlitColor.
                val lightLevel = XMath.normalize(this@GrandpaSingleAction.landscape.getLighting().state.getValue())
                val spineColor = this@GrandpaSingleAction.spine.requestColorTransform()
                // Copied before applyLight changes spineColor, so the mix below can blend lit and
                // unlit colours by lightLevel.
                val unlitColor = ColorTransforms.copy(spineColor)
                this@GrandpaSingleAction.landscape.getLighting().applyLight(spineColor, mpActor.getDistanceMeters(), "light")
                // The candle colour is scaled by alpha and halved; with alpha = 1 the tint is (0.5,
                // 0.3, 0.05).
                val tint = Vector3(light.data[0] * light.data[3] * 0.5f, light.data[1] * light.data[3] * 0.5f,
                    light.data[2] * light.data[3] * 0.5f)
                this@GrandpaSingleAction.spine.setColorTransform(ColorTransforms.mix(
                    ColorTransforms.transformColor(spineColor, Vector4(tint, 1.0f)), unlitColor, lightLevel))
                this@GrandpaSingleAction.spine.applyColorTransform()
                // The candle and flame slots get the lit colour scaled by 1.75 in each channel,
                // with the candle alpha.
                spine.setSlotColorTransform("candle", ColorTransforms.transformColor(spineColor, Vector4(Vector3(1.75f), light.data[3])), true)
                spine.setSlotColorTransform("flame", ColorTransforms.transformColor(spineColor, Vector4(Vector3(1.75f), light.data[3])), true)
                // With alpha = 1 the glare is (1.75, 1.05, 0.175), drawn at 60% of the light alpha.
                val glare = Vector3(light.data[0] * 1.75f, light.data[1] * 1.75f, light.data[2] * 1.75f)
                spine.setSlotColorTransform("fx_0003_glare_2", ColorTransforms.transformColor(spineColor, Vector4(glare, light.data[3] * 0.6f)), true)
                return
            }
            // On completion the actor goes back onto node 2 at height 0, hidden, as in
            // BaseAnimAction. This path also calls clearPose before ChangeState.
            this@GrandpaSingleAction.mpActor.setWorldX((this@GrandpaSingleAction.pathGraph.getNode(2).getPosition().data[0]))
            this@GrandpaSingleAction.mpActor.setWorldY(0.0f)
            this@GrandpaSingleAction.mpActor.setWorldZ((this@GrandpaSingleAction.pathGraph.getNode(2).getPosition().data[1]))
            this@GrandpaSingleAction.mpActor.setVisible(false)
            this@GrandpaSingleAction.clearPose()
            startAction(ChangeState())
        }
    }


    /**
     * Base for the door animations. start shows the actor in the doorway and opens the door named
     * doorName, and update hides the actor once track 0 ends. The animation name stays private to
     * this class.
     */
    abstract inner class BaseAnimAction(private val anim: String, private val doorName: String) : Action() {

        override fun update(dt: Float) {
            val track = this@GrandpaSingleAction.tracks[0]
            // A finished or missing track 0 puts the actor back on node 2 without the doorway
            // offsets, hides it and calls ChangeState.
            if (track == null || track.isComplete()) {

                this@GrandpaSingleAction.mpActor.setWorldX((this@GrandpaSingleAction.pathGraph.getNode(2).getPosition().data[0]))
                this@GrandpaSingleAction.mpActor.setWorldY(0.0f)
                this@GrandpaSingleAction.mpActor.setWorldZ((this@GrandpaSingleAction.pathGraph.getNode(2).getPosition().data[1]))
                this@GrandpaSingleAction.mpActor.setVisible(false)
                startAction(ChangeState())

            }
        }

        override fun start() {
            // The doorway pose is node 2 shifted 100 units back along x, 25 units down in y and 2
            // units along z.
            this@GrandpaSingleAction.mpActor.setWorldX((this@GrandpaSingleAction.pathGraph.getNode(2).getPosition().data[0] - 100.0f))
            this@GrandpaSingleAction.mpActor.setWorldY(-25.0f)
            this@GrandpaSingleAction.mpActor.setWorldZ((this@GrandpaSingleAction.pathGraph.getNode(2).getPosition().data[1]) + 2.0f)
            this@GrandpaSingleAction.setDirection(2)
            this@GrandpaSingleAction.resetTracks()
            this@GrandpaSingleAction.mpActor.setVisible(true)
            // The pseudo-depth is set one above VillageLandscape.getFrontPseudoZ().
            this@GrandpaSingleAction.mpActor.setPseudoZ(VillageLandscape.getFrontPseudoZ() + 1.0f)
            this@GrandpaSingleAction.trackNames[0] = ""
            this@GrandpaSingleAction.setAnimation(0, anim, false)
            // The door opens and the house idle animation loops, both at speedFactor.
            this@GrandpaSingleAction.vilWorld.getHouse().openDoor(doorName, speedFactor)
            this@GrandpaSingleAction.vilWorld.getHouse().playAnimation("idle", speedFactor, true)
            val velocity = this@GrandpaSingleAction.velocity
            val zero = Vector2(0.0f)
            // Only the x and z velocity components are zeroed; y is left as it was.
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
        }
    }



    override fun resolveDuration(cur: String, next: String): Float {
        // A switch into any door animation gets duration 0; feed_chicken, schaman and other names
        // keep the base value.
        if (next == anims[0] || next == anims[3] || next == anims[4] || next == anims[5]) { return 0f }
        return super.resolveDuration(cur, next)
    }

    override
    /**
     * Every name in anims maps to "rotation/0". Other names fall through to the base mapping.
     */
    fun mapWalkAnim(anim: String, backward: Boolean): String? {
        for (a in anims) {
            if (anim == a) {
                return "rotation/0"
            }
        }
        return super.mapWalkAnim(anim, backward)
    }

    override fun buildSequence() {
        val startPos = pathGraph.getNode(2).position
        val targetNodes = listOf(9, 0, 1, 3)
        mpActor.worldX = startPos.data[0]
        mpActor.worldZ = startPos.data[1]+2.0f
        mpActor.visible = false
        // Maps variant to an action class: 0 fist, 1 and 2 feed chicken, 3 gun, 4 peep out, 5
        // candle. A variant outside 0..5 throws ArrayIndexOutOfBoundsException.
        val variants = arrayOf(ShakeFistAction::class, FeedChickenAction::class, FeedChickenAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class)
        val act = variants[variant]
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())
        // Door actions need no walking, because they place the actor themselves.
        if (act in listOf(ShakeFistAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class)) {
            addCommand(commandFactory.create(act))
            }
        else
        {
            val target = targetNodes.random()
            // Feeding always walks to node 20.
            val node = if (act == FeedChickenAction::class) {
                20
            } else {
                target
            }
            // The path starts at actorPos, which is why the outward loop begins at index 1.
            val path = pathGraph.findPath(actorPos, node)
            addCommand(Wait())
            addCommand(ActorCommands.Pause(0))
            // Walks forward along the path; for example, path [2, 5, 20] queues moves to 5 and
            // then 20.
            for (i in 1 ..< path.size) {
                addCommand(Move(path[i], Move.MoveKind.MOVE))
            }
            addCommand(commandFactory.create(act))
            // Feeding is queued twice, so the chickens are fed twice.
            if (act == FeedChickenAction::class)
            {
                addCommand(commandFactory.create(act))
            }
            // Walks back along the same path; for [2, 5, 20] it queues moves to 5 and then 2.
            for (i in path.size-2 downTo  0) {
                addCommand(Move(path[i], Move.MoveKind.MOVE))
            }
            addCommand(Wait())
            addCommand(ActorCommands.Stop())
        }

        addCommand(Finish())
        super.buildSequence()
    }

    /**
     * Nothing is added here, so the scene ends with the Finish queued in buildSequence.
     */
    override fun chooseNextAction() {
}

}
