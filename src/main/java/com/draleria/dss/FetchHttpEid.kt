/*
 * Sends a POST with an empty body to an RFID reader URL, reads the "eid" field from the JSON
 * reply, and passes it to the page's onEidReceived on the main thread. A new EID moves the
 * activity's lastEpc into previousEpc and becomes the new lastEpc. An empty result sends the error
 * text through the same callback instead.
 */
package com.draleria.dss

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchHttpEid(wai: LauncherActivity.WebAppInterface, urlString: String, activity: LauncherActivity) {
    wai.showReaderToast("Connecting to reader...")
    var fetchedEid = ""
    var errorMsg: String? = null
    try {
        val targetUrl = if (urlString.contains("://")) urlString else "http://$urlString"
        val url = java.net.URL(targetUrl)
        with(url.openConnection() as java.net.HttpURLConnection) {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 5000
            readTimeout = 5000
            
            // Write an empty request body
            outputStream.use { it.write(ByteArray(0)) }

            val responseText = inputStream.bufferedReader().use { it.readText() }
            disconnect()
            val json = JSONObject(responseText)
            // A missing "eid" key yields "", which leads to the failure branch below.
            fetchedEid = json.optString("eid", "")
        }
    } catch (e: Exception) {
        errorMsg = e.localizedMessage ?: "Unknown error fetching EID"
    }

    // Report a new EID, or report a failure when no EID was read.
    if (fetchedEid.isNotEmpty() && fetchedEid != activity.lastEpc) {
        activity.previousEpc = activity.lastEpc
        activity.lastEpc = fetchedEid
        wai.showReaderToast("Reader connected", isSuccess = true)
        withContext(Dispatchers.Main) {
            activity.webView.evaluateJavascript("onEidReceived(${JSONObject.quote(fetchedEid)});", null)
        }
    } else if (fetchedEid.isEmpty()) {
        val finalError = errorMsg ?: "Unknown error fetching EID"
        wai.showReaderToast("Failed to connect to reader: $finalError", isError = true)
        withContext(Dispatchers.Main) {
            activity.webView.evaluateJavascript("onEidReceived(${JSONObject.quote(finalError)});", null)
        }
    }
        
}
