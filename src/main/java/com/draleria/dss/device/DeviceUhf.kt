/*
 * Drives a UHF RFID reader through the vendor SDK. It exposes lazy initialisation, power, band and
 * frequency-hop settings, single scans and continuous inventory to callers that receive JSON on
 * the main thread. Inventory reads arrive through an SDK callback and are buffered per EPC in a
 * shared map. A main-thread runnable drains that map into batches until the inventory stops. Init,
 * single scans and stop retries run on one worker thread. Reader state is guarded by `lock` and
 * the tag buffer by `pending`. A refused inventory start releases and re-initialises the reader
 * once on a separate thread before retrying.
 */
package com.draleria.dss.device

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.deviceapi.entity.UHFTAGInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * UHF RFID reader bridge on top of the rscja [RFIDWithUHFUART] SDK.
 *
 * ### Availability model
 * Lazy init: the first [ensureReady] runs [RFIDWithUHFUART.init] on a worker thread with a time
 * budget; the result is cached until [release] resets it. When init fails, [availabilityState]
 * returns UNAVAILABLE.
 *
 * ### Tag batching
 * Inventory reads are collected per EPC (the latest read wins), marked with an `isNew` flag on the
 * first sighting since the inventory started, and forwarded as one batch every 150 ms.
 *
 * ### Threading
 * Init, single scans and stopping an inventory run on a dedicated single worker thread; callbacks
 * are delivered on the main thread.
 */
object DeviceUhf {

    const val TAG = "DeviceUhf"

    enum class Availability { UNKNOWN, AVAILABLE, UNAVAILABLE }

    /**
     * Guarded by `lock`: ensureReady moves it out of UNKNOWN and release moves it back. pushStatus
     * reads it without taking the lock.
     */
    private var availability = Availability.UNKNOWN
    private var initError: String? = null
    /**
     * Non-null only while availability is AVAILABLE. Callers copy it under `lock` and then call
     * the SDK outside the lock.
     */
    private var reader: RFIDWithUHFUART? = null
    /**
     * Read once at init. powerRange depends on it, so before the first successful init the range
     * is 5..30.
     */
    private var version: String? = null

    // ── callbacks ────────────────────────────────────────────────────────────
    /**
     * Tag batches sink — one invocation per 150 ms flush. Each batch is a JSONArray of
     * single-tag JSON objects (see [tagJson]):
     * ```
     * { "epc": "3034...", "tid":"", "user":"", "rssi":"-62", "count":1,
     *   "ant":"1", "isNew": true, "ts": 1700000000000 }
     * ```
     */
    @Volatile var onTagBatch: ((JSONArray) -> Unit)? = null
    /** Status sink — fired on availability change + inventory lifecycle (`pushStatus`). */
    @Volatile var onStatus: ((JSONObject) -> Unit)? = null

    // ── inventory batching ───────────────────────────────────────────────────
    private const val FLUSH_INTERVAL_MS = 150L
    /**
     * EPC to latest tag JSON for the current flush window. Every access synchronizes on this map,
     * because the SDK callback and the main-thread flush touch it concurrently.
     */
    private val pending = LinkedHashMap<String, JSONObject>()
    /**
     * EPCs already turned into JSON since the last startInventory. It is guarded by the `pending`
     * monitor, and it decides the isNew flag.
     */
    private val seenSinceStart = HashSet<String>()
    /**
     * Set true only after the SDK accepts a start, and set false on the main thread once the stop
     * work has finished. flushRunnable keeps rescheduling while it is true.
     */
    @Volatile private var inventorying = false
    /** True from stopInventory until its stop work has finished on the main thread. */
    @Volatile private var stopping = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling flush: each run drains pending, then re-posts itself 150 ms later for as
     * long as an inventory is running. stopInventory removes it from the handler so no flush races
     * the final one.
     */
    private val flushRunnable = object : Runnable {
        override fun run() {
            flushPending()
            if (inventorying) main.postDelayed(this, FLUSH_INTERVAL_MS)
        }
    }

    /**
     * One thread, so init, single scans and stop retries run strictly in submission order. Its
     * threads are named after TAG.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, TAG) }
    private val lock = Any()

    private const val INIT_TIMEOUT_SECONDS = 15L // budget for vendor init, seconds
    private const val STOP_TRIES = 8 // stopInventory attempts
    private const val STOP_RETRY_MS = 120L // pause between stopInventory attempts, ms

    /** State snapshot. */
    fun availabilityState(): Availability = synchronized(lock) { availability }

    /**
     * Lazy-init probe. Returns true when the reader is ready or initializes now, false otherwise.
     * The outcome is cached until [release] sets availability back to UNKNOWN.
     */
    fun ensureReady(context: Context): Boolean = synchronized(lock) {
        // The whole decision runs under `lock`. While init is in progress, every other method that
        // takes `lock` waits for it, for up to INIT_TIMEOUT_SECONDS.
        when (availability) {
            Availability.AVAILABLE -> true
            Availability.UNAVAILABLE -> false
            Availability.UNKNOWN -> {
                val app = context.applicationContext
                // Stored so that reopenAndStart can initialise again without a caller-supplied
                // context.
                lastContext = app
                val (value, err) = run {
                    // getInstance and init run on the worker, so the timeout below can abandon a
                    // hung init. Each failure path returns a null reader plus a reason string
                    // instead of throwing.
                    val future = worker.submit<Pair<RFIDWithUHFUART?, String?>> {
                        try {
                            val r = RFIDWithUHFUART.getInstance()
                                ?: return@submit (null to "getInstance() returned null")
                            if (!r.init(app)) return@submit (null to "init() returned false (errCode=${safeErrCode(r)})")
                            // An init that outlived the budget below was abandoned: free the port.
                            if (Thread.interrupted()) { runCatching { r.free() }; return@submit (null to "init abandoned") }
                            (r to null)
                        } catch (t: Throwable) {
                            (null to "${t.javaClass.simpleName}: ${t.message}")
                        }
                    }
                    // Any failure of get — timeout, interruption or an exception escaping the task
                    // — is reported as a timeout. cancel(true) interrupts the worker task.
                    try {
                        future.get(INIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    } catch (_: Throwable) {
                        // A task that finished meanwhile is not cancelled: its reader is freed here.
                        if (!future.cancel(true)) runCatching { future.get().first?.free() }
                        (null to "init timed out after ${INIT_TIMEOUT_SECONDS}s")
                    }
                }
                // Caches the outcome: later calls return true or false straight away until release
                // resets availability to UNKNOWN.
                reader = value; initError = err
                availability = if (value != null) Availability.AVAILABLE else Availability.UNAVAILABLE
                version = value?.let { runCatching { it.version }.getOrNull() }
                if (value == null) Log.w(TAG, "UHF unavailable: $err")
                else {
                    val pw = runCatching { value.power }.getOrNull()
                    val band = runCatching { value.frequencyMode }.getOrNull()
                    Log.i(TAG, "UHF ready, version=$version power=$pw band=$band (2=ETSI 865-868, the SA default) range=${powerRange()}")
                }
                // reset an out-of-range band and a power below the floor
                if (value != null) {
                    // A band that cannot be read maps to -1, which lies outside 0..31 and so
                    // forces BAND_DEFAULT.
                    val band = runCatching { value.frequencyMode }.getOrNull() ?: -1
                    if (band !in VALID_BANDS) {
                        Log.w(TAG, "band=$band invalid - resetting to ETSI 865-868")
                        runCatching { value.setFrequencyMode(BAND_DEFAULT) }
                    }
                    // An unreadable power becomes -1 and is below the floor. For example, -1 < 5
                    // triggers setPower(30), or setPower(24) when the version contains "RLM".
                    val p = runCatching { value.power }.getOrNull() ?: -1
                    if (p < powerRange().first) {
                        Log.w(TAG, "power=$p too low - resetting to ${powerRange().last}")
                        runCatching { value.setPower(powerRange().last) }
                    }
                }
                // Listeners are told about the result of every init attempt, successful or not.
                pushStatus(if (value != null) "reader ready" else "reader unavailable: $err")
                value != null
            }
        }
    }

    /** Stops a running inventory. Keeps availability as-is: the reader is idle, not gone. */
    fun pause() { if (inventorying) stopInventory() }

    // ── reader re-open ───────────────────────────────────────────────────────
    // On a failed startInventory the reader is released and initialized again on a separate
    // thread, then the inventory is started once more on the main thread.
    @Volatile private var lastContext: Context? = null
    /**
     * True while a re-open is in flight. startInventory checks it so that a start refused during
     * the re-open does not trigger a second one.
     */
    @Volatile private var reopening = false
    /** Fires on the main thread when re-opening the reader did not bring back a running inventory. */
    @Volatile var onReaderTaken: (() -> Unit)? = null

    /**
     * Does nothing when ensureReady has never stored a context. Otherwise it frees and
     * re-initialises on a fresh thread, because ensureReady blocks for up to 15 s.
     */
    private fun reopenAndStart() {
        val ctx = lastContext ?: return
        reopening = true
        Log.w(TAG, "startInventory failed - re-opening the reader")
        Thread({
            try {
                // release resets availability to UNKNOWN. Without that, the following ensureReady
                // would return the cached result instead of initialising again.
                release()
                val ready = ensureReady(ctx)
                val power = runCatching { getPower() }.getOrDefault(-1)
                Log.i(TAG, "re-open: ready=$ready power=$power")
                if (ready) {
                    // The retry runs on the main thread with reopening still true, so a second
                    // refusal inside startInventory does not recurse. The flag is cleared only
                    // after that attempt.
                    main.post {
                        val started = startInventory()
                        reopening = false
                        if (!started) onReaderTaken?.invoke()
                    }
                } else {
                    // Init failed, so no start is attempted and onReaderTaken fires directly.
                    reopening = false
                    main.post { onReaderTaken?.invoke() }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "re-open failed", t)
                reopening = false
            }
        }, "DssUhfReopen").start()
    }

    /**
     * Release the reader: stops a running inventory, drops the inventory callback, frees the SDK
     * instance and sets availability back to UNKNOWN so the next [ensureReady] initializes afresh.
     */
    fun release() = synchronized(lock) {
        // With no reader bound, only availability is reset, so a failed init is tried again.
        val bound = reader
        if (bound != null) {
            // The callback is detached and the SDK instance freed even if stopping fails, because
            // each call is wrapped on its own.
            if (inventorying) runCatching { bound.stopInventory() }
            runCatching { bound.setInventoryCallback(null) }
            runCatching { bound.free() }
            inventorying = false
            reader = null
        }
        availability = Availability.UNKNOWN
    }

    private val VALID_BANDS = 0..31 // accepted vendor frequency modes

    /** Power clamp in dBm: 5..24 when the module version names an RLM module, 5..30 otherwise. */
    fun powerRange(): IntRange {
        // Case-insensitive match, so "rlm" in the version also selects 5..24.
        val v = version ?: ""
        return if (v.contains("RLM", true)) 5..24 else 5..30
    }

    fun getPower(): Int = synchronized(lock) { reader }?.let {
        try { it.power } catch (t: Throwable) { Log.e(TAG, "reader call failed", t); -1 }
    } ?: -1

    fun setPower(dbm: Int): Boolean {
        val range = powerRange()
        // Below-floor values are rejected rather than raised. Values above the ceiling are clamped
        // on the next line, so 35 becomes 30, or 24 on an RLM module.
        if (dbm < range.first) {
            Log.w(TAG, "setPower($dbm) ignored - below ${range.first}")
            return false
        }
        val dbmC = dbm.coerceIn(range.first, range.last)
        val ok = synchronized(lock) { reader }?.let {
            try { it.setPower(dbmC) } catch (t: Throwable) { Log.e(TAG, "reader call failed", t); false }
        } ?: false
        // The readback queries the reader again, so the log and status show what the module
        // actually holds, not just the SDK's return flag.
        Log.i(TAG, "setPower($dbm->$dbmC) ok=$ok readback=${getPower()}")
        pushStatus("setPower($dbm -> $dbmC) = $ok, readback=${getPower()}")
        return ok
    }

    fun getBand(): Int = synchronized(lock) { reader }?.let {
        try { it.frequencyMode } catch (t: Throwable) { Log.e(TAG, "reader call failed", t); -1 }
    } ?: -1

    /**
     * Sets the vendor frequency mode; an [index] outside 0..31 is ignored.
     * Returns the current band after the change; -1 if the reader is down.
     */
    fun setBand(index: Int): Int {
        // Out-of-range requests leave the reader untouched and report the current band, so callers
        // always get a band back (or -1 with no reader).
        if (index !in VALID_BANDS) {
            Log.w(TAG, "setBand($index) ignored - out of range")
            return getBand()
        }
        val ok = synchronized(lock) { reader }?.let {
            try { it.setFrequencyMode(index) } catch (t: Throwable) { Log.e(TAG, "reader call failed", t); false }
        } ?: false
        // The value returned is the band read back, not the requested index, so a silently
        // rejected change shows up as the old band.
        val readback = getBand()
        Log.i(TAG, "setBand($index) ok=$ok readback=$readback")
        pushStatus("setBand($index) = $ok, readback=$readback")
        return readback
    }

    /** Passes [mhz] to the reader's frequency hop setting. */
    fun setFreHop(mhz: Float): Boolean {
        // No range check is made here; the value goes straight to the SDK, and the result is false
        // when there is no reader.
        val ok = synchronized(lock) { reader }?.let {
            try { it.setFreHop(mhz) } catch (t: Throwable) { Log.e(TAG, "reader call failed", t); false }
        } ?: false
        pushStatus("setFreHop($mhz) = $ok")
        return ok
    }

    fun isInventorying(): Boolean = inventorying

    // ── EPC display format ──────────────────────────────────────────────
    const val FORMAT_HEX = "hex"
    const val FORMAT_ASCII = "ascii"
    /** How tag EPCs are rendered: HEX by default, ASCII when set and the EPC decodes to printable text. */
    @Volatile var epcFormat: String = FORMAT_HEX
        /**
         * Writable only through setEpcFormat, which normalises the value to one of the two
         * constants.
         */
        private set

    fun setEpcFormat(format: String): String {
        // Any value other than a case-insensitive "ascii", including an unknown string, falls back
        // to hex.
        epcFormat = if (format.equals(FORMAT_ASCII, true)) FORMAT_ASCII else FORMAT_HEX
        pushStatus("epcFormat = $epcFormat")
        return epcFormat
    }

    /**
     * ASCII rendering of an EPC hex string, or null when it holds anything that is not printable
     * ASCII once the 00 padding bytes are dropped, or nothing is left after trimming.
     */
    fun hexToAscii(hex: String): String? {
        // Odd-length input cannot be split into byte pairs. For example, "414" returns null.
        if (hex.isEmpty() || hex.length % 2 != 0) return null
        val sb = StringBuilder(hex.length / 2)
        var i = 0
        while (i < hex.length) {
            // A non-hex pair such as "ZZ" makes the whole EPC undecodable.
            val byte = hex.substring(i, i + 2).toIntOrNull(16) ?: return null
            when {
                // Zero bytes are dropped wherever they occur, so "410042" yields "AB". Any other
                // control or high byte, such as 0A or 80, rejects the whole string.
                byte == 0 -> Unit // padding — skipped, not emitted
                byte in 0x20..0x7E -> sb.append(byte.toChar())
                else -> return null
            }
            i += 2
        }
        // Trimming can empty the result. For example, "2020" decodes to two spaces and returns
        // null.
        return sb.toString().trim().ifEmpty { null }
    }

    /** The EPC as it should appear in the UI under the current [epcFormat]. raw is always the hex. */
    private fun present(epcHex: String): String =
        if (epcFormat == FORMAT_ASCII) hexToAscii(epcHex) ?: epcHex else epcHex

    /** Current reader settings. */
    fun settings(): JSONObject {
        val range = powerRange()
        return JSONObject()
            .put("power", getPower())
            .put("powerMin", range.first)
            .put("powerMax", range.last)
            .put("band", getBand())
            .put("epcFormat", epcFormat)
    }

    /** Applies the settings present in [json] and returns the resulting [settings]. */
    fun applySettings(json: JSONObject): JSONObject {
        // Settings apply in a fixed order: format, band, power, then hop. The returned settings
        // therefore reflect every change that was accepted.
        if (json.has("epcFormat")) setEpcFormat(json.optString("epcFormat", FORMAT_HEX))
        if (json.has("band")) {
            val b = json.optInt("band", BAND_DEFAULT)
            // A missing or non-numeric band falls back to BAND_DEFAULT, and a negative one is
            // skipped. Values above 31 are left for setBand to refuse.
            if (b >= 0) setBand(b)
        }
        if (json.has("power")) {
            val p = json.optInt("power", -1)
            // Uses the range of the currently loaded version, so an RLM module and other modules
            // have different floors here.
            if (p >= powerRange().first) setPower(p)
        }
        if (json.has("freHop")) setFreHop(json.optDouble("freHop", 0.0).toFloat())
        return settings()
    }

    /**
     * Single-shot inventory — fires one `inventorySingleTag`, dispatches the result as a single-
     * element tag batch, no session needed.
     */
    fun scanSingle() {
        val r = synchronized(lock) { reader }
            ?: return pushStatus("scanSingle: reader unavailable")
        // The blocking SDK read runs on the worker. Its result is posted to the main thread as a
        // one-element batch, with no buffering.
        worker.execute {
            val tag: UHFTAGInfo? = try { r.inventorySingleTag() } catch (t: Throwable) {
                Log.e(TAG, "inventorySingleTag failed", t); null
            }
            if (tag == null) { pushStatus("no tag"); return@execute }
            // tagJson also records the EPC in seenSinceStart, so a single scan affects isNew until
            // the next startInventory clears the set.
            val obj = tagJson(tag)
            main.post { onTagBatch?.invoke(JSONArray().put(obj)) }
        }
    }

    /**
     * Continuous inventory. Installs a reader callback + schedules a runnable on the main
     * handler to flush batches every [FLUSH_INTERVAL_MS]. Returns true when the SDK accepted the
     * start request or the start waits behind a pending stop; false when the reader is unavailable
     * or the SDK refused.
     */
    fun startInventory(): Boolean {
        val r = synchronized(lock) { reader }
            ?: return pushStatus("startInventory: reader unavailable").let { false }
        // A start while a stop is still queued runs after that stop, on the main thread.
        if (stopping) { worker.execute { main.post { startInventory() } }; return true }
        // A second start while running is treated as success and leaves the existing callback and
        // flush schedule alone.
        if (inventorying) return true
        // Clearing both collections makes isNew relative to this start and discards reads left
        // over from an earlier session.
        synchronized(pending) { pending.clear(); seenSinceStart.clear() }

        try {
            // The callback runs on the SDK's thread and only buffers. Batches are delivered by
            // flushRunnable on the main thread.
            r.setInventoryCallback { uhfTag ->
                if (uhfTag != null) buffer(uhfTag)
            }
            val ok = r.startInventoryTag()
            // The first flush is scheduled only once the SDK has accepted the start, so a refused
            // start posts nothing periodic.
            if (ok) { inventorying = true; main.postDelayed(flushRunnable, FLUSH_INTERVAL_MS) }
            else {
                runCatching { r.stopInventory() }
                runCatching { r.setInventoryCallback(null) } // leave the reader clean after a refused start
            }
            pushStatus("startInventory = $ok"); Log.i(TAG, "startInventory = $ok")
            // a refused start re-opens the reader once
            if (!ok && !reopening) reopenAndStart()
            return ok
        } catch (t: Throwable) {
            Log.e(TAG, "startInventory failed", t); pushStatus("startInventory failed: ${t.message}")
            return false
        }
    }

    /**
     * Stop the active inventory — tries `stopInventory` up to [STOP_TRIES] times on the worker
     * thread with a [STOP_RETRY_MS] pause between attempts, drops the inventory callback, then on
     * the main thread flushes the pending batch and pushes the final status. The reader stays open.
     * Returns true when the request was accepted.
     */
    fun stopInventory(): Boolean {
        // Returns false only when no reader is bound. Otherwise it returns true as soon as the
        // stop work is queued, before the reader has actually stopped.
        val r = synchronized(lock) { reader } ?: return false
        main.removeCallbacks(flushRunnable)
        stopping = true
        worker.execute {
            var stopped = false
            // Up to 8 attempts spaced 120 ms apart, so a stubborn reader delays the final status
            // by about 1 s. An interrupt ends the loop early.
            for (attempt in 1..STOP_TRIES) {
                stopped = try { r.stopInventory() } catch (t: Throwable) {
                    Log.e(TAG, "stopInventory failed", t); false
                }
                if (stopped) break
                Log.w(TAG, "stopInventory attempt $attempt failed - retrying")
                try { Thread.sleep(STOP_RETRY_MS) } catch (_: InterruptedException) { break }
            }
            // The callback is detached whether or not the stop succeeded, so no further reads
            // reach the buffer.
            runCatching { r.setInventoryCallback(null) }
            main.post {
                // The flag is cleared and the final flush runs on the main thread, so tags
                // buffered before the stop are delivered ahead of the stop status.
                inventorying = false
                stopping = false
                flushPending()
                pushStatus("stopInventory = $stopped"); Log.i(TAG, "stopInventory = $stopped")
            }
        }
        return true
    }

    // ── internal helpers ─────────────────────────────────────────────────────

    private fun buffer(tag: UHFTAGInfo) {
        // Reads without an EPC cannot be keyed and are dropped.
        val epc = tag.epc ?: return
        if (epc.isEmpty()) return
        // Last read of an EPC wins; the LinkedHashMap keeps discovery order in the flushed batch.
        val obj = tagJson(tag)
        // The JSON is built before taking the lock, keeping the critical section shared with the
        // SDK callback short.
        synchronized(pending) { pending[epc] = obj }
    }

    private fun flushPending() {
        val snapshot: List<JSONObject>
        synchronized(pending) {
            // An empty window emits no batch, so listeners never receive an empty array.
            if (pending.isEmpty()) return
            // The map is copied and cleared inside the lock; the JSON array is built and delivered
            // outside it.
            snapshot = pending.values.toList()
            pending.clear()
        }
        val batch = JSONArray(); snapshot.forEach { batch.put(it) }
        Log.i(TAG, "tag batch: ${snapshot.size} tag(s)")
        // Called from flushRunnable or from the stop block, it delivers at once; from any other
        // thread it posts to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) onTagBatch?.invoke(batch)
        else main.post { onTagBatch?.invoke(batch) }
    }

    private fun tagJson(tag: UHFTAGInfo): JSONObject {
        val epc = tag.epc ?: ""
        // Marking an EPC as seen happens when its JSON is built, so only the first object built
        // for an EPC since the last start carries isNew=true.
        val seen = synchronized(pending) { seenSinceStart.add(epc) } // returns true when newly added
        val ascii = hexToAscii(epc)
        return JSONObject().apply {
            put("epc", epc)                  // raw hex — always, regardless of display format
            put("epcAscii", ascii ?: JSONObject.NULL)   // printable ASCII when decodable, else null
            put("epcFormatted", present(epc)) // the EPC as rendered under the current format
            put("format", epcFormat)
            put("tid", tag.tid ?: "")
            put("user", tag.user ?: "")
            put("pc", tag.pc ?: "")
            put("rssi", tag.rssi ?: "")
            put("ant", tag.ant ?: "")
            put("count", runCatching { tag.count }.getOrDefault(0))
            put("isNew", seen)               // first sighting since the inventory started
            put("ts", System.currentTimeMillis())
        }
    }

    /** Diagnostic snapshot of the device and reader state. */
    fun info(context: Context): JSONObject {
        // May trigger the full init, so the first call can block for up to 15 s.
        val ready = ensureReady(context)
        val r = synchronized(lock) { reader }
        val range = powerRange()
        return JSONObject()
            .put("available", ready)
            .put("initError", initError ?: JSONObject.NULL)
            .put("buildModel", Build.MODEL)
            .put("buildDevice", Build.DEVICE)
            .put("cwModel", systemProperty("ro.cw.model"))
            .put("cwModel2", systemProperty("ro.cw.model2"))
            .put("version", version ?: JSONObject.NULL)
            .put("hardwareVersion",
                r?.let { runCatching { it.hardwareVersion }.getOrNull() } ?: JSONObject.NULL)
            .put("power", if (ready) getPower() else -1)
            .put("powerMin", range.first)
            .put("powerMax", range.last)
            .put("band", if (ready) getBand() else -1)
            .put("epcFormat", epcFormat)
            .put("inventorying", inventorying)
            .put("errCode", r?.let { safeErrCode(it) } ?: -1)
    }

    /**
     * The payload is built on the calling thread, so it reflects state at the moment of the call
     * even though it is delivered later on the main thread.
     */
    private fun pushStatus(message: String) {
        // always delivered on the main thread
        val payload = JSONObject()
            .put("available", availability == Availability.AVAILABLE)
            .put("inventorying", inventorying)
            .put("message", message)
        main.post { onStatus?.invoke(payload) }
    }

    /**
     * Returns fallback when no reader is bound or the block throws.
     */
    private fun <T> withReader(fallback: T, block: (RFIDWithUHFUART) -> T): T {
        val r = synchronized(lock) { reader } ?: return fallback
        return try { block(r) } catch (t: Throwable) { Log.e(TAG, "reader call failed", t); fallback }
    }

    /**
     * -1 stands for an error code that could not be read.
     */
    private fun safeErrCode(r: RFIDWithUHFUART): Int = runCatching { r.errCode }.getOrDefault(-1)

    /**
     * Android system property lookup — reflection on `android.os.SystemProperties.get(key)`.
     * Returns "" when the property is missing or the lookup fails.
     */
    fun modelProperty(key: String): String = systemProperty(key)

    /**
     * Uses reflection because SystemProperties is not public API. A null result or any failure
     * yields "".
     */
    private fun systemProperty(key: String): String = try {
        val cls = Class.forName("android.os.SystemProperties")
        val m = cls.getMethod("get", String::class.java)
        (m.invoke(null, key) as? String).orEmpty()
    } catch (t: Throwable) { "" }

    // Vendor band modes.
    const val BAND_DEFAULT = 2        // ETSI 865-868
    const val BAND_CHINA_920_925 = 0
    const val BAND_ETSI_865_868 = 2
}
