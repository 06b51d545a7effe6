package example

import app.grandpa.GrandpaBenchBehavior
import app.grandpa.SceneController
import app.mood.Mood
import app.scene.entrance.DiggingBehavior
import app.scene.entrance.EnterWalkBehavior
import app.scene.entrance.EntranceScript
import app.scene.entrance.IdleWalkBehavior
import app.scene.entrance.InteractionBehavior
import app.scene.entrance.BenchSittingBehavior
import app.scene.entrance.MusicListenBehavior
import app.scene.entrance.SeatedIdleBehavior
import app.village.actor.HumanKind
import human.HumanTraits
import messaging.Messenger
import settings.GlobalSettings

/**
 * The dog's jobs, each played on the dog's routine (EntranceScript) as the program joins them.
 * Options: type (-1..5, the entrance's start type), delay (ms, the entrance walk), disabled (no
 * idle walk), and music, grandpa, grandma: post the music_play, grandpa_bench, grandma_bench flags
 * first.
 */
val dogJobs: Map<String, Job> = mapOf(
    "dog-idle-walk" to { ctx ->
        GlobalSettings.isIdleWalkDisabled = ctx.flag("disabled")
        routine(ctx)
    },
    "dog-entrance" to { ctx -> routine(ctx).walkToPosition(ctx.int("type", -1)) },
    "dog-enter-scene" to { ctx -> routine(ctx).playEntrance() },
    "dog-enter-walk" to { ctx -> routine(ctx).playScript(EnterWalkBehavior(ctx.world.visitor, ctx.int("delay", 0))) },
    "dog-seated" to { ctx -> routine(ctx).playScript(SeatedIdleBehavior(ctx.world.visitor)) },
    "dog-digging" to { ctx -> routine(ctx).playScript(DiggingBehavior(ctx.world.visitor)) },
    "dog-music" to { ctx -> routine(ctx).playScript(MusicListenBehavior(ctx.world.visitor)) },
    "dog-bench" to { ctx ->
        // Where the bench start (type 5) hands the dog to the bench routine.
        val dog = ctx.world.visitor
        val seat = ctx.world.graph.getNode(34).position
        dog.worldX = seat.data[0] - 200f
        dog.worldZ = seat.data[1]
        dog.direction = 2
        dog.setVisible(true)
        routine(ctx).playScript(BenchSittingBehavior(dog))
    },
    "dog-interaction" to { ctx ->
        // Grandpa placed on the bench (flag 1), the dog lying by his seat as the bench routine leaves it.
        grandpaScene(ctx) { c -> GrandpaBenchBehavior(c, ctx.world.grandpa, 0, Mood(), 1) }
        val dog = ctx.world.visitor
        val seat = ctx.world.graph.getNode(34).position
        dog.worldX = seat.data[0] + HumanTraits.getSeatOffsets().getValue(HumanKind.GRANDPA) + 18f
        dog.worldZ = seat.data[1] + 50f
        dog.runScript(InteractionBehavior(dog, HumanKind.GRANDPA))
    },
    "dog-fetch" to { ctx ->
        // Grandpa near node 1 with the sausage by him; the messages then drive the fetch.
        val world = ctx.world
        val spot = world.graph.getNode(1).position
        world.grandpa.worldX = spot.data[0]
        world.grandpa.worldZ = spot.data[1]
        world.grandpa.setVisible(true)
        world.sausage.worldX = spot.data[0] + SceneController.getSausageOffset()
        world.sausage.worldZ = spot.data[1] + 27f
        world.sausage.setVisible(true)
        grandpaScene(ctx, null)
        routine(ctx).playEntrance()
    },
)

/** Runs the dog's routine on the dog, after posting the flags its options ask for. */
private fun routine(ctx: JobContext): IdleWalkBehavior {
    for ((option, flag) in listOf("music" to "music_play", "grandpa" to "grandpa_bench", "grandma" to "grandma_bench")) {
        if (ctx.flag(option)) ctx.world.messenger.post(Messenger.ActorEvent(flag, null, 0, true))
    }
    val dog = ctx.world.visitor
    val routine = EntranceScript(dog)
    dog.runScript(routine)
    return routine
}

/** Runs a SceneController on grandpa (the level script) and plays the scene on it. */
private fun grandpaScene(ctx: JobContext, scene: ((SceneController) -> script.Script)?) {
    val controller = SceneController(ctx.world.grandpa)
    ctx.world.grandpa.runScript(controller)
    scene?.let { controller.playScript(it(controller)) }
}
