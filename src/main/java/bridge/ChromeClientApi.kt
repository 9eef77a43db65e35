package bridge

/**
 * The WebChromeClient channel group.
 */
object ChromeClientApi {
    val marker = Unit
}
