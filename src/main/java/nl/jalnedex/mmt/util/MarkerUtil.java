/*
 * Renders map marker icons by scaling a drawable's bitmap to a fixed dp size and drawing centred
 * white text on it. writeOnDrawable stacks a bold value and a smaller unit label on a 40 by 50 dp
 * pin; createDistanceBitmap puts one bold label in the middle of a 20 dp square and accepts any
 * drawable by first rasterizing it with drawableToBitmap. Both draw on a copy, so the source
 * drawable's bitmap is left unchanged.
 */
package nl.jalnedex.mmt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import nl.sybelix.common.converters.DpConverter;

public class MarkerUtil {

    /**
     * The drawable must be a BitmapDrawable, otherwise the cast throws ClassCastException.
     */
    public static Bitmap writeOnDrawable(Context context, Drawable drawable, String text, String unit) {
        float scale = context.getResources().getDisplayMetrics().density;

        BitmapDrawable bm = (BitmapDrawable) drawable;
        Bitmap bitmap = bm.getBitmap();
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap marker = Bitmap.createScaledBitmap(mutableBitmap, DpConverter.dpToPx(40.0f), DpConverter.dpToPx(50.0f), false);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        // Text size is 12 dp in pixels plus 0.5, kept as a float; density 2 gives 24.5 px. The
        // unit label below uses 6 dp, half that size.
        textPaint.setTextSize(12 * scale + 0.5f);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        Paint unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setTextSize(6 * scale + 0.5f);
        unitPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        float textWidth = textPaint.measureText(text);
        float unitWidth = unitPaint.measureText(unit);

        Canvas canvas = new Canvas(marker);
        // Each label is centred by subtracting half its measured width from the middle.
        // marker.getHeight() / 3 is integer division before the float factor: for a 100 px tall
        // pin the value baseline is 33 * 1.2 = 39.6 and the unit baseline 33 * 1.7 = 56.1.
        canvas.drawText(text, marker.getWidth() / 2 - (textWidth / 2.0f), marker.getHeight() / 3 * 1.2f, textPaint);
        canvas.drawText(unit, marker.getWidth() / 2 - (unitWidth / 2.0f), marker.getHeight() / 3 * 1.7f, unitPaint);

        return marker;
    }

    public static Bitmap createDistanceBitmap(Context context, Drawable drawable, String text, int color) {
        float scale = context.getResources().getDisplayMetrics().density;
        // A mutable copy, as createScaledBitmap returns its source when the size already fits and a
        // bitmap drawable's own bitmap can't be drawn on.
        Bitmap mutableBitmap = drawableToBitmap(drawable).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap marker = Bitmap.createScaledBitmap(mutableBitmap, DpConverter.dpToPx(20.0f), DpConverter.dpToPx(20.0f), false);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * scale + 0.5f);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));


        Rect bounds = new Rect();
        // The glyph bounds give the ink height, and the baseline is moved down by half of it so
        // the label is vertically centred; on a 40 px square with 16 px tall glyphs the baseline
        // is at 20 + 8 = 28.
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        Canvas canvas = new Canvas(marker);
        float textWidth = textPaint.measureText(text);

        canvas.drawText(text, marker.getWidth() / 2 - (textWidth / 2.0f), marker.getHeight() / 2 + bounds.height() / 2, textPaint);

        return marker;
    }

    /**
     * A BitmapDrawable hands back its own backing bitmap, so the caller gets that bitmap rather
     * than a copy; other drawables are drawn at their intrinsic size into a new ARGB_8888 bitmap.
     * A drawable with no intrinsic size reports -1, for which createBitmap throws.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
