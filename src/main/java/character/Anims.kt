package character

/** Clip and slot names of the grandpa skeleton that the scenes look up by index. */
object Anims {
    /** Leaving the house: happy, sad, plain; the house plays open_home_out_happy, _sad or open_home_out. */
    val homeAnims = arrayOf("home_out_happy", "home_out_sad", "home_out")

    /** Going in: [0] with the house's open_home_in_scene, [5] with open_scene_pig2, [1] or else [2] with open_home_in. */
    val openAnims = arrayOf("home_in_scene", "home_in", "home_in_plain", "scene_pig", "scene_pig1", "scene_pig2")

    /** Slots shown only in winter. */
    val slotNames = listOf("winter_hat", "winter_scarf")
}

/** Head clip names. */
object HeadAnims {
    fun getNames(): Array<String> = arrayOf("head/idle", "head/nod")
}
