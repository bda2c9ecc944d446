/*
 * Stand-in for the handheld vendor SDK's barcode factory (the device itself is not rebuilt): it
 * hands out the one imager decoder.
 */
package com.rscja.barcode;

public class BarcodeFactory {
    private static final BarcodeFactory INSTANCE = new BarcodeFactory();
    private final BarcodeDecoder decoder = new BarcodeDecoder();

    public static BarcodeFactory getInstance() { return INSTANCE; }

    public BarcodeDecoder getBarcodeDecoder() { return decoder; }
}
