package example

import app.grandpa.GrandpaSunbatheState
import app.grandpa.MowerScene
import app.grandpa.MushroomScene
import app.grandpa.PigPursuitScene
import app.grandpa.SceneController
import app.grandpa.TestbedScene
import app.grandpa.WalkAroundHouseScene
import behavior.Mood
import script.Script
import spine.SpineActor

/**
 * Grandpa's sunbathing, mowing, mushroom, pig-chase, testbed and house-walk scenes, each played on
 * a SceneController on grandpa. Options: flags (1: placed at the spot), fatigue (0-100); the testbed
 * reads neither (it passes a fixed 1 and no mood on), so it gets none.
 */
val grandpaOutingJobs: Map<String, Job> = mapOf(
    "sunbathe" to { ctx -> playScene(ctx) { c, a -> GrandpaSunbatheState(c, a, ctx.int("flags", 0).toUInt()) } },
    "mow" to { ctx -> playScene(ctx) { c, a -> MowerScene(c, a, mood(ctx), ctx.int("flags", 0)) } },
    "mushrooms" to { ctx -> playScene(ctx) { c, a -> MushroomScene(c, a, mood(ctx), ctx.int("flags", 0)) } },
    "pig-pursuit" to { ctx -> playScene(ctx) { c, a -> PigPursuitScene(c, a) } },
    "testbed" to { ctx -> playScene(ctx) { c, a -> TestbedScene(c, a, Mood(), 0) } },
    "walk-around-house" to { ctx -> playScene(ctx) { c, a -> WalkAroundHouseScene(c, a) } },
)

private fun mood(ctx: JobContext) = Mood(ctx.int("fatigue", 0) / 100f)

/** Runs a SceneController on grandpa and plays the scene on it, as the program joins a scene. */
private fun playScene(ctx: JobContext, scene: (SceneController, SpineActor) -> Script) {
    val grandpa = ctx.world.grandpa
    val controller = SceneController(grandpa)
    grandpa.runScript(controller)
    controller.playScript(scene(controller, grandpa))
}
