package example

import app.cat.CatRoutineScript
import app.cat.CatWalkBehavior
import app.cat.TreeBirdScript
import app.cat.YawnScript
import platform.GlobalSettings
import script.Script

/**
 * The cat's jobs, each run on the cat's routine as the program joins them: the routine itself
 * (option disableScripts), a walk (options level 0-3, type 0 right edge / 1 left edge), the walk to
 * the milk bowl (options type, level 3 bench side / 2 tree level, milk in hundredths), the yawn,
 * the tree bird scene and the reset.
 */
val catJobs: Map<String, Job> = mapOf(
    "cat-routine" to { ctx ->
        GlobalSettings.disableScripts = ctx.flag("disableScripts")
        routine(ctx)
    },
    "cat-walk" to { ctx ->
        val walk = CatWalkBehavior(ctx.world.cat, ctx.int("type", 0))
        walk.setLevel(ctx.int("level", 0))
        play(ctx, walk)
    },
    "cat-milk" to { ctx ->
        val milk = ctx.world.getMilkState()
        milk.setBowlVisible(true)
        milk.setAmount(ctx.int("milk", 30) / 100f)
        // The cat is out, as the scenes before the walk leave it.
        ctx.world.cat.setVisible(true)
        val walk = CatWalkBehavior(ctx.world.cat, ctx.int("type", 0))
        walk.setQueuedState(walk.BackyardWalkState())
        walk.setLevel(ctx.int("level", CatWalkBehavior.LEVEL_BACKYARD))
        if (walk.getLevel() == CatWalkBehavior.LEVEL_BACKYARD) walk.setEntranceLocation(CatWalkBehavior.LEVEL_BENCH)
        play(ctx, walk)
    },
    "cat-yawn" to { ctx -> play(ctx, YawnScript(ctx.world.cat)) },
    "cat-tree-bird" to { ctx -> play(ctx, TreeBirdScript(ctx.world.cat)) },
    "cat-reset" to { ctx -> routine(ctx).requestReset() },
)

/** Runs the cat's routine on the cat. */
private fun routine(ctx: JobContext): CatRoutineScript {
    val routine = CatRoutineScript(ctx.world.cat)
    ctx.world.cat.runScript(routine)
    return routine
}

/** Plays the script through the cat's routine, whose wait starts again when it ends. */
private fun play(ctx: JobContext, script: Script) = routine(ctx).playScript(script)
