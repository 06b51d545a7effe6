// Plain stand-in for the landscape engine's sound playback: a played sound is logged.
package app.sound

import rs.core.EngineLog

class SoundHandle(val name: String, val loop: Boolean) {
    var pan = 0f
    var isPlaying = true
        private set

    fun stop() {
        if (isPlaying) EngineLog.add("sound stopped: $name")
        isPlaying = false
    }

    companion object {
        fun play(name: String, loop: Boolean = false): SoundHandle {
            EngineLog.add("sound: $name${if (loop) " (loop)" else ""}")
            return SoundHandle(name, loop)
        }
    }
}
