package behavior

/** A character's mood for a scene: fatigue from 0 to 1 (tired from 0.5) and whether he is happy. */
class Mood(private val fatigue: Float = 0f, private val happy: Boolean = true) {
    fun getFatigue(): Float = fatigue
    fun isTired(): Boolean = fatigue >= 0.5f
    fun isRelaxed(): Boolean = !isTired()
    fun isHappy(): Boolean = happy
}
