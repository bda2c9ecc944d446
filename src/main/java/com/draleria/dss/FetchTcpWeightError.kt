/*
 * Reports a weight failure to the page through onWeightReceived, prefixing the escaped exception
 * message with "Error:".
 */
package com.draleria.dss

fun showTcpWeightErrorOnWebView(activity: LauncherActivity, e: Exception) {
    // Escape the message so it cannot break out of the JS string literal
    val message = (e.localizedMessage ?: "unknown error").replace("\\", "\\\\").replace("'", "\\'")
    activity.webView.evaluateJavascript(
        "onWeightReceived('Error: ${message}');", null
    )
}
