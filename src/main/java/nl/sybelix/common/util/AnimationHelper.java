package nl.sybelix.common.util;

import android.animation.Animator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

public class AnimationHelper {

    private static final int REVEAL_DURATION_MS = 300;

    /**
     * Fills the view with the colour in a circle growing from the touch point (x, y in the view's
     * coordinates) and shows the view with checkmarkViewId beside it (in its parent) as selected.
     * Below Lollipop, or when the view is not on screen, the colour is set at once.
     */
    public static void animateRevealColorFromCoordinates(View view, int x, int y, int checkmarkViewId, int color) {
        view.setBackgroundColor(color);

        View parent = view.getParent() instanceof View ? (View) view.getParent() : view;
        View checkmark = parent.findViewById(checkmarkViewId);
        if (checkmark != null) {
            checkmark.setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.isAttachedToWindow()) {
            // The circle must reach the corner farthest from the touch point.
            int dx = Math.max(x, view.getWidth() - x);
            int dy = Math.max(y, view.getHeight() - y);
            float radius = (float) Math.hypot(dx, dy);
            Animator reveal = ViewAnimationUtils.createCircularReveal(view, x, y, 0, radius);
            reveal.setDuration(REVEAL_DURATION_MS);
            reveal.start();
        }
    }
}
