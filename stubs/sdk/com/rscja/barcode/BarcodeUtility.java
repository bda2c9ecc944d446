/*
 * Stand-in for the handheld's vendor scanner service, reached through the vendor SDK (the device
 * itself is not rebuilt). Its channels start open, as the service is on a handheld; a scan on an
 * open channel reads the system property dss.barcode and, in broadcast output mode (1) with a
 * result action set, broadcasts it in the result extra, or an empty value when nothing was read
 * and failure broadcasts are on.
 */
package com.rscja.barcode;

import android.content.Context;
import android.content.Intent;
import java.util.EnumSet;

public class BarcodeUtility {
    public enum ModuleType { BARCODE_2D, BARCODE_1D, AUTOMATIC_ADAPTATION }

    private static final BarcodeUtility INSTANCE = new BarcodeUtility();
    private final EnumSet<ModuleType> open = EnumSet.allOf(ModuleType.class);
    private boolean keyboardHelper = true;
    private boolean enter = true;
    private boolean tab;
    private int outputMode;
    private String resultAction;
    private String resultExtra;
    private boolean failureBroadcast;

    public static BarcodeUtility getInstance() { return INSTANCE; }

    public synchronized void open(Context context, ModuleType type) { open.add(type); }
    public synchronized void close(Context context, ModuleType type) { open.remove(type); }
    public synchronized void openKeyboardHelper(Context context) { keyboardHelper = true; }
    public synchronized void closeKeyboardHelper(Context context) { keyboardHelper = false; }
    public synchronized void enableEnter(Context context, boolean on) { enter = on; }
    public synchronized void enableTAB(Context context, boolean on) { tab = on; }
    public synchronized void setOutputMode(Context context, int mode) { outputMode = mode; }
    public synchronized void setScanFailureBroadcast(Context context, boolean on) { failureBroadcast = on; }

    public synchronized void setScanResultBroadcast(Context context, String action, String extra) {
        resultAction = action;
        resultExtra = extra;
    }

    public synchronized void startScan(Context context, ModuleType type) {
        if (!open.contains(type) || outputMode != 1 || resultAction == null) return;
        String data = System.getProperty("dss.barcode", "");
        if (data.isEmpty() && !failureBroadcast) return;
        context.sendBroadcast(new Intent(resultAction).putExtra(resultExtra, data));
    }

    public void stopScan(Context context, ModuleType type) { }
}
