package example

import app.village.actor.SpineActorScript
import messaging.Messenger
import platform.Environment
import rs.core.EngineLog
import rs.core.Ticker
import rs.lib.mp.gl.actor.ActorScript
import spine.SpineActor
import kotlin.system.exitProcess

/** Every job of the example, by name; each throws for an option that it does not read. */
val jobs: Map<String, Job> by lazy {
    (seasonJobs + catJobs + dogJobs + grandpaJobs + grandpaOutingJobs)
        .mapValues { (_, job) -> { ctx: JobContext -> job(ctx); ctx.checkRead() } }
}

private const val USAGE = "usage: JOB SECONDS [seed=N] [option=value ...] [MESSAGE@SECONDS[:VALUE][!][/ACTOR] ...]"

/** A message posted at a time of the run, from the named actor (or none); a lasting one is posted as a flag. */
private class Post(val name: String, val at: Double, val value: Int, val lasting: Boolean, val actor: String)

/**
 * Does what the landscape engine would: builds the village, starts one job, advances the clock in
 * steps of 1/30 s for the given seconds, posts the given messages at their times, and prints the log
 * and, once a second, each visible actor's position, direction and track-0 clip.
 */
fun main(args: Array<String>) {
    val job = args.getOrNull(0)?.let { jobs[it] }
    val seconds = args.getOrNull(1)?.toDoubleOrNull()
    if (job == null || seconds == null) usage("jobs: ${jobs.keys.joinToString()}")
    val options = mutableMapOf<String, String>()
    val posts = mutableListOf<Post>()
    for (arg in args.drop(2)) {
        if ('@' in arg) {
            val m = Regex("([\\w-]+)@([0-9.]+)(?::(-?\\d+))?(!)?(?:/(\\w+))?").matchEntire(arg) ?: usage("bad message $arg")
            posts.add(Post(m.groupValues[1], m.groupValues[2].toDouble(), m.groupValues[3].toIntOrNull() ?: 0, m.groupValues[4] == "!", m.groupValues[5]))
        } else {
            val (name, value) = arg.split('=', limit = 2).takeIf { it.size == 2 } ?: usage("bad option $arg")
            options[name] = value
        }
    }
    options.remove("seed")?.let { Environment.seed = it.toIntOrNull() ?: usage("bad seed $it") }
    val land = buildVillage()
    EngineLog.echo = true
    try {
        job(JobContext(land, options))
    } catch (e: IllegalArgumentException) {
        usage(e.message ?: "bad option")
    }
    val world = land.getWorld()
    var nextPrint = 0.0
    while (Ticker.main.timeSeconds < seconds) {
        for (post in posts.filter { it.at <= Ticker.main.timeSeconds }) {
            posts.remove(post)
            val sender = if (post.actor.isEmpty()) null else sender(world.findActor(post.actor) ?: usage("no actor ${post.actor}"))
            world.messenger.post(Messenger.ActorEvent(post.name, sender, post.value, post.lasting))
        }
        if (Ticker.main.timeSeconds >= nextPrint) {
            for (a in listOf(world.grandpa, world.farmer, world.visitor, world.cow, world.cat, world.walker, world.pigActor).filter { it.isVisible }) {
                println(String.format("  %-8s x=%8.1f z=%7.1f dir=%d %s", a.name, a.worldX, a.worldZ, a.direction,
                    a.spineObject.state.getCurrent(0)?.animationName ?: "-"))
            }
            nextPrint += 1.0
        }
        Ticker.main.step()
    }
}

/**
 * The sender of a message that names the actor: its running script (the one its routine runs), or
 * a script on it that is not started when it runs none.
 */
fun sender(actor: SpineActor): SpineActorScript {
    val script = actor.script
    return script as? SpineActorScript ?: (script as? ActorScript)?.subScript as? SpineActorScript
        ?: object : SpineActorScript(actor.name, actor, 0) {}
}

private fun usage(reason: String): Nothing {
    System.err.println(reason)
    System.err.println(USAGE)
    exitProcess(2)
}
