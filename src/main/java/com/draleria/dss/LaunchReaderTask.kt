/*
 * Keeps a polling connection to a reader open while the scope is active. Each pass connects,
 * optionally sends a power command, then repeatedly writes an inventory command and hands the
 * collected frames to processFrames, waiting pollIntervalMillis between polls. An error or closed
 * stream ends the pass: the socket is closed, the connection state is reported, and the loop waits
 * reconnectDelayMillis before retrying. Unparsed bytes are carried from read to read and across
 * passes.
 */
package com.draleria.dss

import android.util.Log
import java.io.BufferedInputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class LaunchReaderTask(
    private val wai: LauncherActivity.WebAppInterface,
    private val activity: LauncherActivity,
    private val host: String,
    private val port: Int,
    private val powerDbm: Int?
) {
    suspend fun run(scope: CoroutineScope) {
        // Unparsed bytes left over from the previous read, kept across reconnects
        var reconnectCarry = ByteArray(0)
        while (scope.isActive) {
            var socket: Socket? = null
            var carry = reconnectCarry
            try {
                wai.showReaderToast("Connecting to reader...")
                socket = Socket().also { activity.socket = it }
                // The read timeout follows waitWindowMillis with a 100 ms floor, so 40 becomes
                // 100. The connect waits at most 3000 ms.
                socket.soTimeout = wai.waitWindowMillis.toInt().coerceAtLeast(100)
                socket.connect(InetSocketAddress(host, port), 3000)
                wai.updateReaderConnection(true, true)
                wai.showReaderToast("Reader connected", true)

                val input = BufferedInputStream(socket.getInputStream())
                val output = socket.getOutputStream()

                powerDbm?.let {
                    try {
                        output.write(wai.buildSetPowerCommand(1, it, false))
                        output.flush()
                        // A failed power setting is only logged. If it throws before this
                        // assignment, carry keeps its earlier bytes.
                        carry = wai.collectFrames(input, carry).pending
                    } catch (e: Exception) {
                        Log.e("Reader", "Set power failed", e)
                    }
                }

                val inventoryCmd = wai.buildInventoryCommand(100)

                while (scope.isActive && socket.isConnected && !socket.isClosed) {
                    output.write(inventoryCmd)
                    output.flush()
                    val batch = wai.collectFrames(input, carry)
                    carry = batch.pending
                    if (batch.closed) break
                    wai.processFrames(batch.frames)
                    delay(wai.pollIntervalMillis)
                }
            } catch (e: Exception) {
                Log.e("Reader", "Reader loop error", e)
                wai.showReaderToast("Failed to connect to reader: ${e.message ?: "unknown error"}", isError = true)
            } finally {
                try {
                    socket?.close()
                } catch (ignored: Exception) {
                }
                // Cleared only while the activity still holds this socket, so a newer socket is
                // never dropped.
                if (activity.socket === socket) activity.socket = null
                // Sampled before the state is cleared: a pass that connected announces the drop.
                val wasConnected = wai.readerConnected
                wai.updateReaderConnection(false, scope.isActive)
                if (wasConnected) wai.showReaderToast("Reader disconnected", true)
            }
            reconnectCarry = carry
            if (!scope.isActive) break
            delay(wai.reconnectDelayMillis)
        }
    }
}
