/*
 * The app's start: shows the page in the process-wide WebView and gives it the "Android" bridge.
 * Each bridge call starts one job (EID and weight over HTTP or TCP, the TCP reader loop, the UHF,
 * barcode and LF readers of the handheld), and every result comes back to the page as a call of
 * one of its JavaScript functions.
 *
 * The TCP reader speaks binary frames laid out as
 *   [Head 0xA0][Len][Addr][Cmd][Data...][Check]
 * where Len counts the bytes after itself (Addr through Check) and Check is the two's complement
 * of the sum of every byte from Head through the last data byte. A reply with one data byte is a
 * result code; an inventory reply (0x89) carries FreqAnt, PC, EPC and RSSI per tag and ends with a
 * summary frame.
 */
package com.draleria.dss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.draleria.dss.device.DeviceBarcode
import com.draleria.dss.device.DeviceLf
import com.draleria.dss.device.DeviceUhf
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one WebView for the whole process through WebViewHolder, so each new instance takes over
 * the existing page instead of building a new one.
 */
class LauncherActivity : ComponentActivity() {
    lateinit var webView: WebView
    /**
     * processFrames compares each inventory EPC with this value; an equal EPC is only logged, so a
     * tag that stays in the field starts ProcessFramesTask once, until a different tag is read.
     */
    var lastEpc = ""
    /**
     * Takes the old lastEpc whenever a different EPC replaces it, so it trails lastEpc by one
     * distinct tag.
     */
    var previousEpc = ""
    /**
     * Volatile so that a socket set or cleared on one thread is seen at once by the others.
     */
    @Volatile var socket: Socket? = null
    /**
     * The running TCP reader job; startReader checks it so that a second call starts nothing while
     * this job is active.
     */
    var readingJob: Job? = null

    /**
     * Passes vendor scanner results that arrive as broadcasts to the page; an intent without the
     * result extra is dropped.
     */
    private val vendorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val data = intent?.getStringExtra(DeviceBarcode.VENDOR_RESULT_EXTRA) ?: return
            callPage("onBarcode", JSONObject().put("data", data))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One MutableContextWrapper lives as long as the kept WebView. Its base is pointed at this
        // activity so the WebView works with a live activity context, and onDestroy points it back
        // at the application context.
        val wrapper = WebViewHolder.contextWrapper ?: MutableContextWrapper(this)
        WebViewHolder.contextWrapper = wrapper
        wrapper.baseContext = this
        val kept = WebViewHolder.webView
        // Only the first creation in the process builds a WebView and enables JavaScript; later
        // instances reuse the one in WebViewHolder, settings included.
        webView = kept ?: WebView(wrapper).also {
            it.settings.javaScriptEnabled = true
            WebViewHolder.webView = it
        }
        // A kept WebView still carries the interface bound to an earlier activity, so that
        // interface is replaced by one whose inner class points at this instance.
        webView.removeJavascriptInterface("Android")
        webView.addJavascriptInterface(WebAppInterface(), "Android")
        // An added interface reaches the page only after a load, so a reused WebView is reloaded;
        // a new one loads the bundled index page.
        if (kept == null) webView.loadUrl("file:///android_asset/index.html") else webView.reload()
        (webView.parent as? ViewGroup)?.removeView(webView)
        // A view can have only one parent, so the reused WebView is first detached from the
        // previous activity's layout before it becomes this activity's content.
        setContentView(webView)

        // Each device object keeps one callback per event, so every onCreate replaces them with
        // lambdas that reach this instance's page.
        DeviceUhf.onTagBatch = { callPage("onUhfTags", it) }
        DeviceUhf.onStatus = { callPage("onUhfStatus", it) }
        DeviceUhf.onReaderTaken = {
            Toast.makeText(this, "UHF reader taken by another app", Toast.LENGTH_LONG).show()
        }
        DeviceBarcode.onBarcode = { callPage("onBarcode", it) }
        DeviceBarcode.onStatus = { callPage("onBarcodeStatus", it) }
        // An LF read first runs ProcessFramesTask with the raw value. It then goes to the page as
        // a one-element tag array built by DeviceLf.tagJson.
        DeviceLf.onTag = {
            ProcessFramesTask(this, it).run()
            callPage("onUhfTags", JSONArray().put(DeviceLf.tagJson(it)))
        }
        // Exported so that broadcasts from other apps are delivered to vendorReceiver; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(
            this, vendorReceiver, IntentFilter(DeviceBarcode.VENDOR_RESULT_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onResume() {
        super.onResume()
        // Each return to the front resumes the LF reader and suppresses the OEM scanner; onPause
        // undoes both.
        DeviceLf.resume(this)
        DeviceBarcode.suppressOemScanner(this)
    }

    override fun onPause() {
        // Device work is paused before super.onPause, the reverse of the order in onResume.
        DeviceUhf.pause()
        DeviceLf.pause(this)
        DeviceBarcode.restoreOemScanner(this)
        super.onPause()
    }

    override fun onDestroy() {
        // The UHF and barcode readers are released for good here, whereas onPause only pauses UHF.
        DeviceUhf.release()
        DeviceBarcode.release()
        // Pairs with the registration in onCreate, so each instance removes only its own receiver.
        unregisterReceiver(vendorReceiver)
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The WebView outlives this activity in WebViewHolder. Once it is detached, the wrapper's
        // base moves to the application context so the WebView stops referring to the destroyed
        // activity.
        WebViewHolder.contextWrapper?.baseContext = applicationContext
        super.onDestroy()
    }

    /**
     * The payload is inserted through its toString. A JSONObject or JSONArray becomes a literal, a
     * Boolean becomes true or false, and a String goes in unquoted, so callers pass JSON values.
     * Example: callPage("onReaderConnection", false) runs onReaderConnection(false);.
     */
    private fun callPage(function: String, payload: Any) {
        webView.evaluateJavascript("$function($payload);", null)
    }

    inner class WebAppInterface {
        private val activity = this@LauncherActivity

        /**
         * Volatile because the reader job may write it on an IO thread while other threads read
         * it.
         */
        @Volatile var readerConnected = false
        /**
         * The length of one collectFrames read window.
         */
        val waitWindowMillis: Long = 300
        val pollIntervalMillis: Long = 200
        val reconnectDelayMillis: Long = 1000

        /**
         * Logs at error, info or debug level, with error winning when both flags are set. It then
         * shows a toast on the UI thread, long for errors and short otherwise, so it can be called
         * from any thread.
         */
        fun showReaderToast(message: String, isSuccess: Boolean = false, isError: Boolean = false) {
            when {
                isError -> Log.e("Reader", message)
                isSuccess -> Log.i("Reader", message)
                else -> Log.d("Reader", message)
            }
            runOnUiThread {
                Toast.makeText(activity, message, if (isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Records the state even when notify is false; only a notifying call reaches the page, as
         * onReaderConnection(true) or onReaderConnection(false).
         */
        fun updateReaderConnection(connected: Boolean, notify: Boolean) {
            readerConnected = connected
            if (notify) runOnUiThread { callPage("onReaderConnection", connected) }
        }

        /**
         * persist selects command 0x76 instead of 0x66, and dbm is the single data byte, so only
         * its low eight bits are sent.
         */
        fun buildSetPowerCommand(address: Int, dbm: Int, persist: Boolean): ByteArray =
            frame(address, if (persist) 0x76 else 0x66, dbm)

        /**
         * Addressed to 0xFF, with repeat as the one data byte.
         */
        fun buildInventoryCommand(repeat: Int): ByteArray = frame(0xFF, 0x89, repeat)

        /**
         * Len is data.size + 3, counting Addr, Cmd and Check. ByteArray.sum adds signed bytes, but
         * the total is the same modulo 256, so negating it and keeping the low byte gives the
         * check. Example: frame(0xFF, 0x89, 1) builds A0 04 FF 89 01; the signed sum is -211, so
         * Check is 0xD3, and all six bytes sum to 768, which is 0 modulo 256.
         */
        private fun frame(address: Int, command: Int, vararg data: Int): ByteArray {
            val body = byteArrayOf(0xA0.toByte(), (data.size + 3).toByte(), address.toByte(), command.toByte()) +
                ByteArray(data.size) { data[it].toByte() }
            return body + (-body.sum()).toByte()
        }

        /**
         * Starts from the carry left by the previous call, adds the bytes read within
         * waitWindowMillis, and cuts the result into whole frames of Len + 2 bytes. A read of -1
         * ends the window and marks the batch closed, while a SocketTimeoutException ends it and
         * keeps the bytes read so far.
         */
        internal fun collectFrames(input: BufferedInputStream, carry: ByteArray): RfidFrameBatch {
            val bytes = ByteArrayOutputStream().apply { write(carry) }
            val buffer = ByteArray(1024)
            // The deadline is checked only between reads, so a blocking read can run past it until
            // data arrives or the socket's own timeout fires.
            val deadline = System.nanoTime() + waitWindowMillis * 1_000_000
            var closed = false
            try {
                while (System.nanoTime() < deadline) {
                    val n = input.read(buffer)
                    if (n == -1) { closed = true; break }
                    bytes.write(buffer, 0, n)
                }
            } catch (_: SocketTimeoutException) {
            }
            val all = bytes.toByteArray()
            val frames = mutableListOf<ByteArray>()
            var i = 0
            while (i < all.size) {
                // Bytes before a head are dropped; they are not carried over.
                if (all[i] != 0xA0.toByte()) { i++; continue }
                // A head that is the last byte cannot give its length yet, so it stays in the
                // carry.
                if (i + 1 >= all.size) break
                // Example: A0 03 at index i gives end i + 5, that is Head, Len and three more
                // bytes. If only A0 05 and one more byte remain, end exceeds the size and those
                // three bytes become the carry.
                val end = i + 2 + (all[i + 1].toInt() and 0xFF)
                if (end > all.size) break
                frames.add(all.copyOfRange(i, end))
                i = end
            }
            // Everything from the first incomplete frame onward is carried to the next call; when
            // all bytes formed frames, the carry is empty.
            return RfidFrameBatch(frames, all.copyOfRange(i, all.size), closed)
        }

        /**
         * Rejects frames under five bytes, frames whose Len disagrees with their size, and frames
         * whose byte sum is nonzero. For a well-formed frame the sum includes Check and so is 0
         * modulo 256.
         */
        internal fun parseFrame(frame: ByteArray): RfidReaderMessage {
            if (frame.size < 5 || (frame[1].toInt() and 0xFF) != frame.size - 2 ||
                (frame.sum() and 0xFF) != 0
            ) return RfidReaderMessage.Invalid
            val command = frame[3].toInt() and 0xFF
            // Data is everything between Cmd and Check, so a five-byte frame has no data and
            // becomes Raw with an empty hex string.
            val data = frame.copyOfRange(4, frame.size - 1)
            // A single data byte is read as a result code whatever the command, and is named from
            // STATUS_MEANINGS or as Unknown status.
            if (data.size == 1) {
                val code = data[0].toInt() and 0xFF
                return RfidReaderMessage.Status(code, STATUS_MEANINGS[code] ?: "Unknown status")
            }
            if (command == 0x89 && data.size >= 4) {
                // PC is the two bytes after FreqAnt, and its top five bits give the EPC length in
                // 16-bit words. Data must therefore hold FreqAnt, PC, those words and RSSI.
                // Example: PC 0x3000 gives 6 words, which is 12 EPC bytes and 16 data bytes.
                val pc = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                if (data.size == 4 + (pc shr 11) * 2) {
                    val epc = hex(data.copyOfRange(3, data.size - 1))
                    // RSSI is the unsigned last byte negated, so 0x3C reads as -60.0. The antenna
                    // number is the low two bits of FreqAnt plus one, giving 1 to 4.
                    val rssi = -(data.last().toInt() and 0xFF).toDouble()
                    return RfidReaderMessage.Inventory(epc, rssi, (data[0].toInt() and 0x03) + 1, pc)
                }
            }
            // Every other frame is kept as its command and hex data, including the inventory
            // summary and any inventory reply whose length does not match its PC.
            return RfidReaderMessage.Raw(command, hex(data))
        }

        /**
         * Upper-case hex, two digits per byte, with no separators.
         */
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

        /**
         * For each new EPC, previousEpc and lastEpc shift and ProcessFramesTask is posted to the
         * UI thread with that EPC. Repeats of lastEpc and all other messages are only logged.
         */
        internal fun processFrames(frames: List<ByteArray>) {
            for (frame in frames) {
                val message = parseFrame(frame)
                if (message is RfidReaderMessage.Inventory && message.epc != lastEpc) {
                    previousEpc = lastEpc
                    lastEpc = message.epc
                    runOnUiThread { ProcessFramesTask(activity, message.epc).run() }
                } else {
                    Log.d("Reader", message.toString())
                }
            }
        }

        /**
         * Each fetch returns at once and the job calls the page when it is done. The
         * three-argument fetchHttpEid called here is a separate function, not this method.
         */
        @JavascriptInterface
        fun fetchHttpEid(url: String) {
            lifecycleScope.launch(Dispatchers.IO) { fetchHttpEid(this@WebAppInterface, url, activity) }
        }

        @JavascriptInterface
        fun fetchTcpEid(url: String) {
            lifecycleScope.launch(Dispatchers.IO) { runTcpEidFetch(url, activity) }
        }

        @JavascriptInterface
        fun fetchHttpJsonWeight(url: String) {
            lifecycleScope.launch(Dispatchers.IO) { fetchHttpJSONWeight(this@WebAppInterface, url, activity) }
        }

        @JavascriptInterface
        fun fetchHttpWeight(url: String) {
            lifecycleScope.launch(Dispatchers.IO) { runHttpWeightFetch(this@WebAppInterface, url, activity) }
        }

        @JavascriptInterface
        fun fetchTcpWeight(host: String, port: Int) {
            lifecycleScope.launch(Dispatchers.IO) { FetchTcpWeightTask(this@WebAppInterface, host, port, activity).run() }
        }

        @JavascriptInterface
        fun startReader(host: String, port: Int, powerDbm: Int) {
            // A repeat call does nothing while the job is active; a finished or cancelled job is
            // replaced.
            if (readingJob?.isActive == true) return
            // A powerDbm of zero or less becomes null, so the task starts without a power value.
            // run gets this coroutine scope, which lifecycleScope cancels when the activity is
            // destroyed.
            readingJob = lifecycleScope.launch(Dispatchers.IO) {
                LaunchReaderTask(this@WebAppInterface, activity, host, port, powerDbm.takeIf { it > 0 }).run(this)
            }
        }

        @JavascriptInterface
        fun stopReader() {
            // Launched on lifecycleScope's main dispatcher rather than IO; the two-argument
            // stopReader is a separate function.
            lifecycleScope.launch { stopReader(activity, this@WebAppInterface) }
        }

        @JavascriptInterface
        fun uhfInfo(): String = DeviceUhf.info(activity).toString()

        /**
         * let discards ensureReady's result, so the settings are read whether or not the reader
         * came up; scanSingle, barcodeStartScan and barcodeSetTimeout follow the same pattern.
         */
        @JavascriptInterface
        fun uhfSettings(): String = DeviceUhf.ensureReady(activity).let { DeviceUhf.settings().toString() }

        /**
         * A malformed json string makes JSONObject throw before any setting is applied.
         */
        @JavascriptInterface
        fun uhfApplySettings(json: String): String =
            DeviceUhf.ensureReady(activity).let { DeviceUhf.applySettings(JSONObject(json)).toString() }

        @JavascriptInterface
        fun uhfScanSingle() = DeviceUhf.ensureReady(activity).let { DeviceUhf.scanSingle() }

        /**
         * && stops at a false ensureReady, so inventory starts only on a ready reader.
         */
        @JavascriptInterface
        fun uhfStartInventory(): Boolean = DeviceUhf.ensureReady(activity) && DeviceUhf.startInventory()

        @JavascriptInterface
        fun uhfStopInventory(): Boolean = DeviceUhf.stopInventory()

        @JavascriptInterface
        fun uhfSetEpcFormat(format: String): String = DeviceUhf.setEpcFormat(format)

        @JavascriptInterface
        fun barcodeInfo(): String = DeviceBarcode.info(activity).toString()

        @JavascriptInterface
        fun barcodeStartScan(): Boolean = DeviceBarcode.ensureReady(activity).let { DeviceBarcode.startScan() }

        @JavascriptInterface
        fun barcodeStopScan() = DeviceBarcode.stopScan()

        @JavascriptInterface
        fun barcodeEnableVendor() = DeviceBarcode.enableVendorScanner(activity)

        @JavascriptInterface
        fun barcodeStartVendorScan(): Boolean = DeviceBarcode.startVendorScan(activity)

        @JavascriptInterface
        fun barcodeStopVendorScan() = DeviceBarcode.stopVendorScan(activity)

        @JavascriptInterface
        fun barcodeSuppressOem() = DeviceBarcode.suppressOemScanner(activity)

        @JavascriptInterface
        fun barcodeRestoreOem() = DeviceBarcode.restoreOemScanner(activity)

        @JavascriptInterface
        fun barcodeForceRestoreOem() = DeviceBarcode.forceRestoreOemScanner(activity)

        @JavascriptInterface
        fun barcodeSetTimeout(seconds: Int) = DeviceBarcode.ensureReady(activity).let { DeviceBarcode.setTimeout(seconds) }

        /**
         * Runs on the main thread like the other LF state changes, and marks the trigger as seen
         * before the press is issued.
         */
        @JavascriptInterface
        fun lfTriggerPress(continuous: Boolean) = runOnUiThread {
            DeviceLf.markTriggerSeen(activity)
            DeviceLf.triggerPress(activity, continuous)
        }

        @JavascriptInterface
        fun lfTriggerAbort() = runOnUiThread { DeviceLf.triggerAbort(activity) }

        @JavascriptInterface
        fun lfSetActive(on: Boolean) = runOnUiThread { DeviceLf.setActive(activity, on) }

        @JavascriptInterface
        fun lfTakeTriggerControl() = runOnUiThread { DeviceLf.takeTriggerControl(activity) }

        /**
         * Set directly from the bridge thread, unlike the posted LF calls.
         */
        @JavascriptInterface
        fun lfSetDeliverAll(on: Boolean) { DeviceLf.deliverAll = on }

        @JavascriptInterface
        fun lfWelfDisabled(): Boolean = DeviceLf.isWelfDisabled(activity)

        /**
         * Opens the system screen given by DeviceLf.enableWelfIntent; the page can check
         * lfWelfDisabled first.
         */
        @JavascriptInterface
        fun lfEnableWelf() = startActivity(DeviceLf.enableWelfIntent())

        @JavascriptInterface
        fun lfOpenScanApp(): Boolean = DeviceLf.openApp(activity, DeviceLf.WESCAN_PACKAGE)

        @JavascriptInterface
        fun lfInfo(): String = DeviceLf.info().toString()
    }

    private companion object {
        /**
         * Names the result codes of one-byte replies; parseFrame calls any other code Unknown
         * status.
         */
        val STATUS_MEANINGS = mapOf(
            0x10 to "Command succeeded",
            0x11 to "Command failed",
            0x20 to "MCU reset error",
            0x21 to "CW on error",
            0x22 to "Antenna missing",
            0x23 to "Write flash error",
            0x24 to "Read flash error",
            0x25 to "Set output power error",
            0x31 to "Inventory error",
            0x36 to "No tag",
            0x41 to "Parameter invalid",
        )
    }
}
