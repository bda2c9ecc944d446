/*
 * Stand-in for the handheld vendor SDK's imager decoder (the device itself is not rebuilt). The
 * barcode in front of the imager is the system property dss.barcode: a scan decodes it at once
 * (result code 1), times out after the set seconds when it is empty (code 0), and a stop during a
 * scan cancels it (code -1).
 */
package com.rscja.barcode;

import android.content.Context;

public class BarcodeDecoder {
    /** Receives the outcome of each scan, on the imager's thread. */
    public interface DecodeCallback {
        void onDecodeComplete(Result result);
    }

    /** One scan's outcome. */
    public static class Result {
        private final int resultCode;
        private final String data;

        Result(int resultCode, String data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getResultCode() { return resultCode; }
        public String getBarcodeData() { return data; }
        /** EAN-13 and UPC-A for 13 and 12 digits, Code 128 for anything else. */
        public int getBarcodeSymbology() { return isDigits(13) ? 13 : isDigits(12) ? 12 : 128; }
        public String getBarcodeName() { return isDigits(13) ? "EAN13" : isDigits(12) ? "UPCA" : "CODE128"; }
        public String getAimId() { return isDigits(13) || isDigits(12) ? "]E0" : "]C0"; }

        private boolean isDigits(int length) { return data.length() == length && data.chars().allMatch(Character::isDigit); }
    }

    private boolean open;
    private int timeOutSeconds = 5;
    private DecodeCallback callback;
    private Thread scan;

    public boolean open(Context context) { open = true; return true; }
    public void close() { stopScan(); open = false; }
    public void setTimeOut(int seconds) { timeOutSeconds = seconds; }
    public void setDecodeCallback(DecodeCallback callback) { this.callback = callback; }

    public synchronized boolean startScan() {
        if (!open || scan != null) return false;
        String data = System.getProperty("dss.barcode", "");
        scan = new Thread(() -> {
            try {
                if (data.isEmpty()) Thread.sleep(timeOutSeconds * 1000L);
                finish(new Result(data.isEmpty() ? 0 : 1, data));
            } catch (InterruptedException e) {
                finish(new Result(-1, ""));
            }
        }, "StandInImager");
        scan.start();
        return true;
    }

    public synchronized void stopScan() {
        if (scan != null) scan.interrupt();
    }

    private void finish(Result result) {
        synchronized (this) { scan = null; }
        DecodeCallback cb = callback;
        if (cb != null) cb.onDecodeComplete(result);
    }
}
