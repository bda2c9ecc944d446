/*
 * Stand-in for the handheld's LF (134.2 kHz) reader in its system framework (the device itself is
 * not rebuilt). While connected, the tag held to the back is the system property dss.lf.tag: a
 * connect reads it and broadcasts it as the handheld does, as ACTION_BAR_LF with EXTRA_LF_DATA and
 * the owning package in EXTRA_LF_PACKNAME.
 */
package android.hardware;

import android.content.Context;
import android.content.Intent;

public class LFDevice {
    private final Context context;
    private int dataModel;
    private boolean connected;

    public LFDevice(Context context) { this.context = context; }

    public void DataModel(int model) { dataModel = model; }

    public void connectRfid() {
        connected = true;
        String tag = System.getProperty("dss.lf.tag", "");
        if (tag.isEmpty()) return;
        context.sendBroadcast(new Intent("ACTION_BAR_LF").setPackage(context.getPackageName())
                .putExtra("EXTRA_LF_DATA", tag)
                .putExtra("EXTRA_LF_PACKNAME", context.getPackageName()));
    }

    public void disconnectRfid() { connected = false; }
}
