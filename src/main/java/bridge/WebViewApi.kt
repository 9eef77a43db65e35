package bridge

/**
 * The WebView channel group.
 */
object WebViewApi {
    val marker = Unit
}
