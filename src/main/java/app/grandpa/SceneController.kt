package app.grandpa

import app.village.actor.PathGraph
import app.village.actor.VillageLandscape
import app.village.actor.VillageModel
import geometry.Vector2
import rs.lib.mp.gl.actor.ActorScript
import script.Script
import spine.SpineActor

/**
 * Grandpa's controller script: it keeps his skin and path finder and plays one scene at a time on
 * him; a scene played while another plays takes its place. While it runs it is the landscape
 * view's current level script, where the dog finds the stick and the sausage.
 */
class SceneController(val actor: SpineActor) : ActorScript(actor) {
    private var skin = "default"
    private var fetching = false
    private val world: VillageModel get() = (actor.landscapeView.getLandscape() as VillageLandscape).getWorld()

    /** The path graph the scenes walk on. */
    val pathFinder: PathGraph get() = world.graph

    /** Grandpa's (x, z), as a fresh copy. */
    val actorPos: Vector2 get() = Vector2(actor.worldX, actor.worldZ)

    /** The skin the scenes dress him in; set before the controller runs. */
    fun setSkin(name: String) {
        skin = name
    }

    fun currentSkin(): String = skin

    fun playScript(script: Script) = runScript(script)

    /** Told by the dog when a fetch of the stick is running. */
    fun setFetching(running: Boolean) {
        fetching = running
    }

    fun getStickActor(): SpineActor? = world.stick
    fun getSausage(): SpineActor? = world.sausage

    override fun onStart() {
        actor.landscapeView.getScript().setCurrentScript(this)
    }

    override fun doFinish() {
        super.doFinish()
        val level = actor.landscapeView.getScript()
        if (level.getCurrentScript() === this) level.setCurrentScript(null)
    }

    companion object {
        /** Where the dog eats the sausage: x from its path node (the dog adds its own z). */
        fun getSausageOffset(): Float = -40f
        /** Where the stick sits in the dog's mouth: y above its origin. */
        fun getStickAttachOffset(): Vector2 = Vector2(0f, 30f)
        /** Where a dropped stick lands: x in front of the dog, y on the ground. */
        fun getStickDropOffset(): Vector2 = Vector2(25f, 0f)
        /** Where the stick is held while caught: x, y from the dog. */
        fun getStickHoldOffset(): Vector2 = Vector2(20f, 25f)
    }
}
