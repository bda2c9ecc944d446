/*
 * Opens a plain TCP socket to the given host and reads one line of JSON. It reports the first
 * 15-character entry of that line's epcList to the page through onEidReceived, falling back to "No
 * EID found".
 */
package com.draleria.dss

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun runTcpEidFetch(urlString: String, activity: LauncherActivity) {
    var result: String? = null
    try {
        val url = if (urlString.contains("://")) URL(urlString) else URL("http://$urlString")
        val port = if (url.port != -1) url.port else 80
        Socket().use { socket ->
            // A reader that does not connect or answer within 5 s gives no EID.
            socket.connect(InetSocketAddress(url.host, port), 5000)
            socket.soTimeout = 5000
            val json = BufferedReader(InputStreamReader(socket.getInputStream())).readLine()
            val epcArray = JSONObject(json ?: "").optJSONArray("epcList")
            if (epcArray != null) {
                for (i in 0 until epcArray.length()) {
                    val epc = epcArray.getString(i).trim()
                    // Entries are trimmed before the length check, so padded values can still
                    // match, while shorter or longer ones are skipped.
                    if (epc.length == 15) { result = epc; break }
                }
            }
        }
    } catch (e: Exception) { Log.e("TCP", "Error fetching EID", e) }
    val eid = result ?: "No EID found"
    withContext(Dispatchers.Main) {
        // Escape backslashes before quotes so the value stays inside the JS string literal
        activity.webView.evaluateJavascript(
            "onEidReceived('${eid.replace("\\", "\\\\").replace("'", "\\'")}');", null
        )
    }
}
