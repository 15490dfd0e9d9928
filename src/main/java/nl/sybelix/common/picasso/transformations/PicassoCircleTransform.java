/*
 * Draws the centred square crop of the source as a circle on a new transparent bitmap, using a
 * BitmapShader, then strokes the ring on top when one is wanted. The source is recycled and the
 * new bitmap returned. key() names the border settings, so Picasso caches each variant separately.
 */
package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to a circle (e.g. a profile photo), optionally with a ring around it: in the given
 * colour, or white when constructed with true.
 */
public class PicassoCircleTransform implements Transformation {

    private final boolean mBorder;
    private final int mBorderColor;

    public PicassoCircleTransform(int borderColor) {
        mBorder = true;
        mBorderColor = borderColor;
    }

    public PicassoCircleTransform(boolean withWhiteBorder) {
        mBorder = withWhiteBorder;
        mBorderColor = Color.WHITE;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        float radius = size / 2f;
        // The ring is 1/25 of the side and at least 1 px: a 100 px side gives 4 px, and a 20 px
        // side gives 1 px.
        float borderWidth = mBorder ? Math.max(1f, size / 25f) : 0f;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Centre the square crop of the source in the output.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // For a 300×200 source the side is 200 and the shift is (-50, 0), so the middle 200
        // columns fill the circle.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(radius, radius, radius - borderWidth, paint);

        if (mBorder) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(borderWidth);
            ring.setColor(mBorderColor);
            // Centred at radius − w/2, the stroke covers radius − w to radius, which is exactly
            // the band left free by the image circle: 46 to 50 px for a 100 px side.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, ring);
        }

        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "circle(border=" + mBorder + ", color=" + mBorderColor + ")";
    }
}
