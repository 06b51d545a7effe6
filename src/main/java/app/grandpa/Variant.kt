package app.grandpa

/** The bench scene's name for coming out of the house (after a delay in ms). */
typealias Variant = app.village.actor.BaseActorScript.DelayAction
