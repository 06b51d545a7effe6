package settings

/** Host-wide switches and the playback speed (the example may set them). */
object GlobalSettings {
    var disableScripts = false
    var isIdleWalkDisabled = false
    var isLowQuality = false
    var speed = 1f

    fun getTimeScale(): Float = speed
}
