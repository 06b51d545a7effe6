package app.village.actor

import app.landscape.Landscape
import app.landscape.LandscapeView

/** The village landscape: its view and its one VillageModel with the actors. */
class VillageLandscape : Landscape() {
    val view = LandscapeView(this)
    private val world = VillageModel(this)

    fun getWorld(): VillageModel = world
    fun getVillage(): VillageModel = world

    /** The landscape's scale: half the screen width is SCALE.value times the landscape height. */
    object SCALE {
        const val value = 0.5f
    }

    companion object {
        /** The pseudo-z in front of every actor of the village. */
        fun getFrontPseudoZ(): Float = 10000f
    }
}
