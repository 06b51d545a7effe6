package action

/** Switches the script to running (true) or walking (false); it ends at once. */
class SetFlag2(private val run: Boolean) : Action() {
    override fun getName(): String = "setFlag2($run)"

    override fun start() {
        script.setMoveMode(if (run) "run" else "walk")
        finish()
    }
}
