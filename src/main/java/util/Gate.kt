package util

/** Lets the first [passes] calls of tryPass() through, then no more. */
class Gate(private var passes: Int) {
    fun tryPass(): Boolean = (passes > 0).also { if (it) passes-- }
}
