/*
 * Provides the shared grandpa actor setup for scenes: body size, walk and turn speeds, skin and
 * skeleton actions, umbrella actions, and the animation rules for leaving and entering the house.
 * On each turn, updateTurnFlags picks an opening mode and plays a character animation paired with
 * a house animation in trackPairs. In mode 2 it also drives a separate prop actor through a door
 * scene. The phase set by setPhase chooses which home-out animation getHomeOutAnims returns. Skin
 * and skeleton actions end inside start through changeState, while the umbrella and stretch
 * actions run their animation on track 0 through update.
 */
package app.grandpa

import action.Action
import action.ChangeState
import actors.SpineActor
import app.village.actor.BaseActorScript
import character.Anims
import rs.lib.mp.spine.SpineObject
import settings.GlobalSettings

sealed class GrandpaUmbrellaScene(id: String, val controller: SceneController, actor: SpineActor, flags: Int) : BaseActorScript(id, actor, flags) {

    /**
     * This is a getter, so it is read only when used and never touches umbrella before that field
     * below is initialized.
     */
    private val propSpine: SpineObject get() = umbrella.spineObject

    private val umbrella = villageWorld.propActor

    /**
     * Selects the home-out animation: 1 and 2 map to the first two home animations, and any other
     * value maps to the third.
     */
    private var phase = 0

    init {
        actor.setLayer(1)
        setWalkSpeed(50f)
        setScaleFactor(2.2f)
        setTurnSpeed(5f)
        setHeight(54.687496f)
        setWidth(17.187498f)
        setDepth(10.937499f)
        setShadowAlpha(0.6f)
        // Registering a factory for each action class lets commands of these classes be recreated
        // from the registry.
        actionRegistry.register(SkelManAction::class) { SkelManAction() }
        actionRegistry.register(SkinDefaultAction::class) { SkinDefaultAction() }
        actionRegistry.register(SkinNakedAction::class) { SkinNakedAction() }
        actionRegistry.register(SkinHeadbandAction::class) { SkinHeadbandAction() }
        actionRegistry.register(SkinSportHatAction::class) { SkinSportHatAction() }
        actionRegistry.register(StretchAction::class) { StretchAction() }
        actionRegistry.register(UmbrellaOpenAction::class) { UmbrellaOpenAction() }
        actionRegistry.register(UmbrellaCloseAction::class) { UmbrellaCloseAction() }
    }

    // Picks the opening variant: 0 plain, 1 scene, 2 pig scene
    protected open fun pickRandomIndex() = random.nextInt(3)

    override fun onBeforeRun() {
        super.onBeforeRun()
        umbrella.setOnLoaded { }
    }

    override fun getHomeOutAnims(umbrellaActor: Boolean): Pair<String, String> {
        var anim = when (phase) {
            1-> Anims.homeAnims[0]
            2-> Anims.homeAnims[1]
            else -> Anims.homeAnims[2]
        }
        // A missing actor animation falls back to home_out, and a house animation the house lacks
        // falls back to open_home_out. For example, phase 2 on a skeleton without the second home
        // animation yields the pair home_out and open_home_out.
        if (!actorSpine.state.hasAnimation(anim)) anim = "home_out"
        val openAnim = when (anim) {
            Anims.homeAnims[0]-> "open_home_out_happy"
            Anims.homeAnims[1]-> "open_home_out_sad"
            else -> "open_home_out"
        }.let { if (villageWorld.house.hasAnimation(it)) it else "open_home_out" }
        return Pair(anim, openAnim)
    }

    fun setPhase(phase: Int) {
        this.phase = phase
    }

    override fun selectOpenAnimation(mode: Int): Pair<String, String> {
        return when {
            // Modes 1 and 2 apply only when the scene is not instant and the actor has the
            // matching scene animation. Anything else falls back to the plain open, preferring the
            // second open animation over the third, paired with the house's open_home_in.
            !isInstant() && mode == 1 && actorSpine.state.hasAnimation(Anims.openAnims[0])-> Pair(Anims.openAnims[0], "open_home_in_scene")
            !isInstant() && mode == 2 && actorSpine.state.hasAnimation(Anims.openAnims[5])-> Pair(Anims.openAnims[5], "open_scene_pig2")
            else-> Pair(when {
                actorSpine.state.hasAnimation(Anims.openAnims[1])-> Anims.openAnims[1]
                else-> Anims.openAnims[2]
            }, "open_home_in")
        }
    }

    protected fun playUmbrellaAnimation() {
        playAnimEffect("umbrella", "animation", 1f)
    }

    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        return when {
            // Going from the water exit or a home animation into walk/0 inserts walk/start, which
            // getSpeedMultiplier slows to 0.75.
            cur == "swimming/get_out_of_water" -> when {
                next == "walk/0"-> arrayOf("walk/start")
                else -> null
            }
            Anims.homeAnims.contains(cur)-> when {
                next == "walk/0"-> arrayOf("walk/start")
                else -> null
            }
            else -> super.getTransitionAnims(cur, next)
        }
    }

    override fun getFlipDelay(cur: String, next: String): Float {
        return when {
            // Flipping into umbrella/end_left happens with no delay.
            next == "umbrella/end_left"-> 0f
            else-> super.getFlipDelay(cur, next)
        }
    }

    override fun getSpeedMultiplier(trackIndex: Int, anim: String): Float {
        return when {
            anim == "walk/start"-> 0.75f
            else -> super.getSpeedMultiplier(trackIndex, anim)
        }
    }

    protected fun setSlotTint(isWinter: Boolean) {
        // The two transforms differ only in the fourth value, 1 for winter skins and 0 otherwise.
        // The same transform is applied to every slot in Anims.slotNames.
        val tint = if (isWinter) floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f) else floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f)
        for (slot in Anims.slotNames) {
            actorSpine.setSlotColorTransform(slot, tint)
        }
    }

    /**
     * For example, a GlobalSettings.speed of 2 gives 2.6. The house and door-prop animations below
     * use this value as their time scale.
     */
    override fun getSpeedFactor(): Float = GlobalSettings.speed * 1.3f

    override fun getWalkAnimForAngle(anim: String, backward: Boolean): String? {
        return when {
            (anim == "walk/0" || anim == "walk/45" || anim == "run/run" || Anims.homeAnims.contains(anim) || anim == "umbrella/start_left" || anim == "umbrella/end_left" || anim == "joy/joy_jump" || anim == "stretch")-> when {
                backward-> "rotation/0"
                else -> null
            }
            anim == "walk/from_45"-> when {
                backward-> null
                else -> "rotation/from_45"
            }
            else -> super.getWalkAnimForAngle(anim, backward)
        }
    }

    override fun updateTurnFlags(firstTime: Boolean) {
        direction = 1
        resetTracks()
        // Instant runs always take the plain mode 0, so no random pick is made.
        val mode = if (isInstant()) 0 else pickRandomIndex()
        val openAnims = selectOpenAnimation(mode)
        var timeScale = 1f
        // The opening scenes play faster: mode 1 at 3, mode 2 at 286/30 (about 9.53), and mode 0
        // at 1.
        when (mode) {
            1-> timeScale = 3f
            2-> timeScale = 286 / 30f
        }
        speedScale = timeScale
        val track1 = playTrack(0, openAnims.first, false, firstTime)
        val track2 = villageWorld.house.playAnimation(openAnims.second, speedFactor)
        // The actor and house tracks are paired only when both calls returned a track.
        if (track1 != null && track2 != null) trackPairs.add(Pair(track1, track2))

        when (mode) {
            2-> {
                // The scene actor is placed on the character, just in front of the house actor
                umbrella.isVisible = true
                umbrella.setDirection(2)
                umbrella.setFlipX(false)
                umbrella.setWorldX(actor.getWorldX())
                umbrella.setWorldY(actor.getWorldY())
                umbrella.setWorldZ(checkNotNull(villageWorld.house.mainActor).getWorldZ() + 1)
                propSpine.isPlaying = true
                // nextInt(3, 6) excludes 6, so the sound is pig3, pig4 or pig5, played 120 * 1000
                // / 30 = 4000 ms later.
                val pigNumber = random.nextInt(3, 6)
                playSoundDelayed(120 * 1000L / 30L, "pig$pigNumber.ogg")
                val id = listOf("scene/open_door", "scene/open_door2").random()
                // One of two door animations is chosen at random, and when it completes the prop
                // is hidden again.
                val trackEntry = propSpine.setAnimation(0, id, false, true)
                trackEntry.timeScale = speedFactor
                trackEntry.runOnComplete  {
                    umbrella.isVisible = false
                }
                // The prop track is paired with the actor track, so this pair can exist even when
                // the house pair was skipped.
                if (track1 != null) trackPairs.add(Pair(track1, trackEntry))
                // Updating by zero time applies the new animation at its start without advancing
                // it.
                propSpine.update(0f)
            }
        }

        villageWorld.house.setAnimation("idle", 1f, true)
    }

    override fun clearSlots() {
        super.clearSlots()
        umbrella.isVisible = false
        clearSlot("umbrella")
    }

    override fun onUpdate(ms: Long) {
        super.onUpdate(ms)
        // This applies only while the last command is the idle action. A missing track 0 hides the
        // prop and ends the state, while a completed track only hides the prop.
        when (lastCmdClass) {
            BaseActorScript.IdleAction::class-> {
                val track = tracks[0]
                when {
                    track == null -> {
                        umbrella.isVisible = false
                        changeState(ChangeState())
                    }
                    track.isComplete -> umbrella.isVisible = false
                }
            }
        }
    }

    inner class UmbrellaOpenAction : Action() {
        override val id: String get() = "umbrellaOpen"

        override fun start() {
            actor.isVisible = true
            playTrack(0, "umbrella/start_left", false)
        }

        override fun update(dt: Float) {
            stopWhen(0, dt) {
                setupAnim(0, 0, "umbrella", null, 0f, 0.93f)
            }
        }
    }

    inner class UmbrellaCloseAction: Action() {
        override val id: String get() = "umbrellaClose"

        override fun start() {
            actor.isVisible = true
            clearSlot("umbrella")
            playTrack(0, "umbrella/end_left", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    inner class SkinDefaultAction : Action() {
        override val id = "skinDefault"

        override fun start() {
            // A winter skin is detected by the substring winter in the controller's current skin
            // name, and that selects the winter tint.
            val skin = controller.currentSkin()
            actorSpine.skeleton.setSkin(skin)
            // Resetting to the setup pose shows the new skin's attachments at once. Each skin
            // action then ends inside start through changeState, with no update step.
            actorSpine.skeleton.setToSetupPose()
            setSlotTint(skin.contains("winter"))
            changeState(ChangeState())
        }
    }

    inner class SkinNakedAction : Action() {
        override val id = "skinNaked"

        override fun start() {
            // Chooses one of three naked skins at random, always with the non-winter tint.
            val skin = listOf("naked_flowers", "naked_gray", "naked_strip").random()
            actorSpine.skeleton.setSkin(skin)
            actorSpine.skeleton.setToSetupPose()
            setSlotTint(false)
            changeState(ChangeState())
        }
    }

    inner class SkinSportHatAction : Action() {
        override val id = "skinSportHat"

        override fun start() {
            actorSpine.skeleton.setSkin("sport2")
            actorSpine.skeleton.setToSetupPose()
            // Both sport skins use the winter tint even though their names lack winter.
            setSlotTint(true)
            changeState(ChangeState())
        }
    }

    inner class SkinHeadbandAction : Action() {
        override val id = "skinSportHeadband"

        override fun start() {
            actorSpine.skeleton.setSkin("sport")
            actorSpine.skeleton.setToSetupPose()
            setSlotTint(true)
            changeState(ChangeState())
        }
    }

    inner class SkelManAction : Action() {
        override val id = "skelMan"

        override fun start() {
            // The stored name for track 0 is blanked before the skeleton swap, so no earlier
            // animation name is kept for the new skeleton.
            getTrackNames()[0] = ""
            actorSpine.setSkeleton("grandpa.skel")
            refreshSkeleton()
            changeState(ChangeState())
        }
    }

    inner class StretchAction : Action() {
        override val id = "stretch"

        override fun start() {
            // The bench scene queues this only for a happy mood outside instant runs. It plays
            // stretch once on track 0.
            actor.isVisible = true
            playTrack(0, "stretch", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    companion object
}
