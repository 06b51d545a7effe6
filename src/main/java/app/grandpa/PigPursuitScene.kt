/*
 * Runs a short chase in which the actor enters from one side of the viewport and poses at the far
 * end of a path built from either the run targets or the walk targets. On every time-scale update,
 * the pig actor is made visible, given the actor's direction and placed 200 units away along x,
 * and a pig sound plays every 1 to 3 units of elapsed time. The pig's spine loops "run" through a
 * listener added in onSceneInit. Once the initial commands are done, the plan only finishes, and
 * reset removes the pig from the stage.
 */
package app.grandpa

import action.Finish
import action.Pose
import action.Stand
import navigation.Directions
import chance.IntRandom
import geometry.Vector2
import rs.lib.mp.spine.SpineObject
import actors.SpineActor
import kotlin.random.Random

/** Grandpa chases the pig across the track. */
internal class PigPursuitScene(controller: SceneController, actor: SpineActor) :
    GrandpaUmbrellaScene("grandpa_pig_pursuit", controller, actor, 0) {

    /**
     * The lazy value is first read in init by setPathGraph, so the run-or-walk choice is made
     * once, at construction.
     */
    private val pursuitTargets: List<Int> by lazy { buildPursuitTargets() }

    private val pigSpine: SpineObject = villageWorld.pigActor.spineObject
    private val soundRandom = IntRandom(2)

    init {
        setPathGraph(villageWorld.mainTrack.buildPath(pursuitTargets))
        // The -30 anchor offset is added to z when the actor is snapped onto the path below.
        anchorOffset.toArray()[1] = -30f
    }

    private fun buildPursuitTargets(): List<Int> =
        if (random.nextBoolean()) villageWorld.runTargets else villageWorld.walkTargets

    private var nextSoundTime = 0f

    override fun onSceneInit() {
        super.onSceneInit()
        villageWorld.pigActor.addListener {
            pigSpine.setAnimation(0, "run", true)
        }
    }

    override fun onReset() {
        super.onReset()
        if (villageWorld.pigActor.stage != null) {
            villageWorld.root.removeChild(villageWorld.pigActor)
        }
    }

    override fun queueSceneActions() {
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())
        addCommand(Stand())

        // direction is -1 or 1. At 1 the screen x starts at 0; at -1 it starts at the viewport
        // width.
        val direction = random.nextInt(2) * 2 - 1
        val offset = Vector2(if (direction > 0) 0f else landscape.camera.viewport.getWidth(), 0f)

        repeat(5) {
            val point = getPathGraph().nearestPoint(actor.getWorldPositionXZ())
            actor.setWorldZ(point.toArray()[1] + anchorOffset.toArray()[1])
            actor.setScreenX(container.globalToLocal(offset).toArray()[0])
        }

        // Shifts the actor 240 units against its heading: direction 1 moves x by -240.
        actor.setWorldX(actor.getWorldX() - direction * 240f)
        setDirection(Directions.fromSign(direction))

        // Moving in +x, the target is the last node; otherwise it is the first.
        val target = if (direction > 0) pursuitTargets.last() else pursuitTargets.first()
        addCommand(Pose(target))

        super.queueSceneActions()
    }

    override fun updateTimeScale(dt: Long) {
        super.updateTimeScale(dt)

        if (getElapsedTime() > nextSoundTime) {
            playSound("pig${soundRandom.next(5) + 1}.ogg")
            // Random.nextInt(1, 4) yields 1, 2 or 3.
            nextSoundTime = getElapsedTime() + Random.nextInt(1, 4)
        }

        val pig = villageWorld.pigActor
        pig.setVisible(true)
        pig.setDirection(actor.getDirection())
        pig.setWorldPosition(actor.getWorldPosition())

        // In direction 2 the pig is placed at x + 200; in any other direction it is placed at x -
        // 200.
        if (getDirection() == 2) {
            pig.setWorldX(pig.getWorldX() + 200f)
            return
        }

        pig.setWorldX(pig.getWorldX() - 200f)
    }

    override fun planNextAction() {
        addCommand(Finish())
    }

    companion object {
    }
}
