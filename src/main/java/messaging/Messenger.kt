/*
 * Routes each posted event by its type string to that type's listeners in subscription order and
 * writes one engine log line per post. Sticky ActorEvent types are kept as flags that hasFlag
 * reads until remove drops them.
 */
package messaging

import app.village.actor.SpineActorScript
import rs.core.EngineLog

/**
 * The village's message bus. Delivery is at once and re-entrant; a sticky post stays a flag
 * until it is removed.
 */
class Messenger {
    /**
     * Called synchronously from post, on the poster's thread and stack.
     */
    interface Listener {
        fun onEvent(e: Any)
    }

    open class Event(@JvmField val type: String) {
        fun getType(): String = type
        fun type(): String = type
        val name: String get() = type
    }

    /**
     * target and actor both return the sender; a code of 0 is left out of the log line.
     */
    class ActorEvent(type: String, val sender: SpineActorScript?, val code: Int = 0, val sticky: Boolean = false) : Event(type) {
        val target: SpineActorScript? get() = sender
        val actor: SpineActorScript? get() = sender

        fun getValue(): Int = code
    }

    private val listeners = mutableMapOf<String, MutableList<Listener>>()
    private val flags = mutableSetOf<String>()

    fun subscribe(type: String, listener: Listener) {
        val list = listeners.getOrPut(type) { mutableListOf() }
        // A second subscribe of the same listener is ignored, so each post reaches it once.
        if (listener !in list) list.add(listener)
    }

    fun addListener(type: String, listener: Listener) = subscribe(type, listener)
    fun register(type: String, listener: Listener) = subscribe(type, listener)

    fun unsubscribe(type: String, listener: Listener) {
        listeners[type]?.remove(listener)
    }

    fun removeListener(type: String, listener: Listener) = unsubscribe(type, listener)

    /** Removes every subscription of the listener. */
    fun unsubscribe(listener: Listener) {
        listeners.values.forEach { it.remove(listener) }
    }

    fun removeListener(listener: Listener) = unsubscribe(listener)
    fun unregister(listener: Listener) = unsubscribe(listener)

    fun post(event: Event) {
        // For example, ActorEvent("interaction_response", s, 1) logs "message:
        // interaction_response 1"; a sticky event adds " (flag)".
        EngineLog.add("message: ${event.type}${if (event is ActorEvent && event.code != 0) " ${event.code}" else ""}${if (event is ActorEvent && event.sticky) " (flag)" else ""}")
        // The flag is set before delivery, so a listener already sees hasFlag true.
        if (event is ActorEvent && event.sticky) flags.add(event.type)
        // Iterates a copy, so listeners may subscribe or unsubscribe during delivery; listeners
        // added this way miss the current event.
        for (listener in listeners[event.type]?.toList() ?: emptyList()) listener.onEvent(event)
    }

    fun send(event: Event) = post(event)
    fun dispatch(event: Event) = post(event)

    fun hasFlag(type: String): Boolean = type in flags
    fun isActive(type: String): Boolean = hasFlag(type)

    fun remove(type: String) {
        // Logs only when the flag was actually set.
        if (flags.remove(type)) EngineLog.add("flag removed: $type")
    }
}
