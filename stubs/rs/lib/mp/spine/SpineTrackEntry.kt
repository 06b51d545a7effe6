// Plain stand-in for the landscape engine's Spine track entry: one clip playing on one track.
package rs.lib.mp.spine

class SpineTrackEntry(
    @JvmField val animationName: String,
    @JvmField val loop: Boolean,
    @JvmField val trackDuration: Float,
) {
    @JvmField var trackTime = 0f
    var timeScale = 1f
    /** Seconds the queued entry waits on the one before it; 0 or less waits for its end. */
    var delay = 0f
    var next: SpineTrackEntry? = null
    private var loopsDone = 0
    private val onComplete = mutableListOf<() -> Unit>()

    @get:JvmName("completeFlag")
    val isComplete: Boolean get() = trackTime >= trackDuration

    fun isComplete(): Boolean = isComplete

    fun getAnimationName(): String? = animationName

    fun getTrackTime(): Float = trackTime

    fun setTrackTime(time: Float) {
        trackTime = time
    }

    fun getTrackDuration(): Float = trackDuration

    fun runOnComplete(callback: () -> Unit) {
        onComplete.add(callback)
    }

    /** Advances the clip; the on-complete callbacks run at each end of the clip. */
    internal fun advance(dt: Float) {
        if (!loop && isComplete) return
        trackTime += dt * timeScale
        val ends = if (trackDuration <= 0f) 1 else (trackTime / trackDuration).toInt()
        val due = if (loop) ends else minOf(ends, 1)
        while (loopsDone < due) {
            loopsDone++
            for (c in onComplete.toList()) c()
        }
    }
}
