package app.scene.entrance

import app.village.actor.SpineActorScript

/**
 * The ground speed of the clip on track 0 (getAnimSpeed) under the name the dog's walks read. It
 * is an extension, not a member, so the scenes may keep a private animSpeed of their own.
 */
val SpineActorScript.animSpeed: Float get() = getAnimSpeed()
