/*
 * Builds bitmaps for the UI: a QR code image of a text, and a dimmed, blurred snapshot of an
 * activity's window for use behind dialogs.
 */
package com.selvolio.chainup.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class BitmapUtils {

    /** A black-on-white QR code of the text; null if it cannot be encoded. */
    public static Bitmap generateBitmap(String content, int width, int height) {
        if (content == null || content.isEmpty()) return null;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height);
            // One ARGB int per pixel, in row-major order: in a 200x200 code, pixel x=3, y=2 sits
            // at index 2*200+3 = 403.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }

    /** A dimmed, blurred picture of the activity's window, as a dialog background. */
    public static Bitmap getBlurBackgroundDrawer(Activity activity) {
        // Before the window is laid out its size is 0. In that case a single translucent black
        // pixel is returned instead, which still dims what lies behind it when drawn stretched.
        View decor = activity == null ? null : activity.getWindow().getDecorView();
        int width = decor == null ? 0 : decor.getWidth();
        int height = decor == null ? 0 : decor.getHeight();
        if (width <= 0 || height <= 0) {
            Bitmap dim = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            dim.eraseColor(0x99000000);
            return dim;
        }
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // Scaling down and back up with filtering blurs the picture.
        Bitmap small = Bitmap.createScaledBitmap(shot, Math.max(1, width / 16), Math.max(1, height / 16), true);
        // For a 1080x1920 window the shot shrinks to 67x120 (width/16, at least 1) and is scaled
        // back up. copy makes the result mutable so the dimming colour can be drawn onto it.
        Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(blurred).drawColor(0x66000000);
        return blurred;
    }
}
