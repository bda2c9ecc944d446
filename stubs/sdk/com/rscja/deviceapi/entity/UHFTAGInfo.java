/*
 * Stand-in for the handheld vendor SDK's UHF tag read (the device itself is not rebuilt): one
 * tag as RFIDWithUHFUART reports it.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String epc;
    private final String rssi;
    private final String ant;
    private final int count;

    public UHFTAGInfo(String epc, String rssi, String ant, int count) {
        this.epc = epc;
        this.rssi = rssi;
        this.ant = ant;
        this.count = count;
    }

    public String getEpc() { return epc; }
    public String getTid() { return ""; }
    public String getUser() { return ""; }
    /** Protocol control word: EPC length in 16-bit words in its top five bits. */
    public String getPc() { return String.format("%04X", (epc.length() / 4) << 11); }
    public String getRssi() { return rssi; }
    public String getAnt() { return ant; }
    public int getCount() { return count; }
}
