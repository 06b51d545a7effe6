package village

import app.village.actor.ActorCommands

/** ActorCommands' house steps under the names the sunbathing scene uses. */
object ActorTurn {
    fun Face(d: Int) = ActorCommands.Turn(d)
    fun Stop() = ActorCommands.Stop()
}
