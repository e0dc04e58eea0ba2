/*
 * Decodes an image stream at a reduced size in two passes over the same stream: the first reads
 * only the bounds, then the stream is rewound, a power-of-two sample size is chosen from those
 * bounds, and the second pass decodes the pixels.
 */
package app.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/*
    Декодирование изображений с уменьшением до нужного размера.
 */

public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /**
     * The stream must support mark and reset. The bitmap is sampled down by a power of two while
     * it stays at least reqWidth by reqHeight; null when it can't be decoded.
     */
    public static Bitmap decodeSampledStream(InputStream in, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        in.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(in, null, options);
        try {
            in.reset();
        } catch (IOException e) {
            return null;
        }
        int sample = 1;
        // Example: a 4000 by 3000 image with a request of 1000 by 700 doubles the sample to 2 and
        // then to 4. It stops there because 4000/8 is under 1000, so the image decodes at 1000 by
        // 750.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeStream(in, null, options);
    }
}
