/*
 * Reads one weight reading from a scale over TCP and reports it to the page. It opens a socket,
 * takes the first non-blank line, escapes it and passes it to onWeightReceived on the main thread.
 * If connecting or reading fails, it shows an error toast and calls showTcpWeightErrorOnWebView
 * instead.
 */
package com.draleria.dss

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.EOFException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

class FetchTcpWeightTask(
    private val wai: LauncherActivity.WebAppInterface,
    private val host: String,
    private val port: Int,
    private val activity: LauncherActivity
) {
    suspend fun run() {
        wai.showReaderToast("Connecting to weight scale...")

        try {
            // A scale that does not connect or answer within 5 s is reported as a failure.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 5000)
                socket.soTimeout = 5000
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))

                // Wait for the first non-blank line; a scale that closes first is a failure
                var line: String
                do {
                    line = reader.readLine() ?: throw EOFException("scale closed the connection")
                } while (line.isBlank())

                // Escape the value so it can be embedded in a single-quoted JavaScript string
                val safeLine = line
                    .replace("\\", "\\\\")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("'", "\\'")

                withContext(Dispatchers.Main) {
                    showTcpWeightOnWebView(activity, safeLine)
                }
            }
        } catch (e: Exception) {
            // This also catches exceptions thrown by showTcpWeightOnWebView, since that call is inside
            // the try.
            wai.showReaderToast("Failed to connect to weight scale: ${e.localizedMessage ?: "unknown error"}", isError = true)
            withContext(Dispatchers.Main) { showTcpWeightErrorOnWebView(activity, e) }
        }
    }
}
