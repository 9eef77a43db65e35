package feature

import android.os.Build

/**
 * Platform features that a channel call needs, with the API level that brings each.
 */
enum class FeatureSupport(private val minSdk: Int) {
    SETTINGS_TOGGLE(Build.VERSION_CODES.O);

    /**
     * True where this device's platform has the feature.
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= minSdk

    companion object {
        fun unsupportedOperation(): UnsupportedOperationException =
            UnsupportedOperationException("This feature is not supported on this device.")
    }
}
