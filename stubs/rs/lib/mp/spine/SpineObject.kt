// Plain stand-in for the landscape engine's Spine object: it keeps tracks of clips whose names and
// durations come from a placeholder skeleton file (skeletons/NAME.txt, a `name seconds` line per
// animation), advances them on the simulated clock and logs every visible change.
package rs.lib.mp.spine

import rs.core.EngineLog
import rs.core.Ticker

class SpineObject(skeletonName: String, private val owner: String = skeletonName) {
    private var animations: Map<String, Float> = load(skeletonName)
    private var skeletonFile = skeletonName.removeSuffix(".skel")
    @JvmField val state = AnimationState()
    @JvmField val skeleton = Skeleton()
    var isPlaying = true
    private val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
    val slotColors = mutableMapOf<String, FloatArray>()
    val attachments = mutableMapOf<String, String>()

    init {
        Ticker.main.add { dt -> if (isPlaying) update(dt / 1000f) }
    }

    fun getState(): AnimationState = state

    inner class AnimationState {
        private val tracks = arrayOfNulls<SpineTrackEntry>(8)

        fun hasAnimation(name: String): Boolean = animations.containsKey(name)

        fun getAnimationDuration(name: String): Float = animations[name] ?: 0f

        fun getCurrent(track: Int): SpineTrackEntry? = tracks.getOrNull(track)

        /** Plays the clip now, mixed in over mix seconds; an unlisted clip gives no entry and leaves the track as it is. */
        fun setAnimation(track: Int, name: String, loop: Boolean, mix: Float = 0f): SpineTrackEntry? {
            val duration = animations[name] ?: return null
            val entry = SpineTrackEntry(name, loop, duration)
            tracks[track] = entry
            EngineLog.add("$owner: track $track plays $name${if (loop) " (loop)" else ""}${if (mix > 0f) " (mix $mix)" else ""}")
            return entry
        }

        /** Queues the clip after the track's last entry; an unlisted clip gives no entry. */
        fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry? {
            var last = tracks[track] ?: return setAnimation(track, name, loop)
            val duration = animations[name] ?: return null
            while (true) last = last.next ?: break
            val entry = SpineTrackEntry(name, loop, duration)
            entry.delay = delay
            last.next = entry
            return entry
        }

        fun clearTrack(track: Int) {
            if (tracks[track] != null) EngineLog.add("$owner: track $track cleared")
            tracks[track] = null
        }

        fun clearTracks() {
            for (i in tracks.indices) clearTrack(i)
        }

        internal fun update(dt: Float) {
            for (i in tracks.indices) {
                val entry = tracks[i] ?: continue
                entry.advance(dt)
                val next = entry.next ?: continue
                val wait = if (next.delay > 0f) next.delay else entry.trackDuration
                if (entry.trackTime >= wait) {
                    tracks[i] = next
                    EngineLog.add("$owner: track $i plays ${next.animationName}${if (next.loop) " (loop)" else ""}")
                }
            }
        }
    }

    inner class Skeleton {
        var skin = "default"
            private set

        fun setSkin(name: String) {
            skin = name
            EngineLog.add("$owner: skin $name")
        }

        fun setToSetupPose() {}
    }

    /** Loads another skeleton; the one already loaded is kept as it is. */
    fun setSkeleton(name: String) {
        if (name.removeSuffix(".skel") == skeletonFile) return
        skeletonFile = name.removeSuffix(".skel")
        animations = load(name)
        state.clearTracks()
        EngineLog.add("$owner: skeleton $name")
    }

    fun setAnimation(track: Int, name: String, loop: Boolean, flag: Boolean = false): SpineTrackEntry =
        state.setAnimation(track, name, loop) ?: throw IllegalArgumentException("No animation $name on $owner")

    fun setAttachment(slot: String, attachment: String) {
        if ((attachments[slot] ?: "") != attachment) EngineLog.add("$owner: slot $slot attachment ${attachment.ifEmpty { "(none)" }}")
        attachments[slot] = attachment
    }

    fun setSlotColorTransform(slot: String, transform: FloatArray, flag: Boolean = false) {
        slotColors[slot] = transform.copyOf()
    }

    fun requestColorTransform(): FloatArray = colorTransform.copyOf()

    fun setColorTransform(transform: FloatArray) {
        transform.copyInto(colorTransform)
    }

    fun applyColorTransform() {}

    fun setUseCulling(culling: Boolean) {}

    fun update(dt: Float) = state.update(dt)

    companion object {
        private fun load(name: String): Map<String, Float> {
            val file = "skeletons/" + name.removeSuffix(".skel") + ".txt"
            val text = SpineObject::class.java.classLoader.getResource(file)?.readText() ?: return emptyMap()
            return text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .associate { line -> line.substringBeforeLast(' ').trim() to line.substringAfterLast(' ').toFloat() }
        }
    }
}
