/*
 * Encodes what a result type and its bundle describe into a square barcode bitmap. For the GEO
 * type the bundle's "LAT" and "LONG" floats become a geo: URI; any other type encodes the input
 * text as it is.
 */
package com.elnorix.dara.compass;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

class QrGenerator {

    private final String input;
    private final Bundle bundle;
    private final String resultType;
    private final String format;
    private final int size;

    public QrGenerator(String input, Bundle bundle, String resultType, String format, int size) {
        this.input = input;
        this.bundle = bundle;
        this.resultType = resultType;
        this.format = format;
        this.size = size;
    }

    /**
     * Returns a size x size bitmap, black modules on white, or null when there is nothing to
     * encode.
     */
    public Bitmap generateBitmap() throws WriterException {
        String contents = input;
        if (ContactKeys.BarcodeFormatNames.geoFormat.equals(resultType)) {
            contents = "geo:" + bundle.getFloat("LAT") + "," + bundle.getFloat("LONG");
        }
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.valueOf(format), size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }
}
