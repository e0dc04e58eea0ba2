/*
 * Reads a whole file into memory and returns it as a base64 data URI, with the type guessed from
 * the file name.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Turns an image file into a data URI that a page can show without file access.
 */
public final class ImageEncoder {
    /**
     * Returns "data:<type>;base64,..." or null when the file can't be read.
     */
    public static String encodeFileToBase64(String path, Context context) {
        File file = new File(path);
        // The array is sized from the file length up front; the loop below must fill it exactly,
        // and an early end of stream returns null.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int done = 0;
            while (done < bytes.length) {
                int count = in.read(bytes, done, bytes.length - done);
                if (count < 0)
                    return null;
                done += count;
            }
        } catch (IOException e) {
            return null;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // NO_WRAP keeps the base64 on one line, as a data URI carries no line breaks.
        return "data:" + (type != null ? type : "image/png") + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
