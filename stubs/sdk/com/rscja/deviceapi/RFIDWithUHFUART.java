/*
 * Stand-in for the handheld vendor SDK's UHF reader module (the device itself is not rebuilt).
 * The tags in its field come from the system property dss.uhf.tags, a comma list of EPC hex
 * strings, each optionally followed by /rssi (e.g. "E2000017,3034AB/-48"). Power (1..30 dBm,
 * starting at 30), band and frequency hop are kept as a module keeps them; a start while an
 * inventory runs is refused. With dss.uhf.down=true the module does not answer and its init fails.
 */
package com.rscja.deviceapi;

import android.content.Context;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import java.util.ArrayList;
import java.util.List;

public class RFIDWithUHFUART {
    /** Receives each tag read during an inventory, on the module's thread. */
    public interface InventoryCallback {
        void callback(UHFTAGInfo tag);
    }

    private static RFIDWithUHFUART instance;
    private int power = 30;
    private int band = 2;
    private float freHop;
    private int errCode;
    private InventoryCallback callback;
    private volatile Thread inventory;

    public static synchronized RFIDWithUHFUART getInstance() {
        if (instance == null) instance = new RFIDWithUHFUART();
        return instance;
    }

    public boolean init(Context context) { errCode = Boolean.getBoolean("dss.uhf.down") ? 1 : 0; return errCode == 0; }
    public int getErrCode() { return errCode; }
    public String getVersion() { return "STANDIN-UHF 1.0"; }
    public String getHardwareVersion() { return "STANDIN"; }
    public int getPower() { return power; }
    public int getFrequencyMode() { return band; }

    public boolean setPower(int dbm) {
        if (dbm < 1 || dbm > 30) { errCode = 1; return false; }
        power = dbm;
        return true;
    }

    public boolean setFrequencyMode(int mode) {
        if (mode < 0 || mode > 31) { errCode = 1; return false; }
        band = mode;
        return true;
    }

    public boolean setFreHop(float mhz) {
        if (mhz < 840f || mhz > 960f) { errCode = 1; return false; }
        freHop = mhz;
        return true;
    }

    public void setInventoryCallback(InventoryCallback callback) { this.callback = callback; }

    public synchronized boolean startInventoryTag() {
        if (inventory != null) return false;
        Thread t = new Thread(() -> {
            int round = 0;
            while (!Thread.currentThread().isInterrupted()) {
                round++;
                InventoryCallback cb = callback;
                for (UHFTAGInfo tag : tags(round)) if (cb != null) cb.callback(tag);
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }, "StandInUhfInventory");
        inventory = t;
        t.start();
        return true;
    }

    public synchronized boolean stopInventory() {
        Thread t = inventory;
        inventory = null;
        if (t != null) t.interrupt();
        return true;
    }

    /** The strongest tag in the field, or null when there is none. */
    public UHFTAGInfo inventorySingleTag() {
        UHFTAGInfo best = null;
        for (UHFTAGInfo tag : tags(1)) {
            if (best == null || Double.parseDouble(tag.getRssi()) > Double.parseDouble(best.getRssi())) best = tag;
        }
        return best;
    }

    public boolean free() { stopInventory(); return true; }

    private List<UHFTAGInfo> tags(int count) {
        List<UHFTAGInfo> out = new ArrayList<>();
        for (String item : System.getProperty("dss.uhf.tags", "").split(",")) {
            String[] parts = item.trim().split("/");
            if (parts[0].isEmpty()) continue;
            out.add(new UHFTAGInfo(parts[0].toUpperCase(), parts.length > 1 ? parts[1] : "-60", "1", count));
        }
        return out;
    }
}
