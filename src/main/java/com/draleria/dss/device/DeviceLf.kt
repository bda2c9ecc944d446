/*
 * Runs a low-frequency tag reader on handhelds that ship the hidden android.hardware.LFDevice
 * class. It works in one of two modes. With the serial-port permission ("own" mode), it drives the
 * device through reflection on a single background thread. Otherwise it broadcasts open, fill and
 * output commands to a companion package. Tag values from the vendor broadcast and from the logcat
 * tap all reach one receiver, which trims them, drops repeats and posts them to onTag on the main
 * thread. A trigger press arms a one-shot read, and main-looper timers then retry with a power
 * cycle, show a miss hint and time out. A read or a timeout disarms through setReader, and resume
 * must register the receiver before any read is delivered.
 */
package com.draleria.dss.device

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

object DeviceLf {

    const val TAG = "DeviceLf"
    const val WESCAN_PACKAGE = "com.dongting.wescan"
    /**
     * Package that receives the command broadcasts in the fallback mode and whose installed and
     * enabled state is checked.
     */
    private const val WELF_PACKAGE = "com.dongting.welf"

    /**
     * Action and extra that carry one tag value; the log tap rebroadcasts under them too, so every
     * value goes through the same receiver.
     */
    private const val EXTRA_LF = "EXTRA_LF_DATA"
    private const val ACTION_LF = "ACTION_BAR_LF"

    /**
     * Command actions and extras sent only to WELF_PACKAGE: open carries the power state, while
     * fill and output are sent by takeTriggerControl.
     */
    private const val ACTION_OPEN = "android.lf.open"
    private const val EXTRA_OPEN = "android.scan.lf.value"
    private const val ACTION_FILL = "android.lf.fill_data"
    private const val EXTRA_FILL = "android.lf.fill_data.value"
    private const val ACTION_OUTPUT = "android.lf.output"
    private const val EXTRA_OUTPUT = "android.lf.output.value"
    /**
     * Private preferences file and key; the flag records that a hardware trigger press has been
     * seen, after which idle reads are held instead of delivered.
     */
    private const val PREFS = "dss_lf"
    private const val PREF_TRIGGER_SEEN = "lf_trigger_seen"

    /**
     * Called on the main thread with each accepted value; while it is null, accepted values are
     * counted but go nowhere.
     */
    @Volatile var onTag: ((String) -> Unit)? = null

    /**
     * Captured by most entry points; the posted runnables and the loops do nothing while it is
     * still null.
     */
    @Volatile private var appContext: Context? = null
    /**
     * null when idle, "single" while a one-shot press waits for a read, "continuous" between two
     * continuous presses, and "range" while the reader runs before any trigger press has been
     * seen.
     */
    @Volatile private var armed: String? = null
    /**
     * Latch for ensureOn: set before the power-on finishes and cleared only by setReader when it
     * turns the antenna off.
     */
    @Volatile private var poweredOn: Boolean = false

    /**
     * True while the scan screen is open; it decides whether the antenna stays on after a one-shot
     * read ends.
     */
    @Volatile private var active = false

    /**
     * Reflected LFDevice instance, created lazily on ioExecutor by the first ownCall.
     */
    @Volatile private var device: Any? = null
    /**
     * Set once the device cannot be constructed; canOwn then returns false for the rest of the
     * process, so every path falls back to broadcasts.
     */
    @Volatile private var ownFailed = false
    /**
     * One thread, so reflective vendor calls run one at a time in the order they were submitted.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Value and time of the last read that arrived with nothing armed; a press within
     * PRE_WINDOW_MS claims it.
     */
    @Volatile private var lastIdleValue: String? = null
    @Volatile private var lastIdleAt: Long = 0
    private const val PRE_WINDOW_MS = 5000L
    /**
     * Gates own mode and setActive; with false, canOwn always returns false.
     */
    private const val ALWAYS_ON = true
    private const val SINGLE_TIMEOUT_MS = 9_000L
    /**
     * Time of the last accepted single press; presses within PRESS_SETTLE_MS of it are ignored
     * while a single is armed.
     */
    @Volatile private var lastPressAt: Long = 0
    /**
     * Set by a timeout or by a press that finds a single still armed; a fallback press then waits
     * RECOVER_GAP_MS instead of RESTART_GAP_MS.
     */
    @Volatile private var lastPressFailed = false
    private const val PRESS_SETTLE_MS = 1200L
    private const val RESTART_GAP_MS = 200L
    private const val RECOVER_GAP_MS = 1500L
    /**
     * The same value again within this window is dropped by the receiver.
     */
    private const val REPEAT_WINDOW_MS = 1500L
    /**
     * When true, idle reads are delivered at once and a trigger press only makes sure the reader
     * is on.
     */
    @Volatile var deliverAll = false
    @Volatile private var startHintShown = false
    /**
     * Restart count for the current press; reset on each press, capped by MAX_RETRIES in
     * retryRunnable and at 5 by the log tap.
     */
    @Volatile private var retries = 0
    @Volatile private var ownLoop: Thread? = null
    /**
     * True from a restart's power-off until the connect is reported; presses and retries wait
     * while it is set.
     */
    @Volatile private var connecting = false
    private const val MAX_RETRIES = 3
    private const val RETRY_GAP_MS = 800L
    /**
     * Gap before power-on for each retry: retry 1 waits 800 ms, retry 2 waits 1500 ms, and retry 3
     * or later waits 2500 ms.
     */
    private val RETRY_GAPS_MS = longArrayOf(800L, 1500L, 2500L)
    /**
     * Matches "$", then F or E as group 1, then a possibly empty run of digits as group 2.
     */
    private val tagRx = Regex("\\$([FE])(\\d*)")
    @Volatile private var logTap: Thread? = null
    /**
     * Count of values recovered by the log tap, reported by info.
     */
    @Volatile private var logTapRescues = 0
    /**
     * Time of the last 36-character hex payload seen by the log tap; retryRunnable defers while
     * this is recent.
     */
    @Volatile private var lastBlockAt: Long = 0
    private const val RETRY_AFTER_MS = 1000L
    private const val MISS_HINT_MS = 3000L

    /**
     * Short 80 ms vibration for each accepted read; any failure is swallowed.
     */
    private fun buzz(context: Context) {
        runCatching {
            val vib = context.applicationContext
                .getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vib?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /**
     * Checked once per process; true only if the hidden class loads.
     */
    val isPresent: Boolean by lazy {
        runCatching { Class.forName("android.hardware.LFDevice") }.isSuccess
    }

    /**
     * Own mode needs ALWAYS_ON, the class, no earlier construction failure and the SERIAL_PORT
     * permission; because ownFailed can flip, the answer may change between calls in one flow.
     */
    fun canOwn(context: Context): Boolean {
        if (!ALWAYS_ON || !isPresent || ownFailed) return false
        return context.checkSelfPermission("android.permission.SERIAL_PORT") ==
            PackageManager.PERMISSION_GRANTED
    }

    // Drives the vendor LFDevice directly through reflection on a single background thread.
    private fun ownCall(context: Context, method: String) {
        // The application context is taken before the hop to the executor, so the task never holds
        // the caller's context.
        val app = context.applicationContext
        ioExecutor.execute {
            try {
                // The first call builds the device, turns on frame logging for the log tap and
                // sets the data model; a DataModel failure is only logged and does not stop the
                // call.
                if (device == null) {
                    val cls = Class.forName("android.hardware.LFDevice")
                    device = cls.getConstructor(Context::class.java).newInstance(app)
                    enableFrameLog(device!!, 0)
                    runCatching {
                        device!!.javaClass.getMethod("DataModel", Int::class.javaPrimitiveType)
                            .invoke(device, LF_DATA_MODEL)
                        Log.i(TAG, "data model $LF_DATA_MODEL")
                    }.onFailure { Log.w(TAG, "DataModel failed: ${it.message}") }
                }
                // The replacement loop is interrupted before the disconnect, so it does not keep
                // reading through the closing device.
                if (method == "disconnectRfid") stopOwnLoop()
                // Invoked by name with no arguments; an unknown name throws NoSuchMethodException,
                // which the catch below logs.
                device!!.javaClass.getMethod(method).invoke(device)
                // After a connect, vendor read threads are boosted and the log tap started; then
                // on the main thread connecting is cleared and, if a single is armed, the first
                // retry is scheduled RETRY_AFTER_MS later unless a read disarms first.
                if (method == "connectRfid") {
                    boostReadThread()
                    startLogTap()
                    main.post {
                        connecting = false
                        if (armed == "single") {
                            main.removeCallbacks(retryRunnable)
                            main.postDelayed(retryRunnable, RETRY_AFTER_MS)
                        }
                    }
                }
            } catch (t: Throwable) {
                // Reflection wraps exceptions thrown by the vendor method in
                // InvocationTargetException, so the real cause is unwrapped for the log.
                val cause = (t as? InvocationTargetException)?.targetException ?: t
                Log.w(TAG, "own $method failed: ${cause.javaClass.simpleName}: ${cause.message}")
                // Only a failure before the device exists disables own mode; later failures are
                // logged, and the next call tries again.
                if (device == null) ownFailed = true
            }
        }
    }

    // Turns on the "Debug" flags of the vendor reader objects so their frames show up in logcat.
    private fun enableFrameLog(obj: Any, depth: Int) {
        // The depth cap bounds recursion through nested vendor objects, so reference cycles cannot
        // recurse without end.
        if (depth > 3) return
        var cls: Class<*>? = obj.javaClass
        while (cls != null && cls != Any::class.java) {
            // Walks instance fields of the class and every superclass: boolean fields named Debug
            // are set true, and fields typed in the vendor LF package are descended into;
            // inaccessible fields are skipped one by one.
            for (f in cls.declaredFields) {
                if (Modifier.isStatic(f.modifiers)) continue
                runCatching {
                    f.isAccessible = true
                    if (f.type == Boolean::class.javaPrimitiveType && f.name == "Debug") {
                        f.setBoolean(obj, true)
                        Log.i(TAG, "frame log on: ${f.declaringClass.simpleName}.Debug")
                    } else if (f.type.name.startsWith("android.hardware.dongting.LF")) {
                        f.get(obj)?.let { enableFrameLog(it, depth + 1) }
                    }
                }
            }
            cls = cls.superclass
        }
    }

    private fun findObj(obj: Any, simpleName: String, depth: Int): Any? {
        if (obj.javaClass.simpleName == simpleName) return obj
        if (depth > 3) return null
        var cls: Class<*>? = obj.javaClass
        while (cls != null && cls != Any::class.java) {
            for (f in cls.declaredFields) {
                if (Modifier.isStatic(f.modifiers)) continue
                if (!f.type.name.startsWith("android.hardware.dongting.LF") &&
                    f.type != Any::class.java
                ) continue
                val child = runCatching {
                    f.isAccessible = true
                    f.get(obj)
                }.getOrNull() ?: continue
                findObj(child, simpleName, depth + 1)?.let { return it }
            }
            cls = cls.superclass
        }
        return null
    }

    // Returns the first reader profile of the link service that has a running read thread.
    private fun activeConfig(dev: Any): Any? {
        // The link service is found by fieldOf; without it there is no profile.
        val service = fieldOf(dev, "mlfrfidLinkService") ?: return null
        var svcClass: Class<*>? = service.javaClass
        var found: Any? = null
        while (svcClass != null && svcClass != Any::class.java) {
            for (f in svcClass.declaredFields) {
                if (Modifier.isStatic(f.modifiers)) continue
                val tn = f.type.name
                // Only fields whose type name contains ".LF.lfrfid." count as profiles.
                if (!tn.contains(".LF.lfrfid.")) continue
                val cfg = runCatching {
                    f.isAccessible = true
                    f.get(service)
                }.getOrNull() ?: continue
                // A profile counts as reading when its mReadThread field is non-null; every
                // profile is logged, but only the first reading one in declaredFields order is
                // kept.
                val spinning = fieldOf(cfg, "mReadThread") != null
                Log.i(TAG, "profile ${f.name} present, reading=$spinning")
                if (spinning && found == null) found = cfg
            }
            svcClass = svcClass.superclass
        }
        return found
    }

    /**
     * Searches the runtime class and then each superclass for a declared field of that name; any
     * failure moves one class up. A null result means either no such field or a field holding
     * null.
     */
    private fun fieldOf(obj: Any, name: String): Any? {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            try {
                val f = c.getDeclaredField(name)
                f.isAccessible = true
                return f.get(obj)
            } catch (t: Throwable) {
                c = c.superclass
            }
        }
        return null
    }

    // Replaces the vendor read loop with one that parses "$F...#" / "$E...#" frames from the serial port.
    private fun startOwnLoop() {
        // Needs both a captured context and a constructed device; otherwise nothing starts.
        val context = appContext ?: return
        val dev = device ?: return
        val config = activeConfig(dev) ?: run {
            Log.w(TAG, "own loop: no running reader profile")
            return
        }
        Log.i(TAG, "own loop: profile ${config.javaClass.simpleName}")
        // The serial port comes from the running profile, and read is looked up with the
        // (ByteBuffer, int, int, int) signature.
        val port = fieldOf(config, "mHighEndSerialPort") ?: run {
            Log.w(TAG, "own loop: no port")
            return
        }
        val read = runCatching {
            port.javaClass.getMethod(
                "read",
                ByteBuffer::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
        }.getOrNull() ?: run {
            Log.w(TAG, "own loop: no read()")
            return
        }
        // The profile's own reception is stopped first; if that fails the method returns, so two
        // readers never share the port.
        runCatching {
            config.javaClass.getDeclaredMethod("stopRec").apply { isAccessible = true }
                .invoke(config)
        }.onFailure {
            Log.w(TAG, "own loop: stopRec failed: ${it.message}")
            return
        }
        // Any earlier loop is interrupted and joined first, so only one DssLfRead thread runs.
        stopOwnLoop()
        val t = Thread({
            val buf = ByteBuffer.allocate(1024)
            val acc = StringBuilder()
            while (!Thread.currentThread().isInterrupted) {
                (buf as Buffer).clear()
                val got = runCatching {
                    // The return value is the byte count; a thrown call sleeps 20 ms and counts as
                    // 0, and an interrupt ends the thread.
                    read.invoke(port, buf, 1, 0, 50) as Int
                }.getOrElse {
                    if (Thread.currentThread().isInterrupted) return@Thread
                    runCatching { Thread.sleep(20) }.onFailure { return@Thread }
                    0
                }
                if (got <= 0) continue
                val bytes = ByteArray(got)
                (buf as Buffer).rewind()
                buf.get(bytes, 0, got)
                // Each byte becomes one char from 0 to 255, so ASCII frames keep their characters.
                for (b in bytes) acc.append((b.toInt() and 0xFF).toChar())
                // Frames are cut from "$" to the next "#". With no "$", more than 256 buffered
                // chars are discarded; a "$" with no "#" yet drops only the text before it and
                // waits for more bytes.
                while (true) {
                    val start = acc.indexOf("$")
                    if (start < 0) {
                        if (acc.length > 256) acc.setLength(0)
                        break
                    }
                    val end = acc.indexOf("#", start + 1)
                    if (end < 0) {
                        if (start > 0) acc.delete(0, start)
                        break
                    }
                    val frame = acc.substring(start, end + 1)
                    acc.delete(0, end + 1)
                    // Example: "$F123456789012345#" is 18 chars with 'F', so chars 2..16 give
                    // "123456789012345"; for 'E', the 5 chars after "$E" are skipped and chars
                    // 7..16 give 10 chars.
                    val v = when {
                        frame.length >= 17 && frame[1] == 'F' -> frame.substring(2, 17)
                        frame.length >= 17 && frame[1] == 'E' -> frame.substring(7, 17)
                        else -> null
                    }
                    // A positive start means stray bytes came before "$"; they were removed with
                    // the frame and are only logged.
                    if (start > 0) {
                        Log.i(TAG, "own loop: tag behind $start stray bytes (firmware would drop it)")
                    }
                    // Only all-alphanumeric values are broadcast; the package extra lets the
                    // receiver's own-mode check accept them.
                    if (v != null && v.all(Char::isLetterOrDigit)) {
                        context.sendBroadcast(
                            Intent(ACTION_LF).setPackage(context.packageName)
                                .putExtra(EXTRA_LF, v)
                                .putExtra("EXTRA_LF_PACKNAME", context.packageName),
                        )
                    } else {
                        Log.w(TAG, "own loop: unparsed ${frame.take(24)}")
                    }
                }
            }
        }, "DssLfRead")
        // Daemon, so the loop never keeps the process alive.
        t.isDaemon = true
        ownLoop = t
        t.start()
        Log.i(TAG, "own loop started")
    }

    /**
     * Interrupts the loop and waits up to 200 ms; the field is cleared even if the thread has not
     * ended by then.
     */
    private fun stopOwnLoop() {
        ownLoop?.let {
            it.interrupt()
            runCatching { it.join(200) }
        }
        ownLoop = null
    }

    // Watches the vendor frame log and recovers tag numbers from frames the firmware rejected,
    // including numbers split over two consecutive frames.
    private fun startLogTap() {
        // Needs a captured context; a live tap is kept, and only a dead one is replaced.
        val context = appContext ?: return
        if (logTap?.isAlive == true) return
        val t = Thread({
            var proc: Process? = null
            try {
                // logcat prints just the newest line and then follows, so old frames are not
                // replayed; only the AndroidOS_4 tag at debug level passes, as raw message text.
                proc = Runtime.getRuntime().exec(
                    arrayOf("logcat", "-v", "raw", "-T", "1", "AndroidOS_4:D", "*:S"),
                )
                val reader = proc.inputStream.bufferedReader()
                var pendingDigits = ""
                var pendingStart = 'F'
                var pendingAt = 0L
                while (!Thread.currentThread().isInterrupted) {
                    val line = reader.readLine() ?: break
                    // Only lines with the marker matter; the hex payload starts right after the
                    // 22-character marker.
                    val i = line.indexOf("lf read data str is : ")
                    if (i < 0) continue
                    val raw = line.substring(i + 22).trim()
                    if (raw.length == 36) lastBlockAt = SystemClock.elapsedRealtime()
                    // A longer payload with this prefix while a single is armed causes a restart
                    // on the main thread, at most 5 times per press; the armed check is repeated
                    // there because the state may change before the post runs.
                    if (raw.length > 36 && raw.startsWith("B500") && armed == "single") {
                        main.post {
                            if (armed != "single" || retries >= 5) return@post
                            retries++
                            appContext?.let { restart(it, "merged answer", RESTART_GAP_MS) }
                        }
                    }
                    // Each pair of hex digits becomes one char, so "41" gives 'A'; an odd last
                    // digit is ignored, and a non-hex pair throws, which ends the tap through the
                    // catch below.
                    val text = buildString(raw.length / 2) {
                        var j = 0
                        while (j + 1 < raw.length) {
                            append(raw.substring(j, j + 2).toInt(16).toChar())
                            j += 2
                        }
                    }
                    val now = SystemClock.elapsedRealtime()
                    var value: String? = null
                    // If the last line ended mid-number less than 1500 ms ago, this line's leading
                    // digits complete it: a pending F "123456789" plus "234567x" gives
                    // "123456789234567". A short total is dropped, and the pending digits are
                    // cleared either way.
                    if (pendingDigits.isNotEmpty() && now - pendingAt < 1500) {
                        val num = text.takeWhile(Char::isDigit)
                        val needed = if (pendingStart == 'F') 15 else 10
                        value = if (pendingDigits.length + num.length >= needed) {
                            (pendingDigits + num).take(needed)
                        } else null
                        pendingDigits = ""
                    }
                    // Otherwise the line is searched: enough digits give the first 15 for F or 10
                    // for E, and fewer digits are kept pending only when the match reaches the end
                    // of the line.
                    if (value == null) {
                        val m = tagRx.find(text)
                        if (m != null) {
                            val start = m.groupValues[1][0]
                            val digits = m.groupValues[2]
                            val needed = if (start == 'F') 15 else 10
                            if (digits.length >= needed) {
                                value = digits.take(needed)
                            } else if (m.range.last == text.length - 1) {
                                pendingStart = start
                                pendingDigits = digits
                                pendingAt = now
                            }
                        }
                    }
                    // Recovered values take the same broadcast as vendor reads, so the receiver's
                    // repeat window drops a value the vendor also delivered.
                    if (value != null) {
                        logTapRescues++
                        Log.i(TAG, "log tap: rescued $value from a rejected frame")
                        context.sendBroadcast(
                            Intent(ACTION_LF).setPackage(context.packageName)
                                .putExtra(EXTRA_LF, value)
                                .putExtra("EXTRA_LF_PACKNAME", context.packageName),
                        )
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "log tap stopped: ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                // The logcat process is destroyed whenever the loop ends, including on an
                // exception.
                runCatching { proc?.destroy() }
            }
        }, "DssLfLogTap")
        t.isDaemon = true
        logTap = t
        t.start()
        Log.i(TAG, "log tap started")
    }

    /**
     * Scans all live threads for vendor classes whose runtime name contains ReadThread and raises
     * each to maximum priority; any failure is only logged.
     */
    private fun boostReadThread() {
        runCatching {
            for (t in Thread.getAllStackTraces().keys) {
                val name = t.javaClass.name
                if (name.startsWith("android.hardware.dongting.LF") &&
                    name.contains("ReadThread") &&
                    t.isAlive &&
                    t.priority != Thread.MAX_PRIORITY
                ) {
                    t.priority = Thread.MAX_PRIORITY
                    Log.i(TAG, "read thread ${t.name} -> max priority")
                }
            }
        }.onFailure { Log.w(TAG, "boost failed: ${it.message}") }
    }

    /**
     * In own mode the connect or disconnect runs later on ioExecutor; otherwise the open command
     * carries the power state to the companion.
     */
    private fun power(context: Context, on: Boolean) {
        if (canOwn(context)) {
            ownCall(context, if (on) "connectRfid" else "disconnectRfid")
        } else {
            send(context, ACTION_OPEN, EXTRA_OPEN, on)
        }
    }


    /**
     * Own mode only; the context is captured even when the state is unchanged. Opening powers on
     * through ensureOn; closing turns the antenna off through "pause" only when no press is armed.
     */
    fun setActive(context: Context, on: Boolean) {
        if (!ALWAYS_ON || !isPresent) return
        if (!canOwn(context)) return
        appContext = context.applicationContext
        if (active == on) return
        active = on
        Log.i(TAG, "scan screen ${if (on) "open - antenna on" else "closed - antenna off"}")
        if (on) {
            ensureOn(context, "scan screen")
        } else if (armed == null) {
            setReader(context, false, "pause")
        }
    }

    /**
     * The flag is written once; apply writes asynchronously, but isTriggerSeen reads the in-memory
     * value, so takeTriggerControl already sees it.
     */
    fun markTriggerSeen(context: Context) {
        if (!isPresent) return
        if (isTriggerSeen(context)) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(PREF_TRIGGER_SEEN, true).apply()
        Log.i(TAG, "trigger seen - reader now runs on the trigger")
        takeTriggerControl(context)
    }

    /**
     * In own mode, before any trigger press is recorded, the reader is powered with armed "range",
     * so reads are delivered as they come. After that it only resumes while the scan screen is
     * open.
     */
    fun takeTriggerControl(context: Context) {
        if (!isPresent) return
        if (canOwn(context)) {
            if (!isTriggerSeen(context)) {
                armed = "range"
                power(context, true)
                Log.i(TAG, "reader on (range until a trigger press arrives) [own]")
            } else if (active) {
                ensureOn(context, "resume")
            }
            return
        }
        // The fallback sends its commands only after a trigger press has been recorded, then turns
        // the reader off as "idle".
        if (!isTriggerSeen(context)) return
        send(context, ACTION_FILL, EXTRA_FILL, false)
        runCatching {
            context.applicationContext.sendBroadcast(
                Intent(ACTION_OUTPUT).setPackage(WELF_PACKAGE).putExtra(EXTRA_OUTPUT, "0"),
            )
        }
        setReader(context, false, "idle")
    }

    fun triggerPress(context: Context, continuous: Boolean) {
        if (!isPresent) return
        // With deliverAll in own mode, every read goes through anyway, so the press only makes
        // sure the reader is on.
        if (deliverAll && canOwn(context)) {
            ensureOn(context, "counter")
            return
        }
        // Continuous presses toggle: the second one disarms and turns the reader off.
        if (continuous) {
            if (armed == "continuous") {
                setReader(context, false, "press")
            } else {
                armed = "continuous"
                setReader(context, true, "press")
            }
            return
        }
        val press = SystemClock.elapsedRealtime()
        // A single press during a connect, or within 1200 ms of the last accepted one, is ignored
        // but restarts the 9 s timeout.
        if (armed == "single" && (connecting || press - lastPressAt < PRESS_SETTLE_MS)) {
            main.removeCallbacks(singleTimeout)
            main.postDelayed(singleTimeout, SINGLE_TIMEOUT_MS)
            Log.i(TAG, "press ignored - reader still starting")
            return
        }
        lastPressAt = press
        if (canOwn(context)) {
            appContext = context.applicationContext
            retries = 0
            // Clearing lastValue lets the same tag be delivered again at once for this press.
            lastValue = null
            startHintShown = false
            // A read that arrived shortly before the press counts for this press.
            val idle = lastIdleValue
            // Example: an idle read at 10000 ms and a press at 13000 ms are 3000 ms apart, under
            // 5000, so it counts. The rebroadcast goes back through the receiver, which now sees
            // "single", delivers the value and disarms.
            if (idle != null && press - lastIdleAt < PRE_WINDOW_MS) {
                lastIdleValue = null
                armed = "single"
                Log.i(TAG, "press took the read from ${press - lastIdleAt} ms ago")
                context.applicationContext.sendBroadcast(
                    Intent(ACTION_LF).setPackage(context.packageName)
                        .putExtra(EXTRA_LF, idle)
                        .putExtra("EXTRA_LF_PACKNAME", context.packageName),
                )
                return
            }
            armed = "single"
            ensureOn(context, "press")
            Log.i(TAG, "press: waiting for the next read (reader stays on)")
            // Each timer is removed before it is posted, so repeated presses never stack copies:
            // retry after 500 ms, miss hint after 3 s, timeout after 9 s.
            main.removeCallbacks(retryRunnable)
            main.postDelayed(retryRunnable, ALWAYS_ON_WAIT_MS)
            main.removeCallbacks(missHint)
            main.postDelayed(missHint, MISS_HINT_MS)
            main.removeCallbacks(singleTimeout)
            main.postDelayed(singleTimeout, SINGLE_TIMEOUT_MS)
            return
        }
        // A press that finds a single still armed means the last one got no read, so the restart
        // waits the longer recovery gap.
        if (armed == "single") lastPressFailed = true
        val gap = if (lastPressFailed) RECOVER_GAP_MS else RESTART_GAP_MS
        armed = "single"
        lastValue = null
        retries = 0
        restart(context, if (gap == RESTART_GAP_MS) "press" else "press after a miss", gap)
        main.removeCallbacks(missHint)
        main.postDelayed(missHint, MISS_HINT_MS)
        main.removeCallbacks(singleTimeout)
        main.postDelayed(singleTimeout, SINGLE_TIMEOUT_MS)
    }

    /**
     * Cancels any pending retry or power-on, powers off and schedules onRunnable after the gap.
     * poweredOn and connecting are set so ensureOn sends no second power-on and presses and
     * retries wait.
     */
    private fun restart(context: Context, why: String, gap: Long = RESTART_GAP_MS) {
        appContext = context.applicationContext
        main.removeCallbacks(retryRunnable)
        main.removeCallbacks(onRunnable)
        power(context, false)
        poweredOn = true
        connecting = true
        main.postDelayed(onRunnable, gap)
        Log.i(TAG, "reader restart ($why)")
    }

    fun triggerAbort(context: Context) {
        // Acts only if something is armed or the reader is believed on; "pause" always powers off
        // and clears poweredOn.
        if (armed != null || poweredOn) setReader(context, false, "pause")
    }

    /**
     * Passed to the vendor DataModel call when the device is created.
     */
    private const val LF_DATA_MODEL = 0

    /**
     * All timers and onTag callbacks run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    private val retryRunnable: Runnable = Runnable {
        val context = appContext ?: return@Runnable
        // Runs only while a single is armed, under MAX_RETRIES and with no connect in progress.
        if (armed != "single" || retries >= MAX_RETRIES || connecting) return@Runnable
        // Wait once more while the reader is still delivering data blocks.
        if (SystemClock.elapsedRealtime() - lastBlockAt < 500 && !retryDeferred) {
            // retryDeferred allows just one 500 ms deferral in a row; the next run restarts even
            // if blocks keep coming.
            retryDeferred = true
            main.postDelayed(retryRunnable, 500)
            return@Runnable
        }
        retryDeferred = false
        retries++
        restart(context, "retry $retries", RETRY_GAPS_MS[minOf(retries, RETRY_GAPS_MS.size) - 1])
    }
    @Volatile private var retryDeferred = false
    /**
     * A 400 ms vibration and a toast 3 s after a press; the armed check keeps it silent when a
     * path disarmed without removing it.
     */
    private val missHint = Runnable {
        val context = appContext ?: return@Runnable
        if (armed != "single") return@Runnable
        runCatching {
            val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vib?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
            Toast.makeText(context, "No tag read - hold tag to the back", Toast.LENGTH_SHORT).show()
        }
        Log.i(TAG, "miss hint shown")
    }

    /**
     * Marks the press as failed, so the next fallback press uses the recovery gap, then disarms as
     * "timeout".
     */
    private val singleTimeout = Runnable {
        if (armed == "single") {
            lastPressFailed = true
            val context = appContext ?: return@Runnable
            setReader(context, false, "timeout")
        }
    }
    private const val ALWAYS_ON_WAIT_MS = 500L

    /**
     * Second half of restart; it skips when the press was disarmed during the gap. In own mode
     * connecting is cleared by ownCall once the connect returns.
     */
    private val onRunnable = Runnable {
        val context = appContext ?: return@Runnable
        if (armed != "single") return@Runnable
        power(context, true)
        // The broadcast path has no connect to wait for: the reader counts as started once told.
        if (!canOwn(context)) { connecting = false; main.postDelayed(retryRunnable, RETRY_AFTER_MS) }
    }

    /**
     * Main-thread state of the receiver: lastRaw for info, lastValue and lastAt for repeat
     * suppression, and readCount for delivered values.
     */
    private var lastRaw: String? = null
    private var lastValue: String? = null
    private var lastAt: Long = 0L
    private var readCount: Int = 0
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent?.action != ACTION_LF) return
            val raw = intent.getStringExtra(EXTRA_LF) ?: return
            // In own mode, broadcasts naming another package are dropped, and those with no
            // package extra pass; in the fallback mode there is no check.
            if (c != null && canOwn(c)) {
                val pack = intent.getStringExtra("EXTRA_LF_PACKNAME")
                if (pack != null && pack != c.packageName) return
            }
            lastRaw = raw
            // Whitespace and control characters are trimmed at both ends, so "\r\n0123\r\n"
            // becomes "0123".
            val value = raw.trim { it.isWhitespace() || it.isISOControl() }
            Log.i(TAG, "read raw=\"$raw\" value=\"$value\"")
            if (value.isEmpty()) return
            // Reads without a trigger press are only kept for a short while.
            if (!deliverAll && c != null && canOwn(c) && armed == null && isTriggerSeen(c)) {
                lastIdleValue = value
                lastIdleAt = SystemClock.elapsedRealtime()
                Log.i(TAG, "idle read (no squeeze) kept for $PRE_WINDOW_MS ms")
                return
            }
            val now = SystemClock.elapsedRealtime()
            // lastAt is refreshed on each repeat, so a tag held in place stays suppressed while
            // reads keep coming less than 1500 ms apart.
            if (value == lastValue && now - lastAt < REPEAT_WINDOW_MS) {
                lastAt = now
                return
            }
            lastValue = value
            lastAt = now
            readCount++
            main.post { onTag?.invoke(value) }
            c?.let(::buzz)
            // A read clears the failure mark, so the next fallback press uses the short restart
            // gap.
            lastPressFailed = false
            // A read ends a single press; in own mode the antenna stays on if the scan screen is
            // open.
            if (armed == "single") {
                c?.let { setReader(it, false, "read") }
            }
        }
    }

    /**
     * Registers once on the application context, exported on Android 13 and later so broadcasts
     * from other packages reach it; after a failure the flag stays false, so a later call tries
     * again.
     */
    fun resume(context: Context) {
        if (!isPresent || receiverRegistered) return
        val app = context.applicationContext
        runCatching {
            val filter = IntentFilter(ACTION_LF)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                app.registerReceiver(receiver, filter)
            }
            receiverRegistered = true
            Log.i(TAG, "listening for $ACTION_LF, welf installed=${hasWelf(app)}")
        }.onFailure { t ->
            Log.w(TAG, "register failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    fun pause(context: Context) {
        if (!receiverRegistered) return
        // The flag is cleared even if unregister throws.
        runCatching { context.applicationContext.unregisterReceiver(receiver) }
        receiverRegistered = false
    }


    /**
     * getPackageInfo throws when the package is missing, which gives false.
     */
    private fun hasWelf(context: Context): Boolean = runCatching {
        context.packageManager.getPackageInfo(WELF_PACKAGE, 0)
    }.isSuccess

    fun isTriggerSeen(context: Context): Boolean = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(PREF_TRIGGER_SEEN, false)

    /**
     * True for any of the three disabled states; enabled, default or a failed lookup give false.
     */
    fun isWelfDisabled(context: Context): Boolean {
        if (!isPresent) return false
        return runCatching {
            when (context.packageManager.getApplicationEnabledSetting(WELF_PACKAGE)) {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED,
                -> true
                else -> false
            }
        }.getOrDefault(false)
    }

    /**
     * Opens the companion's app details screen; NEW_TASK lets it start from a non-activity
     * context.
     */
    fun enableWelfIntent(): Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.parse("package:$WELF_PACKAGE"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun openApp(activity: Activity, pkg: String, requestCode: Int = -1): Boolean = runCatching {
        val launch = activity.packageManager.getLaunchIntentForPackage(pkg)
            ?: return false
        // Clearing the flags drops NEW_TASK from the launch intent, which would otherwise make
        // startActivityForResult return a cancelled result at once; a negative requestCode starts
        // it without a result.
        launch.flags = 0
        if (requestCode >= 0) {
            activity.startActivityForResult(launch, requestCode)
        } else {
            activity.startActivity(launch)
        }
        true
    }.getOrDefault(false)

    fun tagJson(value: String): JSONObject = JSONObject().apply {
        put("epc", value)
        put("epcAscii", JSONObject.NULL)
        put("epcFormatted", value)
        put("tid", "")
        put("rssi", "")
        put("count", 1)
        put("source", "lf")
    }

    @Throws(JSONException::class)
    fun info(): JSONObject = JSONObject().apply {
        put("present", isPresent)
        put("listening", receiverRegistered)
        put("reads", readCount)
        put("lastRaw", lastRaw ?: JSONObject.NULL)
        put("armed", armed ?: JSONObject.NULL)
        put("rescued", logTapRescues)
        appContext?.let { put("onTrigger", isTriggerSeen(it)) }
    }

    private fun startingHint(context: Context) {
        main.post {
            runCatching {
                Toast.makeText(
                    context.applicationContext,
                    "Antenna powering on - wait 5 seconds",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * Idempotent through poweredOn, which is set before power so calls during a connect send
     * nothing more; only setReader's off paths clear it.
     */
    private fun ensureOn(context: Context, why: String) {
        appContext = context.applicationContext
        if (poweredOn) return
        poweredOn = true
        power(context, true)
        Log.i(TAG, "reader on and staying on ($why) [own]")
    }

    private fun setReader(context: Context, on: Boolean, why: String) {
        appContext = context.applicationContext
        // In own mode, turning off for any reason but "pause" ends the squeeze: it disarms,
        // cancels the timers and powers off only when the scan screen is closed.
        if (!on && canOwn(context) && why != "pause") {
            if (why == "read") main.removeCallbacks(missHint)
            armed = null
            connecting = false
            main.removeCallbacks(singleTimeout)
            main.removeCallbacks(retryRunnable)
            main.removeCallbacks(onRunnable)
            if (!active) {
                Log.i(TAG, "squeeze done ($why) - no scan screen, antenna off [own]")
                poweredOn = false
                power(context, false)
            } else {
                Log.i(TAG, "squeeze done ($why) - reader stays on [own]")
            }
            return
        }
        // Every other case powers directly; "pause" also clears the ensureOn latch, and any off
        // call disarms and cancels the timers first.
        if (!on && why == "pause") poweredOn = false
        if (!on) {
            if (why == "read") main.removeCallbacks(missHint)
            armed = null
            connecting = false
            main.removeCallbacks(singleTimeout)
            main.removeCallbacks(retryRunnable)
            main.removeCallbacks(onRunnable)
        }
        power(context, on)
        Log.i(TAG, "reader ${if (on) "on" else "off"} ($why)${if (canOwn(context)) " [own]" else ""}")
    }

    /**
     * Sends one boolean command to the companion package; a failure is only logged.
     */
    private fun send(context: Context, action: String, extra: String, value: Boolean) {
        runCatching {
            context.applicationContext.sendBroadcast(
                Intent(action).setPackage(WELF_PACKAGE).putExtra(extra, value),
            )
        }.onFailure { t -> Log.w(TAG, "send $action failed: ${t.message}") }
    }
}
