/*
 * Holds one process-wide WebView and its swappable context wrapper.
 */
package com.draleria.dss

import android.content.MutableContextWrapper
import android.webkit.WebView

object WebViewHolder {
    var webView: WebView? = null
    var contextWrapper: MutableContextWrapper? = null
}
