package example

import action.Finish
import app.grandpa.GrandpaBenchBehavior
import app.grandpa.GrandpaBenchScene
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaIceSkating
import app.grandpa.GrandpaSingleAction
import app.grandpa.GrandpaSingleAnimation
import app.grandpa.SceneController
import app.village.actor.ActorCommands
import behavior.Mood
import script.Script
import spine.SpineActor

/**
 * Grandpa's house steps, bench, chicken-feed, fishing, skating and single-action scenes, each
 * played on a SceneController on grandpa. Options: skin (the controller's skin), flags (1: placed
 * at the spot; for bench-chickens and single-action, instant: no stretch, the plain going-in),
 * variant, fatigue (0-100; tired from 50), sad, golden, action, anim, phase.
 */
val grandpaJobs: Map<String, Job> = mapOf(
    "house" to { ctx -> playHouseSteps(ctx) },
    "bench" to { ctx -> playScene(ctx) { c, a -> GrandpaBenchBehavior(c, a, ctx.int("variant", 0), mood(ctx), ctx.int("flags", 0)) } },
    "bench-chickens" to { ctx -> playScene(ctx) { c, a -> GrandpaBenchScene(c, a, mood(ctx), ctx.int("flags", 0)) } },
    "fishing" to { ctx ->
        playScene(ctx) { c, a ->
            GrandpaFishing(c, a, ctx.int("flags", 0)).also { if (ctx.flag("golden")) it.setFishKind("goldenFish") }
        }
    },
    "ice-skating" to { ctx ->
        playScene(ctx) { c, a ->
            GrandpaIceSkating(c, a, mood(ctx), ctx.int("flags", 0)).also { it.currentAction = ctx.text("action", "jump") }
        }
    },
    "single-action" to { ctx -> playScene(ctx) { c, a -> GrandpaSingleAction(c, a, ctx.int("variant", 0), ctx.int("flags", 0)) } },
    "single-animation" to { ctx -> playScene(ctx) { c, a -> GrandpaSingleAnimation(c, a, ctx.text("anim", "sleigh/idle")) } },
)

private fun mood(ctx: JobContext) = Mood(ctx.int("fatigue", 0) / 100f, !ctx.flag("sad"))

/** Runs a SceneController on grandpa (with the skin option) and plays the scene on it. */
private fun <T : Script> playScene(ctx: JobContext, scene: (SceneController, SpineActor) -> T): T {
    val grandpa = ctx.world.grandpa
    val controller = SceneController(grandpa)
    controller.setSkin(ctx.text("skin", "default"))
    grandpa.runScript(controller)
    return scene(controller, grandpa).also { controller.playScript(it) }
}

/**
 * The steps every scene is made of, one after another: the skeleton, a skin (dress: default,
 * naked, sport, headband), out of the house (phase 1 happy, 2 sad, else plain), the umbrella open
 * and closed, a stretch, and back into the house (plain, scene or pig scene, drawn at random).
 */
private fun playHouseSteps(ctx: JobContext) {
    val scene = playScene(ctx) { c, a -> GrandpaSingleAnimation(c, a, "stretch") }
    scene.clearCommands()
    scene.setPhase(ctx.int("phase", 0))
    scene.addCommand(scene.SkelManAction())
    scene.addCommand(
        when (val dress = ctx.text("dress", "default")) {
            "default" -> scene.SkinDefaultAction()
            "naked" -> scene.SkinNakedAction()
            "sport" -> scene.SkinSportHatAction()
            "headband" -> scene.SkinHeadbandAction()
            else -> throw IllegalArgumentException("Bad option dress=$dress")
        }
    )
    scene.addCommand(ActorCommands.Turn(0))
    scene.addCommand(scene.UmbrellaOpenAction())
    scene.addCommand(scene.UmbrellaCloseAction())
    scene.addCommand(scene.StretchAction())
    scene.addCommand(ActorCommands.Stop())
    scene.addCommand(Finish())
}
