// Plain stand-in for the landscape engine's Spine display actor: a named actor with a world
// position, a screen x through the landscape's projection, a skeleton, and the script it runs.
package spine

import app.landscape.LandscapeView
import geom.Vector3
import geometry.Vector2
import rs.core.EngineLog
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import script.Script

class SpineActor(name: String, val landscapeView: LandscapeView, skeletonName: String = name) : Actor(name) {
    @JvmField val spineObject = SpineObject(skeletonName, name)
    @JvmField var worldX = 0f
    @JvmField var worldY = 0f
    @JvmField var worldZ = 0f
    @JvmField var scale = 1f
    @JvmField var rotation = 0f
    @JvmField var direction = 1
    @JvmField var layer = 0
    @JvmField var pseudoZ = 0f
    @JvmField var flipX = false
    @JvmField var stage: Any? = null
    var script: Script? = null
        private set
    private var loaded = false
    private val loadedCallbacks = mutableListOf<() -> Unit>()

    var isVisible = false
        @JvmName("visibleFlag") get
        @JvmName("assignVisible") set(value) {
            if (field != value) EngineLog.add("$name: ${if (value) "shown" else "hidden"}")
            field = value
        }

    var visible: Boolean
        @JvmName("visibleValue") get() = isVisible
        @JvmName("assignVisibleValue") set(value) {
            isVisible = value
        }

    /** The screen x: world x through the landscape's projection at the current depth. */
    var screenX: Float
        get() = landscapeView.getLandscape().toScreenX(worldX, worldZ)
        @JvmName("assignScreenX") set(value) {
            worldX = landscapeView.getLandscape().toWorldX(value, worldZ)
        }

    val screenWidth: Float get() = landscapeView.getLandscape().toScreenX(120f, worldZ)

    fun isVisible(): Boolean = isVisible
    fun setVisible(value: Boolean) { isVisible = value }
    fun getWorldX(): Float = worldX
    fun getWorldY(): Float = worldY
    fun getWorldZ(): Float = worldZ
    fun setWorldX(value: Float) { worldX = value }
    fun setWorldY(value: Float) { worldY = value }
    fun setWorldZ(value: Float) { worldZ = value }
    fun setScreenX(value: Float) { screenX = value }
    fun getScale(): Float = scale
    fun getDirection(): Int = direction
    fun setDirection(value: Int) { direction = value }
    fun setLayer(value: Int) { layer = value }
    fun setPseudoZ(value: Float) { pseudoZ = value }
    fun setFlipX(value: Boolean) { flipX = value }
    fun getWorldPositionXZ(): Vector2 = Vector2(worldX, worldZ)
    fun setWorldPositionXZ(p: Vector2) {
        worldX = p.data[0]
        worldZ = p.data[1]
    }
    fun getWorldPosition(): Vector3 = Vector3(worldX, worldY, worldZ)
    fun setWorldPosition(p: Vector3) {
        worldX = p.data[0]
        worldY = p.data[1]
        worldZ = p.data[2]
    }

    /** Distance from the camera, in meters, for the lighting. */
    fun getDistanceMeters(): Float = 10f + worldZ / 100f

    fun getAttachments(): SpineObject = spineObject

    /** Runs the script on this actor in place of the one it runs. */
    fun runScript(s: Script) {
        script?.dismiss()
        script = s
        s.start()
    }

    /** Marks the actor loaded and runs what waited for it. */
    fun setLoaded() {
        loaded = true
        val callbacks = loadedCallbacks.toList()
        loadedCallbacks.clear()
        callbacks.forEach { it() }
    }

    fun whenLoaded(callback: () -> Unit) {
        if (loaded) callback() else loadedCallbacks.add(callback)
    }

    fun whenReady(callback: (SpineActor) -> Unit) = whenLoaded { callback(this) }

    fun setOnLoaded(callback: () -> Unit) = whenLoaded(callback)

    fun addListener(callback: () -> Unit) = whenLoaded(callback)
}
