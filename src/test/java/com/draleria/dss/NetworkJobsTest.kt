/*
 * Runs each network fetch of the bridge against a local ScaleReaderStandIn that serves a fixed
 * EID, a stable and a raw mass, and an EPC list, and compares the exact script the page receives.
 * Failure paths use a port with no listener and a listening socket that never sends anything. A
 * fresh device is started for each test and stopped after it.
 */
package com.draleria.dss

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ScaleReaderStandIn

class NetworkJobsTest : PageTest() {
    private val device = ScaleReaderStandIn(
        "http=0", "tcpEid=0", "tcpWeight=0", "eid=982000123456789",
        "stable=12.5", "raw=12.7", "epcs=123,982000987654321,9820001111111112"
    ).start()
    private val http get() = "http://127.0.0.1:${device.httpPort}"

    @After
    fun stopDevice() = device.stop()

    /**
     * Binds a free port and closes it at once, giving a port with no listener for the
     * refused-connection cases.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun httpEidReachesPageAndBecomesLastEpc() {
        // lastEpc is seeded so the fetch can be seen shifting it into previousEpc.
        activity.lastEpc = "982000000000001"
        // The URL has no scheme and still reaches the device.
        page.fetchHttpEid("127.0.0.1:${device.httpPort}/eid")
        assertEquals("onEidReceived(\"982000123456789\");", awaitPage("onEidReceived"))
        assertEquals("982000123456789", activity.lastEpc)
        assertEquals("982000000000001", activity.previousEpc)
    }

    @Test
    fun httpEidErrorsReachPage() {
        val noEid = ScaleReaderStandIn("http=0").start()
        try {
            page.fetchHttpEid("http://127.0.0.1:${noEid.httpPort}/eid")
            // A device without an eid value makes the fetch send the page a generic error.
            assertEquals("onEidReceived(\"Unknown error fetching EID\");", awaitPage("onEidReceived"))
        } finally {
            noEid.stop()
        }
        page.fetchHttpEid("http://127.0.0.1:${closedPort()}/eid")
        assertTrue(awaitPage("onEidReceived").contains("refused"))
        // Failed fetches leave lastEpc as the fresh activity had it.
        assertEquals("", activity.lastEpc)
    }

    @Test
    fun tcpEidTakesFirstFifteenCharacterEpc() {
        page.fetchTcpEid("127.0.0.1:${device.tcpEidPort}")
        // TCP results use single quotes. Of the three EPCs only the second has fifteen characters,
        // and it is the one sent.
        assertEquals("onEidReceived('982000987654321');", awaitPage("onEidReceived"))
        page.fetchTcpEid("127.0.0.1:${closedPort()}")
        assertEquals("onEidReceived('No EID found');", awaitPage("onEidReceived"))
        // A socket that listens but never sends must also end in No EID found.
        ServerSocket(0).use { silent ->
            page.fetchTcpEid("127.0.0.1:${silent.localPort}")
            assertEquals("onEidReceived('No EID found');", awaitPage("onEidReceived"))
        }
    }

    @Test
    fun httpJsonWeightPassesReplyToPage() {
        page.fetchHttpJsonWeight("$http/weight.json")
        // The JSON reply is passed as one escaped string literal; a failure sends status 0 with an
        // error field.
        assertEquals(
            "onWeightReceived(\"{\\\"status\\\":1,\\\"stablemass\\\":\\\"12.5\\\",\\\"rawmass\\\":\\\"12.7\\\"}\");",
            awaitPage("onWeightReceived")
        )
        page.fetchHttpJsonWeight("http://127.0.0.1:${closedPort()}/weight.json")
        assertTrue(awaitPage("onWeightReceived").startsWith("onWeightReceived(\"{\\\"status\\\":0,\\\"error\\\":"))
    }

    @Test
    fun httpTextWeightGivesBothMasses() {
        page.fetchHttpWeight("$http/weight.txt")
        assertEquals(
            "onWeightReceived(\"{\\\"status\\\":1,\\\"stablemass\\\":\\\"12.5\\\",\\\"rawmass\\\":\\\"12.7\\\"}\");",
            awaitPage("onWeightReceived")
        )
        // A reply without a weight gives status 0 and Weight not found.
        page.fetchHttpWeight("$http/eid")
        assertEquals(
            "onWeightReceived(\"{\\\"status\\\":0,\\\"error\\\":\\\"Weight not found\\\"}\");",
            awaitPage("onWeightReceived")
        )
    }

    @Test
    fun tcpWeightLineReachesPage() {
        page.fetchTcpWeight("127.0.0.1", device.tcpWeightPort)
        // The weight line goes to the page as it arrives, in single quotes; a refused or silent
        // connection gives an Error: message.
        assertEquals("onWeightReceived('12.5 kg');", awaitPage("onWeightReceived"))
        page.fetchTcpWeight("127.0.0.1", closedPort())
        assertTrue(awaitPage("onWeightReceived").startsWith("onWeightReceived('Error: "))
        ServerSocket(0).use { silent ->
            page.fetchTcpWeight("127.0.0.1", silent.localPort)
            assertTrue(awaitPage("onWeightReceived").startsWith("onWeightReceived('Error: "))
        }
    }
}
