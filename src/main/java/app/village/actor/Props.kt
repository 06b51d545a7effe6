package app.village.actor

import human.HumanTraits
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import spine.SpineActor

/** The house: its actor (the door) and the door clips played on it; track 0 the door, track 1 the mini scenes' doors. */
class HouseController(val mainActor: SpineActor?) {
    fun hasAnimation(name: String): Boolean = mainActor?.spineObject?.state?.hasAnimation(name) == true

    /** Plays the clip now; null when there is no house or it lacks the clip. */
    fun playAnimation(name: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry? = play(0, name, timeScale, loop)

    /** Sets the clip the house goes on with once the playing one ends. */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry? =
        mainActor?.spineObject?.state?.addAnimation(0, name, loop, 0f)?.also { it.timeScale = timeScale }

    /** Opens the door for a mini scene with the clip of that name. */
    fun openDoor(name: String, timeScale: Float) {
        if (play(1, name, timeScale, false) == null) p("house: no door $name")
    }

    private fun play(track: Int, name: String, timeScale: Float, loop: Boolean): SpineTrackEntry? =
        mainActor?.spineObject?.state?.setAnimation(track, name, loop)?.also { it.timeScale = timeScale }
}

/** The chickens: they come to feed when grandpa throws them grain (logged). */
class Chickens {
    fun trigger(n: Int) = p("chickens: feed $n")

    fun feed(n: Int) = trigger(n)
}

/** The bench at path node 34: each human's seat x offset from the node. */
class BenchLocator {
    fun findX(actor: SpineActor): Float {
        val human = HumanKind.entries.firstOrNull { it.name.equals(actor.name, ignoreCase = true) }
        return HumanTraits.getSeatOffsets()[human]?.toFloat() ?: 0f
    }

    fun locateX(actor: SpineActor): Float = findX(actor)
}
