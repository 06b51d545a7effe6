package logging

import rs.core.p

/** The project's error log, written to the engine log. */
object Log {
    fun error(e: Throwable) = p("error: $e")
}
