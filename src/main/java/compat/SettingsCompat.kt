package compat

import android.webkit.WebSettings

/**
 * Adapts WebSettings so that the feature toggle can be set on it.
 */
class SettingsCompat private constructor(private val settings: WebSettings) {

    /**
     * Sets the settings' safe-browsing toggle.
     */
    fun setFeatureEnabled(enabled: Boolean) {
        settings.safeBrowsingEnabled = enabled
    }

    companion object {
        fun adapt(settings: WebSettings): SettingsCompat = SettingsCompat(settings)
    }
}
