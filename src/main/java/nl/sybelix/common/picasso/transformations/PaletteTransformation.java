package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.squareup.picasso.Transformation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Leaves the image as it is and works out its dominant colour while Picasso loads it off the main
 * thread, so a screen can colour its frame to match (getDominantColor) without a second pass over
 * the pixels.
 */
public final class PaletteTransformation implements Transformation {

    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    private static final Map<Bitmap, Integer> DOMINANT_COLORS = Collections.synchronizedMap(new WeakHashMap<Bitmap, Integer>());
    private static final int SAMPLE_SIZE = 24;

    public static PaletteTransformation instance() {
        return INSTANCE;
    }

    /**
     * The dominant colour of a bitmap this transformation has loaded, or null.
     */
    public static Integer getDominantColor(Bitmap bitmap) {
        return DOMINANT_COLORS.get(bitmap);
    }

    private PaletteTransformation() {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        DOMINANT_COLORS.put(source, dominantColor(source));
        return source;
    }

    /**
     * The most frequent colour of a small sample, each channel quantised to 8 levels; its members
     * are averaged so the result is a real colour of the image.
     */
    private static int dominantColor(Bitmap source) {
        Bitmap sample = Bitmap.createScaledBitmap(source, SAMPLE_SIZE, SAMPLE_SIZE, true);
        int[] counts = new int[512];
        long[] red = new long[512];
        long[] green = new long[512];
        long[] blue = new long[512];
        for (int y = 0; y < SAMPLE_SIZE; y++) {
            for (int x = 0; x < SAMPLE_SIZE; x++) {
                int pixel = sample.getPixel(x, y);
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                int bucket = (r >> 5) << 6 | (g >> 5) << 3 | (b >> 5);
                counts[bucket]++;
                red[bucket] += r;
                green[bucket] += g;
                blue[bucket] += b;
            }
        }
        if (sample != source) {
            sample.recycle();
        }
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        int n = counts[best];
        if (n == 0) {
            return Color.TRANSPARENT;
        }
        return Color.rgb((int) (red[best] / n), (int) (green[best] / n), (int) (blue[best] / n));
    }

    @Override
    public String key() {
        return "palette";
    }
}
