// Plain stand-in for the landscape engine's landscape: its view and context (clock, stage,
// container, thread guard), the camera, the lighting and the audio ambience.
package app.landscape

import geometry.Vector2
import rs.core.EngineLog
import rs.core.Ticker
import script.ScriptSequence

open class Landscape {
    val height = 1600f
    val model = Model()
    val lightModel = Lighting()
    val camera = Camera()
    private val context = LandscapeContext()

    fun getContext(): LandscapeContext = context
    fun getLighting(): Lighting = lightModel

    /** The plain projection: world x shrinks with depth. */
    fun toScreenX(worldX: Float, worldZ: Float): Float = worldX / (1f + worldZ / 1000f)
    fun toWorldX(screenX: Float, worldZ: Float): Float = screenX * (1f + worldZ / 1000f)

    class Model {
        val audio = Audio()
    }

    class Audio {
        val ambience = Ambience()
    }

    class Ambience {
        var enabled = false
            private set
        var volume = 1f
            private set
        var distance = 0f
            private set
        var pan = 0f
            private set

        fun setEnabled(value: Boolean) {
            enabled = value
            EngineLog.add("ambience ${if (value) "on" else "off"}")
        }

        fun setVolume(value: Float) { volume = value }
        fun setDistance(value: Float) { distance = value }
        fun setPan(value: Float) { pan = value }
    }

    class Lighting {
        val state = LightState()

        /** Tints the colour transform by the light at the distance; the stand-in keeps daylight. */
        fun applyLight(ct: FloatArray, distance: Float, kind: String) {}
    }

    class LightState {
        fun getValue(): Float = 1f
    }

    class Camera {
        val viewport = Viewport()
    }

    class Viewport {
        fun getWidth(): Float = 1600f
    }
}

/** The clock, stage and thread guard of a landscape. */
class LandscapeContext {
    val ticker: Ticker get() = Ticker.main
    private val stage = Stage()

    fun getStage(): Stage = stage
    fun getThreadGuard(): ThreadGuard = ThreadGuard

    class Stage {
        fun getRoot(): Stage = this

        /** Puts the actor on the stage. */
        fun addChild(actor: spine.SpineActor) {
            actor.stage = this
        }

        /** Takes the actor off the stage, so it is no longer shown. */
        fun removeChild(actor: spine.SpineActor) {
            actor.stage = null
            actor.setVisible(false)
        }
        fun invalidate() {}
    }

    object ThreadGuard {
        private val owner = Thread.currentThread()
        fun check() = check(Thread.currentThread() === owner) { "Not on the landscape thread" }
    }
}

/** The landscape's display: its container (screen pixels from 0 at the left edge) and level script. */
open class LandscapeView(private val landscape: Landscape) {
    private val container = Container()
    private val script = ScriptSequence()

    fun getLandscape(): Landscape = landscape
    fun getContext(): LandscapeContext = landscape.getContext()
    fun getContainer(): Container = container
    fun getScript(): ScriptSequence = script

    class Container {
        fun globalToLocal(p: Vector2): Vector2 = globalToLocal(p, Vector2(0f))
        fun globalToLocal(p: Vector2, out: Vector2): Vector2 {
            out.data[0] = p.data[0] - 800f
            out.data[1] = p.data[1]
            return out
        }
    }
}
