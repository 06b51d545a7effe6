package village

import app.village.actor.ActorCommands

/** ActorCommands' house steps under the names the sunbathing scene uses. */
object ActorTurn {
    fun Face(delay: Int) = ActorCommands.Turn(delay)
    fun Stop() = ActorCommands.Stop()
}
