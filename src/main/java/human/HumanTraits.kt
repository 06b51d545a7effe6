package human

import app.village.actor.HumanKind

object HumanTraits {
    /** Each human's seat: x offset from the bench node (path node 34). */
    fun getSeatOffsets(): Map<HumanKind, Int> = mapOf(HumanKind.GRANDPA to -60, HumanKind.GRANDMA to 40)
}
