package com.draleria.dss

/**
 * The caller must pass text already escaped for a single-quoted JavaScript string.
 */
fun showTcpWeightOnWebView(activity: LauncherActivity, escaped: String) {
    activity.webView.evaluateJavascript("onWeightReceived('${escaped}');", null)
}
