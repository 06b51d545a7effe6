// Plain stand-in for the landscape engine's signal.
package rs.core.event

class Signal {
    private val listeners = mutableListOf<() -> Unit>()

    fun add(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun dispatch() {
        for (l in listeners.toList()) l()
    }
}
