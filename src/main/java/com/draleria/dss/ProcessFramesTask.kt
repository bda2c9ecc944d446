/*
 * Delivers an EPC string to the page by calling its onEidReceived JavaScript function in the
 * activity's WebView, ignoring any result.
 */
package com.draleria.dss

class ProcessFramesTask(
    private val activity: LauncherActivity,
    private val epc: String
) {
    fun run() {
        // Escape the value so it can be embedded in a single-quoted JavaScript string
        val escapedEpc = epc
            .replace("\\", "\\\\")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("'", "\\'")
        activity.webView.evaluateJavascript("javascript:onEidReceived('$escapedEpc')", null)
    }
}
