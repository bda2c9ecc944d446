/*
 * Passes a weight reply, quoted as a JS string, to onWeightReceived without switching threads.
 */
package com.draleria.dss

fun notifyWeightReceived(activity: LauncherActivity, jsonResponse: String) {
    activity.webView.evaluateJavascript("onWeightReceived(${org.json.JSONObject.quote(jsonResponse)});", null)
}
