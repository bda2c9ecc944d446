/*
 * Drives the handheld's UHF, barcode and LF readers through the page bridge and checks what the
 * page is sent back. Each test sets device input in dss.* system properties before a call and
 * waits for the matching page call with awaitPage; payload then cuts the argument out of that
 * script. clearDeviceInput runs after every test to clear those properties and leave the shared LF
 * reader off.
 */
package com.draleria.dss

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.draleria.dss.device.DeviceBarcode
import com.draleria.dss.device.DeviceLf
import com.rscja.barcode.BarcodeUtility
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class DevicesTest : PageTest() {
    /**
     * JUnit runs this before PageTest's closeLauncher, so the bridge is still usable here.
     */
    @After
    fun clearDeviceInput() {
        System.clearProperty("dss.uhf.tags")
        System.clearProperty("dss.uhf.down")
        System.clearProperty("dss.barcode")
        System.clearProperty("dss.lf.tag")
        // The LF reader is one object for the whole run: leave it off and on pressed reads.
        page.lfSetDeliverAll(false)
        page.lfTriggerAbort()
    }

    /**
     * Fakes an LF read as an ACTION_BAR_LF broadcast that carries the value as EXTRA_LF_DATA.
     */
    private fun lfRead(value: String) =
        activity.application.sendBroadcast(Intent("ACTION_BAR_LF").putExtra("EXTRA_LF_DATA", value))

    /**
     * Takes a script such as onUhfTags([...]); down to its argument, the text after the first (
     * and before the last );.
     */
    private fun payload(script: String) = script.substringAfter('(').substringBeforeLast(");")

    @Test
    fun uhfSettingsApplyAndRefuseAPowerBelowRange() {
        val applied = JSONObject(page.uhfApplySettings("""{"power":20,"band":0,"epcFormat":"ascii","freHop":915.25}"""))
        assertEquals(20, applied.getInt("power"))
        assertEquals(0, applied.getInt("band"))
        assertEquals("ascii", applied.getString("epcFormat"))
        // The first apply also brings the reader up, which the page hears as a reader ready
        // status.
        assertTrue(payload(awaitPage("onUhfStatus")).contains("reader ready"))

        // A power of 3 is refused and the earlier 20 stays, while 35 is reported as 30.
        assertEquals(20, JSONObject(page.uhfApplySettings("""{"power":3}""")).getInt("power"))
        assertEquals(30, JSONObject(page.uhfApplySettings("""{"power":35,"band":2}""")).getInt("power"))
        assertEquals(2, JSONObject(page.uhfSettings()).getInt("band"))
        // An unknown format name gives back hex.
        assertEquals("hex", page.uhfSetEpcFormat("binary"))
        val info = JSONObject(page.uhfInfo())
        assertTrue(info.getBoolean("available"))
        assertEquals(30, info.getInt("power"))
    }

    @Test
    fun uhfReaderThatFailedToOpenOpensOnTheNextStart() {
        System.setProperty("dss.uhf.down", "true")
        assertFalse(JSONObject(page.uhfInfo()).getBoolean("available"))
        System.clearProperty("dss.uhf.down")
        // Closing and starting the launcher again, with the fault property cleared, makes the next
        // uhfInfo report the reader as available.
        closeLauncher()
        startLauncher()
        assertTrue(JSONObject(page.uhfInfo()).getBoolean("available"))
    }

    @Test
    fun uhfSingleScanGivesStrongestTagOrNoTag() {
        // Tags are EPC/RSSI pairs; -48 is stronger than -60, so 3034AB is the tag reported.
        System.setProperty("dss.uhf.tags", "E2000017/-60,3034AB/-48")
        page.uhfScanSingle()
        val tag = JSONArray(payload(awaitPage("onUhfTags"))).getJSONObject(0)
        assertEquals("3034AB", tag.getString("epc"))
        assertEquals("-48", tag.getString("rssi"))

        System.setProperty("dss.uhf.tags", "")
        page.uhfScanSingle()
        // Statuses are read until one says no tag; awaitPage fails the test after ten seconds if
        // none comes.
        while (!payload(awaitPage("onUhfStatus")).contains("no tag")) Unit
    }

    @Test
    fun uhfInventoryBatchesTagsUntilStopped() {
        // No RSSI this time. Batches can repeat tags, so EPCs are collected into a map until both
        // have been seen.
        System.setProperty("dss.uhf.tags", "E2000017,414243")
        page.uhfSetEpcFormat("ascii")
        assertTrue(page.uhfStartInventory())
        val seen = mutableMapOf<String, JSONObject>()
        while (seen.size < 2) {
            val batch = JSONArray(payload(awaitPage("onUhfTags")))
            for (i in 0 until batch.length()) batch.getJSONObject(i).let { seen[it.getString("epc")] = it }
        }
        assertEquals("ABC", seen.getValue("414243").getString("epcFormatted"))
        assertEquals("E2000017", seen.getValue("E2000017").getString("epcFormatted"))
        assertTrue(page.uhfStopInventory())
        assertTrue(page.uhfStartInventory())
        // The status of the earlier stop is awaited first, then the recording is cleared, so the
        // next onUhfTags can only come from the restarted inventory.
        while (!payload(awaitPage("onUhfStatus")).contains("stopInventory = true")) Unit
        RecordingWebView.scripts.clear()
        awaitPage("onUhfTags")
        assertTrue(JSONObject(page.uhfInfo()).getBoolean("inventorying"))
        assertTrue(page.uhfStopInventory())
        while (!payload(awaitPage("onUhfStatus")).contains("stopInventory = true")) Unit
        page.uhfSetEpcFormat("hex")
    }

    @Test
    fun barcodeScanGivesDecodedData() {
        System.setProperty("dss.barcode", "4006381333931")
        assertTrue(page.barcodeStartScan())
        // The prefix ends in ( so an onBarcodeStatus call is never taken for a result.
        val barcode = JSONObject(payload(awaitPage("onBarcode(")))
        assertEquals("4006381333931", barcode.getString("data"))
        assertEquals("EAN13", barcode.getString("name"))
        assertTrue(JSONObject(page.barcodeInfo()).getBoolean("available"))
    }

    @Test
    fun barcodeStopDuringScanIsReportedCancelled() {
        assertTrue(page.barcodeStartScan())
        page.barcodeStopScan()
        val status = JSONObject(payload(awaitPage("onBarcodeStatus")))
        assertEquals(-1, status.getInt("resultCode"))
        assertEquals("decode failed: cancelled", status.getString("message"))
    }

    @Test
    fun barcodeTimeoutOfOneSecondEndsAnEmptyScan() {
        page.barcodeSetTimeout(1)
        val start = System.currentTimeMillis()
        assertTrue(page.barcodeStartScan())
        assertEquals("decode failed: timeout", JSONObject(payload(awaitPage("onBarcodeStatus"))).getString("message"))
        // Three seconds leaves room beyond the one-second timeout for awaitPage's polling.
        assertTrue(System.currentTimeMillis() - start < 3000)
    }

    @Test
    fun vendorScannerResultReachesPageThroughReceiver() {
        System.setProperty("dss.barcode", "ABC-123")
        // The result comes back as a broadcast and reaches the page through the activity's
        // vendorReceiver.
        page.barcodeEnableVendor()
        assertTrue(page.barcodeStartVendorScan())
        assertEquals("ABC-123", JSONObject(payload(awaitPage("onBarcode("))).getString("data"))
        page.barcodeStopVendorScan()
    }

    @Test
    fun oemScannerIsSuppressedOnlyWhileLauncherIsInFront() {
        // setup resumed the activity, so onResume has already suppressed the OEM scanner. pause
        // restores it, and the bridge calls toggle it directly.
        assertTrue(DeviceBarcode.isOemScannerSuppressed())
        controller.pause()
        assertFalse(DeviceBarcode.isOemScannerSuppressed())
        page.barcodeSuppressOem()
        assertTrue(DeviceBarcode.isOemScannerSuppressed())
        page.barcodeRestoreOem()
        assertFalse(DeviceBarcode.isOemScannerSuppressed())
        controller.resume()
        assertTrue(DeviceBarcode.isOemScannerSuppressed())
    }

    @Test
    fun forcedOemRestoreReopensScannerThatWasNotSuppressed() {
        System.setProperty("dss.barcode", "ABC-123")
        page.barcodeEnableVendor()
        page.barcodeRestoreOem()
        // Another app closes the scanner service's channel behind the launcher's back.
        BarcodeUtility.getInstance().close(activity, BarcodeUtility.ModuleType.AUTOMATIC_ADAPTATION)
        // Closing the channel outside the launcher leaves its state saying restored; only the
        // forced restore reopens it, after which a vendor scan still delivers.
        page.barcodeForceRestoreOem()
        assertFalse(JSONObject(page.barcodeInfo()).getBoolean("oemScannerSuppressed"))
        page.barcodeStartVendorScan()
        assertEquals("ABC-123", JSONObject(payload(awaitPage("onBarcode("))).getString("data"))
    }

    @Test
    fun lfAppBroadcastReachesPageAsEidAndTag() {
        // The leading space and CRLF are trimmed. The read arrives as onEidReceived with a
        // javascript: prefix and as a one-tag onUhfTags batch marked with source lf.
        lfRead(" 982000111222333\r\n")
        assertEquals("javascript:onEidReceived('982000111222333')", awaitPage("javascript:onEidReceived"))
        val tag = JSONArray(payload(awaitPage("onUhfTags"))).getJSONObject(0)
        assertEquals("982000111222333", tag.getString("epc"))
        assertEquals("lf", tag.getString("source"))
        // A read that trims to nothing sends the page nothing, but it is still kept as lastRaw.
        lfRead(" \r\n")
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), RecordingWebView.scripts)
        assertEquals(" \r\n", JSONObject(page.lfInfo()).getString("lastRaw"))
    }

    @Test
    fun lfPressWithoutReaderControlRetriesThroughTheServiceApp() {
        // No SERIAL_PORT permission is granted, so over five simulated seconds the press must send
        // at least two android.lf.open broadcasts with the value extra set to true.
        page.lfTriggerPress(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val opens = shadowOf(activity.application).broadcastIntents.filter { it.action == "android.lf.open" }
        assertTrue(opens.count { it.getBooleanExtra("android.scan.lf.value", false) } >= 2)
    }

    @Test
    fun lfTriggerPressReadsTagFromOwnedReader() {
        // With the permission granted and a tag value set, the press reads the tag itself.
        shadowOf(activity.application).grantPermissions("android.permission.SERIAL_PORT")
        System.setProperty("dss.lf.tag", "982000444555666")
        page.lfSetActive(true)
        page.lfTriggerPress(false)
        assertEquals("javascript:onEidReceived('982000444555666')", awaitPage("javascript:onEidReceived"))
        val info = JSONObject(page.lfInfo())
        assertTrue(info.getBoolean("present"))
        assertTrue(info.getBoolean("listening"))
        // A single press is disarmed once its read is delivered; a continuous press stays armed
        // until lfTriggerAbort.
        assertEquals(JSONObject.NULL, info.get("armed"))
        page.lfTriggerPress(true)
        assertEquals("continuous", JSONObject(page.lfInfo()).getString("armed"))
        page.lfTriggerAbort()
        assertEquals(JSONObject.NULL, JSONObject(page.lfInfo()).get("armed"))
        // Leaves the reader off so the next test starts from the same LF state.
        page.lfTakeTriggerControl()
        page.lfSetActive(false)
    }

    @Test
    fun lfReadWithoutPressWaitsForTheNextPressOnceTriggerIsSeen() {
        shadowOf(activity.application).grantPermissions("android.permission.SERIAL_PORT")
        page.lfTriggerPress(false)
        // The first press makes reading trigger-driven. After the abort, a read arrives with
        // nothing armed, and the empty recording shows it was held back for the next press.
        assertTrue(JSONObject(page.lfInfo()).getBoolean("onTrigger"))
        page.lfTriggerAbort()
        lfRead("982000777888999")
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), RecordingWebView.scripts)
        page.lfTriggerPress(false)
        assertEquals("javascript:onEidReceived('982000777888999')", awaitPage("javascript:onEidReceived"))
    }

    @Test
    fun lfDeliverAllKeepsReaderOnForEveryRead() {
        shadowOf(activity.application).grantPermissions("android.permission.SERIAL_PORT")
        // With deliverAll on, one single press delivers both reads, and armed is still null
        // afterwards.
        page.lfSetDeliverAll(true)
        page.lfTriggerPress(false)
        for (value in listOf("982000100000001", "982000100000002")) {
            lfRead(value)
            assertEquals("javascript:onEidReceived('$value')", awaitPage("javascript:onEidReceived"))
        }
        assertEquals(JSONObject.NULL, JSONObject(page.lfInfo()).get("armed"))
    }

    @Test
    fun lfServiceAppSettingsAndScanAppOpenFromThePage() {
        val welf = "com.dongting.welf"
        // Installs the package in the shadow package manager so that its enabled state can be
        // flipped.
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = welf
            applicationInfo = ApplicationInfo().apply { packageName = welf }
        })
        assertFalse(page.lfWelfDisabled())
        activity.packageManager.setApplicationEnabledSetting(welf, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        assertTrue(page.lfWelfDisabled())
        page.lfEnableWelf()
        // lfEnableWelf opens that package's app details settings screen.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:$welf", settings.dataString)

        // The scan app has no launcher activity yet, so opening it fails; once one is registered,
        // it opens with that component.
        assertFalse(page.lfOpenScanApp())
        val scan = ComponentName(DeviceLf.WESCAN_PACKAGE, "${DeviceLf.WESCAN_PACKAGE}.Main")
        pm.addActivityIfNotPresent(scan)
        pm.addIntentFilterForActivity(scan, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(page.lfOpenScanApp())
        assertEquals(scan, shadowOf(activity).nextStartedActivity.component)
    }
}
