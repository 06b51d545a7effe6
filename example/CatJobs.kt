package example

import app.cat.CatRoutineScript
import app.cat.CatWalkBehavior
import app.cat.TreeBirdScript
import app.cat.YawnScript
import platform.GlobalSettings
import script.Script

/**
 * The cat's jobs, each run on the cat's routine as the program joins them: the routine itself
 * (options disableScripts, milk in hundredths), the routine with milk in the bowl, a walk (options
 * level 0-3, type 0 right edge / 1 left edge), the yawn, the tree bird scene and the reset.
 */
val catJobs: Map<String, Job> = mapOf(
    "cat-routine" to { ctx -> fillBowl(ctx, 0) },
    "cat-walk" to { ctx ->
        val walk = CatWalkBehavior(ctx.world.cat, ctx.int("type", 0))
        walk.setLevel(ctx.int("level", 0))
        play(ctx, walk)
    },
    "cat-milk" to { ctx -> fillBowl(ctx, 30) },
    "cat-yawn" to { ctx -> play(ctx, YawnScript(ctx.world.cat)) },
    "cat-tree-bird" to { ctx -> play(ctx, TreeBirdScript(ctx.world.cat)) },
    "cat-reset" to { ctx -> routine(ctx).requestReset() },
)

/**
 * Runs the cat's routine on the cat (option disableScripts) with the milk option (hundredths, the
 * default given) in the bowl: a bowl with milk in it sends the routine's walk to the milk.
 */
private fun fillBowl(ctx: JobContext, milk: Int) {
    GlobalSettings.disableScripts = ctx.flag("disableScripts")
    val bowl = ctx.world.getMilkState()
    bowl.setAmount(ctx.int("milk", milk) / 100f)
    bowl.setBowlVisible(bowl.hasMilk())
    routine(ctx)
}

/** Runs the cat's routine on the cat. */
private fun routine(ctx: JobContext): CatRoutineScript {
    val routine = CatRoutineScript(ctx.world.cat)
    ctx.world.cat.runScript(routine)
    return routine
}

/** Plays the script through the cat's routine, whose wait starts again when it ends. */
private fun play(ctx: JobContext, script: Script) = routine(ctx).playScript(script)
