package com.draleria.dss

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.UhfReaderStandIn

class ReaderLoopTest : PageTest() {
    private val tagA = "E20000112233445566778899"
    private val tagB = "E200001122334455667788AA"

    /** A frame with its checksum appended. */
    private fun frame(vararg bytes: Int): ByteArray {
        val body = ByteArray(bytes.size) { bytes[it].toByte() }
        return body + (-body.sum()).toByte()
    }

    private fun tagFrame(epc: String, freqAnt: Int = 0, rssi: Int = 60): ByteArray {
        val epcBytes = epc.chunked(2).map { it.toInt(16) }.toIntArray()
        // Len counts address, command, FreqAnt, two PC bytes, the EPC, RSSI and the check, so n+7.
        // The PC high byte puts EPC words in the top five bits: 12 bytes are 6 words, giving 0x30
        // and PC 0x3000.
        return frame(0xA0, epcBytes.size + 7, 1, 0x89, freqAnt, (epcBytes.size / 2) shl 3, 0, *epcBytes, rssi)
    }

    /** Hands out one chunk per read; a null chunk is a read that times out; the end closes. */
    private fun reads(vararg chunks: ByteArray?) = BufferedInputStream(object : InputStream() {
        val left = ArrayDeque(chunks.toList())
        override fun read(): Int = throw UnsupportedOperationException()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left.isEmpty()) return -1
            val chunk = left.removeFirst() ?: throw SocketTimeoutException()
            // Assumes every chunk fits in the buffer it is copied into.
            chunk.copyInto(b, off)
            return chunk.size
        }
    })

    @Test
    fun readerLoopSetsPowerDeliversEpcsReconnectsAndStops() {
        var reader = UhfReaderStandIn("port=0", "epcs=$tagA")
        val port = reader.port
        try {
            page.startReader("127.0.0.1", port, 20)
            assertEquals("onReaderConnection(true);", awaitPage("onReaderConnection"))
            assertEquals("javascript:onEidReceived('$tagA')", awaitPage("javascript:onEidReceived"))
            assertEquals(20, reader.power)
            assertTrue(page.readerConnected)

            reader.stop()
            assertEquals("onReaderConnection(false);", awaitPage("onReaderConnection"))
            // Reuses the same port, so the page must reconnect without being given a new address.
            reader = UhfReaderStandIn("port=$port", "epcs=$tagB")
            assertEquals("onReaderConnection(true);", awaitPage("onReaderConnection(true)"))
            assertEquals("javascript:onEidReceived('$tagB')", awaitPage("javascript:onEidReceived"))

            // With the earlier scripts cleared, the next connection report can only come from
            // stopReader.
            RecordingWebView.scripts.clear()
            page.stopReader()
            assertEquals("onReaderConnection(false);", awaitPage("onReaderConnection"))
            assertNull(activity.readingJob)
            assertNull(activity.socket)
            assertFalse(page.readerConnected)
        } finally {
            reader.stop()
        }
    }

    @Test
    fun commandsFollowTheFrameLayout() {
        assertArrayEquals(frame(0xA0, 4, 1, 0x66, 30), page.buildSetPowerCommand(1, 30, false))
        assertArrayEquals(frame(0xA0, 4, 1, 0x76, 30), page.buildSetPowerCommand(1, 30, true))
        assertArrayEquals(frame(0xA0, 4, 0xFF, 0x89, 100), page.buildInventoryCommand(100))
        assertEquals(0xD7.toByte(), page.buildSetPowerCommand(1, 30, false).last())
    }

    @Test
    fun collectFramesJoinsSplitFramesAndSkipsNoise() {
        val tag = tagFrame(tagA)
        val status = frame(0xA0, 4, 1, 0x66, 0x10)
        // The leading 0x55 is noise before a header, and the null chunk is a timeout. That call
        // ends still open, with the status frame whole and the tag's first nine bytes held as
        // pending.
        val first = page.collectFrames(reads(byteArrayOf(0x55) + status + tag.copyOfRange(0, 9), null), ByteArray(0))
        assertEquals(1, first.frames.size)
        assertArrayEquals(status, first.frames[0])
        assertFalse(first.closed)

        // Feeding pending back joins the split tag frame; the stream then ends, so closed is true
        // and nothing is left over.
        val second = page.collectFrames(reads(tag.copyOfRange(9, tag.size)), first.pending)
        assertArrayEquals(tag, second.frames.single())
        assertEquals(0, second.pending.size)
        assertTrue(second.closed)
    }

    @Test
    fun parseFrameTellsEachMessageKind() {
        assertEquals(
            RfidReaderMessage.Inventory(tagA, -60.0, 2, 0x3000),
            page.parseFrame(tagFrame(tagA, freqAnt = 0x05))
        )
        assertEquals(RfidReaderMessage.Status(0x10, "Command succeeded"), page.parseFrame(frame(0xA0, 4, 1, 0x66, 0x10)))
        assertEquals(RfidReaderMessage.Status(0x99, "Unknown status"), page.parseFrame(frame(0xA0, 4, 1, 0x89, 0x99)))
        // An inventory reply that is not a tag read comes back as Raw, with its seven data bytes
        // in hex.
        assertEquals(RfidReaderMessage.Raw(0x89, "00000100000001"), page.parseFrame(frame(0xA0, 10, 1, 0x89, 0, 0, 1, 0, 0, 0, 1)))

        // Changing one EPC byte breaks the checksum.
        val corrupt = tagFrame(tagA).also { it[8] = (it[8] + 1).toByte() }
        assertEquals(RfidReaderMessage.Invalid, page.parseFrame(corrupt))
        // Len claims nine following bytes but only four arrive.
        assertEquals(RfidReaderMessage.Invalid, page.parseFrame(frame(0xA0, 9, 1, 0x66, 0x10)))
        assertEquals(RfidReaderMessage.Invalid, page.parseFrame(frame(0xA0, 2, 1)))
    }

    @Test
    fun processFramesSkipsCorruptAndRepeatedTags() {
        // 0x7F in the PC high byte claims far more EPC words than the frame holds.
        val corrupt = tagFrame(tagB).also { it[5] = 0x7F }
        page.processFrames(listOf(corrupt, tagFrame(tagA), tagFrame(tagA), tagFrame(tagB)))
        assertEquals("javascript:onEidReceived('$tagA')", awaitPage("javascript:onEidReceived"))
        assertEquals("javascript:onEidReceived('$tagB')", awaitPage("javascript:onEidReceived"))
        assertEquals(tagA, activity.previousEpc)
        assertEquals(tagB, activity.lastEpc)
        // After the two awaited scripts nothing else is recorded, so the corrupt frame and the
        // repeated tagA sent no script.
        assertEquals(emptyList<String>(), RecordingWebView.scripts)
    }
}
