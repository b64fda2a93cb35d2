/*
 * Converts bitmaps to Base64 strings and back, so an image can be stored as text and later
 * restored as a bitmap.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageCodec {

    /**
     * The bitmap is written as PNG; PNG is lossless, so the quality value has no effect.
     * Base64.DEFAULT adds line breaks, and decodeBase64 accepts them.
     */
    public static String encodeToBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Returns null for an empty string and for any failure while decoding. BitmapFactory also
     * returns null for bytes it cannot read as an image.
     */
    public static Bitmap decodeBase64(String input) {
        try {
            if (input != null && input.isEmpty()) {
                return null;
            } else {
                byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            }
        } catch (Throwable t) {
        }
        return null;
    }
}
