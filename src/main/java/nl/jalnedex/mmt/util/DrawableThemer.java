package nl.jalnedex.mmt.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Tints drawables in a theme colour.
 */
public class DrawableThemer {

    /**
     * Returns a mutated copy of the drawable tinted with the colour, so other users of the same
     * resource keep their own colour. A null drawable gives null.
     */
    public static Drawable ThemedDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable themed = drawable.mutate();
        themed.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return themed;
    }
}
