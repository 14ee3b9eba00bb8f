/*
 * Turns a text into a QR code bitmap: zxing's QRCodeWriter builds a module matrix, each cell
 * becomes one black or white pixel, and an optional logo is stretched to a fifth of each side and
 * drawn over the centre. Text that cannot be encoded surfaces as WriterException.
 */
package com.mitavik.taotaozhuan.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes QR code bitmaps with zxing, optionally with a logo in the middle.
 */
public class EncodingHandler {

    /**
     * QR code of the text, black on white, width x height pixels. A logo, when given, is drawn
     * at the centre scaled to a fifth of the code's size (the high error correction level keeps
     * the code readable under it).
     */
    public static Bitmap createQRCode(String text, int width, int height, Bitmap logo) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // UTF-8 lets text beyond ASCII, such as Chinese, encode; margin 1 keeps a one-module white
        // border.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: with width 300, cell (10, 2) lands at 2 * 300 + 10 = 610.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        if (logo != null) {
            int logoWidth = width / 5;
            int logoHeight = height / 5;
            Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);
            Canvas canvas = new Canvas(bitmap);
            // With a 300 x 300 code the logo is 60 x 60 and its top-left corner is at (120, 120).
            canvas.drawBitmap(scaledLogo, (width - logoWidth) / 2f, (height - logoHeight) / 2f, null);
        }
        return bitmap;
    }
}
