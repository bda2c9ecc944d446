/*
 * Models the four reader message kinds as a sealed class, so a when over them can be exhaustive.
 */
package com.draleria.dss

internal sealed class RfidReaderMessage {
    /**
     * An object because it carries no data.
     */
    object Invalid : RfidReaderMessage()
    data class Status(val code: Int, val meaning: String) : RfidReaderMessage()
    data class Inventory(val epc: String, val rssi: Double, val antenna: Int, val pc: Int) : RfidReaderMessage()
    data class Raw(val command: Int, val dataHex: String) : RfidReaderMessage()
}
