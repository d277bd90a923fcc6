/*
 * Holds the error codes that grundInKlartext matches to pick a failure reason and tip.
 */
package de.quarinex.pos

/** Fehlercodes der WebView. */
object WebFehlercode {
    /**
     * Values must equal the WebViewClient ERROR_ codes, or errors fall through to the generic
     * text.
     */
    const val BAD_URL = -12
    const val CONNECT = -6
    const val FAILED_SSL_HANDSHAKE = -11
    const val HOST_LOOKUP = -2
    const val IO = -7
    const val PROXY_AUTHENTICATION = -5
    const val TIMEOUT = -8
    const val UNSUPPORTED_SCHEME = -10
}
