package app.grandpa

import app.village.actor.PathGraph
import spine.SpineActor

/** Grandpa's jump at the jump point, played like the run (GrandpaRunScript) with the clip set here. */
class GrandpaJumpScript(controller: SceneController, actor: SpineActor, pathFinder: PathGraph, flags: Int) :
    GrandpaRunScript("grandpa_jump", controller, actor, pathFinder, flags)
