package nl.sybelix.common.converters;

import android.content.res.Resources;
import android.util.TypedValue;

public class DpConverter {

    /**
     * Density-independent pixels to pixels on this device's screen, rounded.
     */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }
}
