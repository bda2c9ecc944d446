/*
 * Sends "{}" as a JSON POST to a scale URL and passes the reply text, unparsed, to the page's
 * onWeightReceived on the main thread. Any exception replaces the reply with a status-0 error
 * object, so the page callback runs after both success and failure.
 */
package com.draleria.dss

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchHttpJSONWeight(wai: LauncherActivity.WebAppInterface, urlString: String, activity: LauncherActivity) {
    wai.showReaderToast("Connecting to weight scale...")
    var jsonResponse = ""
    try {
        val url = java.net.URL(urlString)
        with(url.openConnection() as java.net.HttpURLConnection) {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            connectTimeout = 5000
            readTimeout = 5000
            
            // Send an empty JSON object as the body
            outputStream.use { os ->
                os.write("{}".toByteArray(Charsets.UTF_8))
                os.flush()
            }

            // Try to read from either standard input stream or error stream
            val stream = if (responseCode in 200..299) {
                inputStream
            } else {
                errorStream
            }
            jsonResponse = stream!!.bufferedReader().use { it.readText() }
            disconnect()
        }
    } catch (e: Exception) {
        wai.showReaderToast("Failed to connect to weight scale: ${e.localizedMessage ?: "unknown error"}", isError = true)
        jsonResponse = org.json.JSONObject().put("status", 0).put("error", e.localizedMessage ?: "unknown error").toString()
    }

    // evaluateJavascript must be called on the WebView's thread, so the call switches to Main.
    withContext(Dispatchers.Main) {
        activity.webView.evaluateJavascript("onWeightReceived(${org.json.JSONObject.quote(jsonResponse)});", null)
    }
}
