package app.village.actor

import action.Action

/**
 * The house steps of the village characters under the names the scenes use: coming out of the
 * door (Turn, Pause, MoveWaitCmd, Face: BaseActorScript.DelayAction), going back in (Stop,
 * PlayAnimCmd: BaseActorScript.IdleAction), and turning to face a direction (Walk).
 */
object ActorCommands {
    enum class PlayMode { FORWARD, RANDOM_FORWARD }

    /** Turns to face the direction (1: -x, 2: +x); it ends once the scene's turn clip, if any, has played. */
    class Walk(private val dir: Int) : Action() {
        override fun getName(): String = "face($dir)"

        override fun start() {
            if (!script.turnTo(dir)) finish()
        }

        override fun update(dt: Float) = script.stopWhen(0, dt)
    }

    fun Turn(delay: Int) = BaseActorScript.DelayAction(delay)
    fun Pause(delay: Int) = Turn(delay)
    fun MoveWaitCmd(delay: Int) = Turn(delay)
    fun Stop() = BaseActorScript.IdleAction()
    fun PlayAnimCmd() = Stop()
}
