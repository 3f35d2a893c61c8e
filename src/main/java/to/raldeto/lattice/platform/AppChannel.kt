package to.raldeto.lattice.platform

/**
 * App-channel facts for this platform's install: the version label and
 * whether this is a development build.
 */
internal object AppChannel {
    const val appVersion: String = "0.1.0-android"
    /**
     * Always false here, so development-only paths never run on this build.
     */
    fun isDev(): Boolean = false
}
