/*
 * Runs the grandpa fishing scene. The setup state swaps in the fisherman skeleton. initStates
 * either queues the walk to the fishing spot or places the actor there directly, then queues the
 * first animation. chooseNextState keeps queuing idle, sleep, fail or success states until
 * elapsedTime passes 180, then queues the walk away and the exit. The inner states share the
 * scene's fish, garbage and glare fields. Once setup has run, onActionStart hides the fish,
 * garbage and glare at every action start. A fishKind of "goldenFish" skips the walk and makes the
 * first success show the golden fish with its glare and ground light.
 */
package app.grandpa

import app.action.Action
import app.action.Exit
import app.action.Finish
import action.Move
import app.action.PlayAnimation
import app.actor.SpineActor
import app.graphics.ColorTransformUtil
import app.graphics.WaveUtil
import app.math.ColorRgba
import app.math.MathUtil
import app.random.RandomPicker
import app.settings.GlobalSettings
import app.village.actor.ActorCommands

class GrandpaFishing(controller: SceneController, actor: SpineActor, flags: Int): GrandpaUmbrellaScene("grandpa_fishing", controller, actor, flags) {
    private val picker = RandomPicker(1)
    private var fishAlpha = 1f
    private var garbageAlpha = 1f
    private var fishAttachment = ""
    private var fishKind: String? = null
    private var goldenFishCaught = false
    private var glareDisabled = false

    /**
     * Faces the scene and actor toward direction 2 and registers one factory per inner state, so
     * the command factory can build each state from its class.
     */
    init {
        setDirection(2)
        actor.setDirection(2)
        setFriction(1f)
        commandFactory.register(FishermanSetupState::class) { FishermanSetupState() }
        commandFactory.register(FishingStartState::class) { FishingStartState() }
        commandFactory.register(FishingFinishState::class) { FishingFinishState() }
        commandFactory.register(FishingIdleState::class) { FishingIdleState() }
        commandFactory.register(FishingSleepState::class) { FishingSleepState() }
        commandFactory.register(FishingFailState::class) { FishingFailState() }
        commandFactory.register(FishingSuccessState::class) { FishingSuccessState() }
    }

    /**
     * Stores the alpha and writes a transform to the fish slot that keeps the colour at full
     * strength and sets only the alpha multiplier, with zero offsets.
     */
    private fun applyFishAlpha(value: Float) {
        fishAlpha = value
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    /**
     * Does the same for every slot in garbageItems, so both garbage slots always share one alpha.
     */
    private fun applyGarbageAlpha(value: Float) {
        garbageAlpha = value
        for (item in garbageItems) {
            spine.setSlotColorTransform(item, floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
        }
    }
    /**
     * The hiding runs before the parent start, so a new action never begins with a fish, garbage
     * or glare left over from the previous one.
     */
    override fun onActionStart(action: Action) {
        if (glareDisabled) {
            applyFishAlpha(0f)
            applyGarbageAlpha(0f)
            spine.setAttachment("glare", "")
            spine.setAttachment("glare_in_bucket", "")
        }
        super.onActionStart(action)
    }

    /**
     * A 0.9 blend eases into casting and out of the finish into walking. Returning 0 for
     * fishing_fail cuts to it with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }

        if (next == "fishing_fail") return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * The setup and skin come first, so every later command runs on the fisherman skeleton.
     */
    override fun initStates() {
        addCommand(FishermanSetupState())
        addCommand(SkinDefaultAction())
        // Without flag 1 and outside the golden-fish case, the actor walks to node 3 and then node
        // 18. Otherwise its world X and Z are set directly from node 18's point coordinates.
        if (!hasFlag(1) && fishKind != "goldenFish") {
            addCommand(Finish())
            addCommand(ActorCommands.MoveWaitCmd(0))
            addCommand(Move(3, Move.MoveKind.MOVE))
            addCommand(Move(18, Move.MoveKind.MOVE))
        } else {
            val node = pathGraph.getNode(18)
            val point = node.point
            actor.setWorldX(point.coords[0])
            actor.setWorldZ(point.coords[1])
        }
        // A golden-fish scene opens straight on the success state instead of the cast.
        if (fishKind == "goldenFish") {
             addCommand(FishingSuccessState())
        } else {
            addCommand(FishingStartState())
        }
        super.initStates()
    }

    /**
     * elapsedTime over 180 ends the scene. The finish animation plays, the actor moves to node 2,
     * friction is pushed to 4 and the actor leaves through Exit.
     */
    override fun chooseNextState() {
        if (elapsedTime > 180) {
            addCommand(FishingFinishState())
            addCommand(Move(2, Move.MoveKind.MOVE))
            addCommand(Finish())
            pushFriction(4f)
            addCommand(ActorCommands.PlayAnimCmd())
            addCommand(Exit())
        }  else if (randomizer.nextInt(3) == 0) {
            addCommand(FishingFailState())
        } else {
            // Otherwise picker.next(3) chooses the state: 0 queues idle, 1 sleep and 2 success.
            when(picker.next(3)) {
                0 -> addCommand(FishingIdleState())
                1 -> addCommand(FishingSleepState())
                2 -> addCommand(FishingSuccessState())
                3 -> addCommand(FishingFailState())
            }
        }
    }

    /**
     * Read and written from outside the class. It must be set before initStates runs to change the
     * route and the first state.
     */
    fun getFishKind(): String? {
        return fishKind
    }

    fun setFishKind(kind: String?) {
        fishKind = kind
    }

    companion object {
        // Slot names that show the caught garbage
        val garbageItems = listOf("garbage", "garbage2")
        // Attachments that can be shown in the garbage slots
        val bucketItems = listOf("banka", "boot", "cola")
        /**
         * gold_fish is one of four random picks, so a normal success can also show the golden fish
         * and its glare.
         */
        val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * Runs once and finishes at once. It clears track 0's name, loads fisherman.skel and resets
     * the pose. It also sets glareDisabled, which makes onActionStart hide the fish, garbage and
     * glare from then on.
     */
    inner class FishermanSetupState: Action() {
        private val actionName = "skel_fisherman"
        override fun getName(): String = actionName

        override fun start() {
            trackNames[0] = ""
            spine.setSkeleton("fisherman.skel")
            resetPose()
            glareDisabled = true
            finish()
        }
    }

    inner class FishingIdleState: PlayAnimation("fishing_idle") {
        private val actionName = "fishing_idle"
        override fun getName(): String = actionName
    }

    /**
     * Turns to direction 2 at start. The block passed to stopWhen on track 0 turns the actor to
     * direction 1 and realigns the head.
     */
    inner class FishingFinishState: PlayAnimation("fishing_finish") {
        private val actionName = "stopFishing"
        override fun getName(): String = actionName

        override fun tick(dt: Float) {
            stopWhen(0, dt) {
                setDirection(1)
                setHeadDirection()
            }
        }

        override fun start() {
            setDirection(2)
            setHeadDirection()
            super.start()
        }
    }

    /**
     * Faces direction 2 before the cast animation starts, so the cast points the same way as the
     * finish.
     */
    inner class FishingStartState : PlayAnimation("fishing_start") {
        private val actionName = "startFishing"
        override fun getName(): String = actionName


        override fun start() {
            setDirection(2)
            setHeadDirection()
            super.start()
        }
    }

    /**
     * One random item from bucketItems is set on both garbage slots, so they show the same junk.
     */
    inner class FishingFailState : PlayAnimation("fishing_fail") {
        private val actionName = "fishingFail"
        override fun getName(): String = actionName


        override fun start() {
            super.start()
            val garbageItem = bucketItems.random()
            for (item in garbageItems) {
                spine.setAttachment(item, garbageItem)
            }
            applyGarbageAlpha(1f)
            applyGarbageAlpha(-1f)
        }
    }

    /**
     * Plays the start, idle and end sleep clips as one sequence.
     */
    inner class FishingSleepState : PlayAnimation(listOf("fishing_sleep_start", "fishing_sleep_idle", "fishing_sleep_end"), false, false) {
        private val actionName = "fishing_idle_sleep"
        override fun getName(): String = actionName

    }
    /**
     * Drives track 0 itself instead of extending PlayAnimation, so tick can restyle slots on every
     * frame before advancing the track.
     */
    inner class FishingSuccessState : Action() {
        private val actionName = "fishingSuccess"
        override fun getName(): String = actionName

        override fun start() {
            val entry = setAnimation(0, "fishing_success", false, false)
            fishAttachment = fishTypes.random()
            // goldenFishCaught limits this to the first success in a golden-fish scene. That first
            // catch becomes gold_fish and starts the track at 110/30 ≈ 3.67 s.
            if (fishKind == "goldenFish" && !goldenFishCaught) {
                fishAttachment = "gold_fish"
                goldenFishCaught = true
                checkNotNull(entry).setTrackTime(110/30f)
            }
            spine.setAttachment("fish", fishAttachment)
            // Only the gold fish gets glare attachments. Every other fish clears both glare slots.
            if (fishAttachment == "gold_fish") {
                spine.setAttachment("glare", "fx_0003_glare_1")
                spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spine.setAttachment("glare", "")
                spine.setAttachment("glare_in_bucket", "")
            }
            applyFishAlpha(1f)
            applyFishAlpha(-1f)
        }

        override fun tick(dt: Float) {
            // Track 0 carries the entry set in start. checkNotNull fails fast if it is missing.
            val entry = trackEntries[0]
            if (fishAttachment == "gold_fish") {
                val fishGlareEnd = 293 / 30f
                checkNotNull(entry)
                val trackTime = entry.getTrackTime()
                // light follows WaveUtil.wave over elapsedTime. It becomes the alpha tint on the
                // lit transform, so the fish pulses.
                val light: Float = WaveUtil.wave(elapsedTime, 60f, 0.5f)
                // Works on the result of ColorTransformUtil.copy rather than on the requested
                // transform, then lights and tints that result.
                var colorTransform = ColorTransformUtil.copy(spine.requestColorTransform())
                landscape.lightModel.applyLight(colorTransform, actor.getDistanceMeters(), "light")
                colorTransform = ColorTransformUtil.tint(colorTransform, ColorRgba(1.0f, 1f, 1f, light))
                // The glare follows the fish first, then moves over to the bucket
                if (trackTime < fishGlareEnd) {
                    val glare = ColorTransformUtil.tint(colorTransform, ColorRgba(1.0f, 1f, 1f, 0.75f))
                    spine.setSlotColorTransform("fish", colorTransform, true)
                    spine.setSlotColorTransform("glare", glare, true)
                    spine.setSlotColorTransform("glare_in_bucket", ColorTransformUtil.fromAlpha(0f))
                    spine.setSlotColorTransform("fish_in_bucket", ColorTransformUtil.fromAlpha(-1f))
                } else {
                    // After that point, the bucket glare's alpha is 0.75 times a progress value
                    // from trackTime, the track duration and fishGlareEnd. The fish slot is set to
                    // alpha -1.
                    val lightBucketAlpha = MathUtil.progress(trackTime, entry.getTrackDuration(), fishGlareEnd)
                    val glare = ColorTransformUtil.tint(colorTransform, ColorRgba(1.0f, 1f, 1f, lightBucketAlpha * 0.75f))
                    spine.setSlotColorTransform("fish_in_bucket", colorTransform, true)
                    spine.setSlotColorTransform("glare", ColorTransformUtil.fromAlpha(0f))
                    spine.setSlotColorTransform("glare_in_bucket", glare, true)
                    applyFishAlpha(-1f)
                }

                // Golden light cast onto the ground
                if (!GlobalSettings.isLowQuality) {
                    val pulseStart = 192 / 30f
                    val pulseEnd = 449 / 30f
                    val pulse = MathUtil.pulse(pulseStart, pulseEnd, trackTime)
                    val groundTransform = spine.requestColorTransform()
                    val groundTint = ColorRgba(1f, 0.9f, 0.3f, light * pulse * 0.5f)
                    landscape.lightModel.applyLight(groundTransform, actor.getDistanceMeters(), "ground")
                    groundTransform[0] += groundTint.values[0]  * groundTint.values[3]
                    groundTransform[1] += groundTint.values[1]  * groundTint.values[3]
                    groundTransform[2] += groundTint.values[2]  * groundTint.values[3]
                    spine.applyColorTransform()
                }
            } else {
                // For any other fish, all glare and bucket-fish slots are blanked every tick.
                spine.setSlotColorTransform("glare", ColorTransformUtil.fromAlpha(0f), true)
                spine.setSlotColorTransform("glare_in_bucket", ColorTransformUtil.fromAlpha(0f))
                spine.setSlotColorTransform("fish_in_bucket", ColorTransformUtil.fromAlpha(-1f))
            }
            // Advances track 0 after the slot transforms are set.
            tickTrack(0, dt)
        }
    }
}
