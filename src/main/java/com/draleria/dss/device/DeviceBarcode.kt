/*
 * Controls a device barcode scanner through two separate paths held in one singleton. One path is
 * a BarcodeDecoder that ensureReady opens on first use and that startScan, stopScan and release
 * drive. The other is the vendor BarcodeUtility scanner service, which this code closes so the
 * trigger key reaches the app, reopens, or sets up to broadcast results. Decoder results become
 * JSON objects that are posted to the main looper for onBarcode, while start errors and decode
 * failures reach onStatus through pushStatus. The decoder, its one-shot resolved flag and
 * initError are guarded by lock; scanning and oemSuppressed are volatile flags.
 */
package com.draleria.dss.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.rscja.barcode.BarcodeDecoder
import com.rscja.barcode.BarcodeFactory
import com.rscja.barcode.BarcodeUtility
import com.rscja.barcode.BarcodeUtility.ModuleType
import org.json.JSONArray
import org.json.JSONObject

/**
 * DeviceBarcode — on-device barcode imager.
 *
 * Wraps the RSCJ BarcodeDecoder lifecycle (init, decode callback, release) and
 * the OEM scanner service settings. Degrades gracefully on devices with no imager.
 */
object DeviceBarcode {

    const val TAG = "DeviceBarcode"
    private const val DEFAULT_TIMEOUT_SECONDS = 5

    /**
     * Keeps only the names in OEM_SCANNER_PACKAGES that the package manager can resolve:
     * filterNotTo drops every name whose getPackageInfo call throws, so an empty list means none
     * was found.
     */
    fun oemScannerPackages(context: Context): List<String> {
        val pm = context.packageManager
        return OEM_SCANNER_PACKAGES.filterNotTo(mutableListOf()) { pkg ->
            runCatching { pm.getPackageInfo(pkg, 0) }.isFailure
        }
    }

    /**
     * True while the OEM scanner service has been closed by [suppressOemScanner].
     * [restoreOemScanner] reopens the service.
     */
    @Volatile private var oemSuppressed = false

    fun suppressOemScanner(context: Context) {
        // Returns at once while suppressed, so the close sequence runs only once until a restore
        // clears the flag.
        if (oemSuppressed) return
        val app = context.applicationContext
        // Always attempt to close, even if no OEM scanner package is visible.
        oemSuppressed = true
        // The package list only feeds the log message; the close calls below run whether or not it
        // is empty.
        val present = oemScannerPackages(app)
        Log.i(TAG, if (present.isNotEmpty()) "closing OEM scanner service(s): $present"
                   else "no OEM scanner package visible; sending suppression anyway")
        // The flag is already set here, so even if a call below throws, a later restoreOemScanner
        // still runs its reopen sequence.
        try {
            val b = BarcodeUtility.getInstance()
            b.closeKeyboardHelper(app)
            b.enableEnter(app, false)
            b.enableTAB(app, false)
            b.close(app, ModuleType.BARCODE_2D)
            b.close(app, ModuleType.BARCODE_1D)
            Log.i(TAG, "OEM scanner service closed; trigger key released to the app")
        } catch (e: Throwable) {
            Log.w(TAG, "could not close OEM scanner service: ${e.message}")
        }
    }

    /** Reopen the scanner service unconditionally, clearing the suppressed flag. */
    fun forceRestoreOemScanner(context: Context) {
        // Setting the flag first makes the guard in restoreOemScanner pass, so the reopen calls
        // run even if suppressOemScanner was never called.
        oemSuppressed = true
        restoreOemScanner(context)
    }

    /** Reopen the scanner service if it was suppressed. */
    fun restoreOemScanner(context: Context) {
        val app = context.applicationContext
        if (!oemSuppressed) return
        // Clearing the flag before the calls means a second restore does nothing, even if this
        // reopen throws.
        oemSuppressed = false
        try {
            val b = BarcodeUtility.getInstance()
            b.open(app, ModuleType.BARCODE_2D)
            b.open(app, ModuleType.BARCODE_1D)
            b.open(app, ModuleType.AUTOMATIC_ADAPTATION)
            b.openKeyboardHelper(app)
            Log.i(TAG, "OEM scanner service reopened (2D + 1D + auto)")
        } catch (e: Throwable) {
            Log.w(TAG, "could not restore OEM scanner service: ${e.message}")
        }
    }

    fun isOemScannerSuppressed(): Boolean = oemSuppressed

    /**
     * Starts a scan through the vendor scanner service (BarcodeUtility) on the
     * AUTOMATIC_ADAPTATION channel. Returns false if the call threw.
     */
    fun startVendorScan(context: Context): Boolean {
        val app = context.applicationContext
        return try {
            // The true result only means that no exception was thrown, not that a barcode was
            // read.
            BarcodeUtility.getInstance().startScan(app, ModuleType.AUTOMATIC_ADAPTATION)
            Log.i(TAG, "vendor startScan() issued")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "vendor startScan failed: ${e.message}")
            false
        }
    }

    fun stopVendorScan(context: Context) {
        val app = context.applicationContext
        try { BarcodeUtility.getInstance().stopScan(app, ModuleType.AUTOMATIC_ADAPTATION) }
        catch (_: Throwable) { /* best effort */ }
    }

    /**
     * Opens the vendor scanner channels and configures the OEM scanner service to
     * broadcast scan results to [VENDOR_RESULT_ACTION] with the data in
     * [VENDOR_RESULT_EXTRA].
     */
    fun enableVendorScanner(context: Context) {
        val app = context.applicationContext
        try {
            val b = BarcodeUtility.getInstance()
            b.open(app, ModuleType.BARCODE_2D)
            b.open(app, ModuleType.BARCODE_1D)
            b.open(app, ModuleType.AUTOMATIC_ADAPTATION)
            b.setOutputMode(app, 1)
            // Route scan results to our own action and extra.
            b.setScanResultBroadcast(app, VENDOR_RESULT_ACTION, VENDOR_RESULT_EXTRA)
            b.setScanFailureBroadcast(app, true)
            b.enableEnter(app, false)
            b.enableTAB(app, false)
            Log.i(TAG, "vendor scanner enabled, broadcasting to $VENDOR_RESULT_ACTION")
        } catch (e: Throwable) {
            Log.w(TAG, "enableVendorScanner failed: ${e.message}")
        }
    }

    /**
     * A receiver must match this action and read this extra key to get the results that
     * enableVendorScanner routes here.
     */
    const val VENDOR_RESULT_ACTION = "com.draleria.dss.VENDOR_SCAN_RESULT"
    const val VENDOR_RESULT_EXTRA = "barcode_string"

    // Callbacks are invoked on the main thread. `onStatus` fires on start and
    // decode failures (including timeout).
    @Volatile var onBarcode: ((JSONObject) -> Unit)? = null
    @Volatile var onStatus: ((JSONObject) -> Unit)? = null

    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Non-null only from a successful open in ensureReady until release; callers read it under
     * lock, then use it outside the lock.
     */
    private var decoder: BarcodeDecoder? = null
    /**
     * Set on the first ensureReady attempt, whether it succeeds or fails, so a failed open is not
     * retried.
     */
    private var resolved = false
    private var initError: String? = null
    /**
     * Set from the result of startScan, and cleared by stopScan, release and every decode
     * callback.
     */
    @Volatile private var scanning = false

    /** Open the imager once. Safe to call repeatedly; degrades silently. */
    fun ensureReady(context: Context): Boolean = synchronized(lock) {
        // Later calls return the cached outcome without touching the hardware.
        if (resolved) return decoder != null
        resolved = true
        try {
            val dec = BarcodeFactory.getInstance().barcodeDecoder
            if (dec == null) {
                initError = "getBarcodeDecoder() returned null"
            } else if (!dec.open(context.applicationContext)) {
                initError = "open() returned false"
            } else {
                dec.setTimeOut(DEFAULT_TIMEOUT_SECONDS)
                dec.setDecodeCallback { result ->
                    // 1 = success; a missing result counts as failure (-2)
                    val code = result?.resultCode ?: -2
                    // Any callback, success or failure, ends the current scan.
                    scanning = false
                    if (result != null && code == 1) {
                        val obj = JSONObject().apply {
                            // Null fields become empty strings, so every key is always present.
                            put("data", result.barcodeData ?: "")
                            put("symbology", result.barcodeSymbology)
                            put("name", result.barcodeName ?: "")
                            put("aimId", result.aimId ?: "")
                            put("resultCode", code)
                        }
                        // Only the listener call is posted, and onBarcode is read when the post
                        // runs, so a listener cleared in the meantime is skipped.
                        main.post { onBarcode?.invoke(obj) }
                    } else {
                        pushStatus("decode failed: ${describe(code)}", code)
                    }
                }
                decoder = dec
            }
        } catch (e: Throwable) {
            // A throw leaves decoder null, so this call returns false and isAvailable stays false.
            initError = "${e.javaClass.simpleName}: ${e.message}"
        }
        if (decoder == null) Log.w(TAG, "barcode unavailable: $initError")
        else Log.i(TAG, "barcode decoder OPEN (imager ready)")
        decoder != null
    }

    fun isAvailable(): Boolean = synchronized(lock) { decoder != null }
    fun isScanning(): Boolean = scanning

    fun setTimeout(seconds: Int) {
        val dec = synchronized(lock) { decoder } ?: return
        // The value is clamped to 1..30 seconds, so 0 becomes 1 and 45 becomes 30.
        try { dec.setTimeOut(seconds.coerceIn(1, 30)) } catch (_: Throwable) { /* ignore */ }
    }

    fun startScan(): Boolean {
        val dec = synchronized(lock) { decoder }
        // The caller learns of a missing imager twice: through the false return and through an
        // onStatus report with resultCode -1.
        if (dec == null) { pushStatus("startScan: imager unavailable", -1); return false }
        return try {
            val ok = dec.startScan()
            scanning = ok
            Log.i(TAG, "startScan() -> $ok")
            if (!ok) pushStatus("startScan returned false", -1)
            ok
        } catch (e: Throwable) {
            Log.e(TAG, "startScan failed", e)
            pushStatus("startScan failed: ${e.message}", -1)
            false
        }
    }

    fun stopScan() {
        val dec = synchronized(lock) { decoder } ?: return
        // The flag is cleared before stopScan, so it stays false even if that call throws.
        scanning = false
        try { dec.stopScan() } catch (_: Throwable) { /* ignore */ }
    }

    fun release() {
        synchronized(lock) {
            // With no open decoder this returns without resetting resolved, so a first open that
            // failed is not retried after release.
            val dec = decoder ?: return
            try { if (scanning) dec.stopScan() } catch (_: Throwable) { /* ignore */ }
            try { dec.close() } catch (_: Throwable) { /* ignore */ }
            decoder = null
            // Resetting resolved lets the next ensureReady open a new decoder.
            resolved = false
            scanning = false
        }
    }

    /** Diagnostic snapshot — availability + why init failed, if it did. */
    fun info(context: Context): JSONObject {
        // Calling info opens the decoder if no attempt has yet been made.
        val available = ensureReady(context)
        return JSONObject().apply {
            put("available", available)
            put("scanning", scanning)
            put("oemScannerSuppressed", oemSuppressed)
            put("oemScannerPackages", JSONArray(oemScannerPackages(context)))
            put("initError", initError ?: JSONObject.NULL)
        }
    }

    /**
     * The decode callback passes only failure codes here, because a null result maps to -2; an
     * unlisted code such as 5 reads "code 5".
     */
    private fun describe(code: Int): String = when (code) {
        1 -> "success"
        0 -> "timeout"
        -1 -> "cancelled"
        -3 -> "engine error"
        -2 -> "failure"
        else -> "code $code"
    }

    /** Post decoder state to [onStatus] on the main thread. */
    private fun pushStatus(message: String, resultCode: Int) {
        val obj = JSONObject().apply {
            // Availability and scanning are captured now, before the post runs, so the listener
            // sees the state at the time of the failure.
            put("available", synchronized(lock) { decoder != null })
            put("scanning", scanning)
            put("resultCode", resultCode)
            put("message", message)
        }
        main.post { onStatus?.invoke(obj) }
    }

    // Package names of known OEM scanner services.
    private val OEM_SCANNER_PACKAGES = listOf(
        "com.rscja.scanservice",
        "com.rscja.ht",
        "com.rscja.scanner",
        "com.rscja.scanner.service",
        "com.android.scanner",
        "com.chainway.scanner",
    )
}
