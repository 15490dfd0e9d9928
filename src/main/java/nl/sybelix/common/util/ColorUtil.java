package nl.sybelix.common.util;

import android.graphics.Color;

public class ColorUtil {

    private static final float DARKEN_FACTOR = 0.8f;

    /**
     * The same colour 20% darker (its HSV value times 0.8), alpha kept; e.g. for a status bar
     * above a bar of the given colour.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= DARKEN_FACTOR;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
