package example

import app.village.actor.CowScenarioBinder

/**
 * The season tracks, each bound the way the landscape binds a track when it changes: summer,
 * autumn, winter, and track with option id (any track id; an unknown one binds nothing).
 */
val seasonJobs: Map<String, Job> = mapOf(
    "summer" to { ctx -> CowScenarioBinder(ctx.world).onTrackChanged("summer") },
    "autumn" to { ctx -> CowScenarioBinder(ctx.world).onTrackChanged("autumn") },
    "winter" to { ctx -> CowScenarioBinder(ctx.world).onTrackChanged("winter") },
    "track" to { ctx -> CowScenarioBinder(ctx.world).onTrackChanged(ctx.text("id", "")) },
)
