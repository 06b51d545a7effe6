package app.village.actor

/** Where a character looks: at a target actor for a while, or around; Stop drops the target as he goes in. */
object Targeting {
    enum class TargetMode { TARGET, RANDOM }

    fun Stop() = BaseActorScript.IdleAction()
}
