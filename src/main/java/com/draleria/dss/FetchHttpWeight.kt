/*
 * Posts to a weight scale's HTTP endpoint and pulls the averaged stable and raw masses out of the
 * response text. It builds a JSON status string from them and hands it to notifyWeightReceived on
 * the main thread.
 */
package com.draleria.dss

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun runHttpWeightFetch(
    wai: LauncherActivity.WebAppInterface,
    urlString: String,
    activity: LauncherActivity
) {
    wai.showReaderToast("Connecting to weight scale...")
    val json = try {
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        // Both numbers must be found. For example, "Averaged Stable Mass: 12.5 kg" with "Raw Mass:
        // 12.7 kg" gives status 1 with "12.5" and "12.7", while a missing value gives status 0.
        val stableVal = Regex("Averaged Stable Mass:\\s*([0-9.]+)\\s*kg").find(body)?.groupValues?.get(1)
        val rawVal = Regex("Raw Mass:\\s*([0-9.]+)\\s*kg").find(body)?.groupValues?.get(1)
        if (stableVal != null && rawVal != null)
            """{"status":1,"stablemass":"$stableVal","rawmass":"$rawVal"}"""
        else
            """{"status":0,"error":"Weight not found"}"""
    } catch (e: Exception) {
        wai.showReaderToast(
            "Failed to connect to weight scale: ${e.localizedMessage ?: "unknown error"}",
            isError = true
        )
        // Any failure here, including a connect or read timeout after 5000 ms, yields status 0
        // with the exception message.
        JSONObject()
            .put("status", 0)
            .put("error", e.localizedMessage ?: "unknown error")
            .toString()
    }
    withContext(Dispatchers.Main) { notifyWeightReceived(activity, json) }
}
