package com.draleria.dss

import android.content.Intent
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's example: Robolectric plays the host and brings the launcher up as the system does;
 * this class plays the page, pressing its buttons through the bridge, and prints every call that
 * reaches the page. The stand-ins in stubs/devices must be running on the README's ports.
 */
class LauncherExample : PageTest() {
    private fun show(prefix: String) = println("page <- " + awaitPage(prefix))

    @Test
    fun run() {
        page.fetchHttpEid("http://127.0.0.1:18080/eid"); show("onEidReceived")
        page.fetchTcpEid("127.0.0.1:18081"); show("onEidReceived")
        page.fetchHttpJsonWeight("http://127.0.0.1:18080/weight.json"); show("onWeightReceived")
        page.fetchHttpWeight("http://127.0.0.1:18080/weight.txt"); show("onWeightReceived")
        page.fetchTcpWeight("127.0.0.1", 18082); show("onWeightReceived")
        page.startReader("127.0.0.1", 18083, 20); show("onReaderConnection"); show("javascript:onEidReceived")
        page.stopReader(); show("onReaderConnection(false)")
        println("uhf settings: " + page.uhfApplySettings("""{"power":25}"""))
        page.uhfScanSingle(); show("onUhfTags")
        page.barcodeStartScan(); show("onBarcode")
        activity.sendBroadcast(Intent("ACTION_BAR_LF").putExtra("EXTRA_LF_DATA", System.getProperty("dss.lf.tag")))
        show("javascript:onEidReceived"); show("onUhfTags")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("MainActivity started")
    }
}
