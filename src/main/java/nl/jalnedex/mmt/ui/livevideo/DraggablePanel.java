/*
 * Everything is driven by one value, mPercent. setPercent clamps it and calls applyPercent, which
 * sets the translation and requests a layout, and onMeasure then interpolates the size from the
 * same value. animateTo runs an animator between the current value and 0 or 1, and reports
 * collapsed or expanded only when that run finishes. The touch methods turn vertical finger
 * movement into percent changes. Screen size falls back to the display metrics until setScreenSize
 * is called.
 */
package nl.jalnedex.mmt.ui.livevideo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A panel that floats collapsed in the bottom right corner of the screen and expands to the full
 * width (portrait: a 16:9 band in the middle; landscape: the whole screen). It expands when tapped
 * and follows the finger when dragged up or down, settling on the nearer state when let go.
 * percent is 0 when collapsed and 1 when expanded; size and position are interpolated between.
 * With "only handle click" set, it neither drags nor expands and only reports taps.
 */
public class DraggablePanel extends FrameLayout {

    /**
     * onPercentageChange fires on every change, each animation frame included. onTouch fires on
     * each DOWN that onInterceptTouchEvent sees.
     */
    public interface OnStateChangeListener {
        void onPercentageChange(float percent);

        void onExpanded();

        void onCollapsed();

        void onTouch();

        void onOnlyHandledClickClick();
    }

    private static final long ANIMATION_DURATION_MS = 250;

    private OnStateChangeListener mListener;
    private float mPercent = 0f;
    /**
     * The target state: set when animateTo starts, not when it ends, and left unchanged by
     * dragging.
     */
    private boolean mCollapsed = true;
    private boolean mOnlyHandleClick;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Start as a 64 dp square until setCollapsedSize replaces them.
     */
    private int mCollapsedWidth;
    private int mCollapsedHeight;
    /**
     * Gap in pixels kept between the collapsed panel and the right and bottom edges.
     */
    private final int mMargin;
    private final int mTouchSlop;
    private ValueAnimator mAnimator;

    /**
     * State of the current gesture: raw Y and percent at DOWN, and whether the finger has passed
     * the touch slop.
     */
    private float mDownY;
    private float mDownPercent;
    private boolean mDragging;

    public DraggablePanel(Context context) {
        this(context, null);
    }

    public DraggablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // At density 2 this gives a 16 px margin and a 128 px collapsed size.
        mMargin = (int) (8 * dm.density);
        mCollapsedWidth = (int) (64 * dm.density);
        mCollapsedHeight = mCollapsedWidth;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    public boolean isCollapsed() {
        return mCollapsed;
    }

    public float getPercent() {
        return mPercent;
    }

    public void setOnlyHandleClick(boolean onlyHandleClick) {
        mOnlyHandleClick = onlyHandleClick;
    }

    /**
     * The size of the area the panel moves in (the content below the app bar in portrait, the
     * display in landscape).
     */
    public void setScreenSize(int width, int height) {
        // Zero or negative sizes make the geometry fall back to the display metrics.
        mScreenWidth = width;
        mScreenHeight = height;
        applyPercent();
    }

    public void setCollapsedSize(int width, int height) {
        mCollapsedWidth = width;
        mCollapsedHeight = height;
        applyPercent();
    }

    public void collapse() {
        animateTo(0f);
    }

    public void expand() {
        animateTo(1f);
    }

    // ------------------------------------------------------------------ geometry

    private int screenWidth() {
        return mScreenWidth > 0 ? mScreenWidth : getResources().getDisplayMetrics().widthPixels;
    }

    private int screenHeight() {
        return mScreenHeight > 0 ? mScreenHeight : getResources().getDisplayMetrics().heightPixels;
    }

    private boolean isLandscape() {
        // A square area counts as portrait.
        return screenWidth() > screenHeight();
    }

    private int expandedWidth() {
        return screenWidth();
    }

    private int expandedHeight() {
        // Portrait example: width 1080 gives 1080 * 9 / 16 = 607 px, with the fraction dropped.
        return isLandscape() ? screenHeight() : screenWidth() * 9 / 16;
    }

    private float expandedTop() {
        // The band is centred vertically: with height 1800 and band 607, the top is 1193 / 2 =
        // 596.5.
        return isLandscape() ? 0 : (screenHeight() - expandedHeight()) / 2f;
    }

    private float collapsedLeft() {
        // With width 1080, collapsed width 128 and margin 16, the left edge is at 936.
        return screenWidth() - mCollapsedWidth - mMargin;
    }

    private float collapsedTop() {
        return screenHeight() - mCollapsedHeight - mMargin;
    }

    private static float lerp(float from, float to, float percent) {
        return from + (to - from) * percent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the same percent as position; at 0.5 with collapsed 128 and expanded
        // 1080 the width is 604.
        int width = (int) lerp(mCollapsedWidth, expandedWidth(), mPercent);
        int height = (int) lerp(mCollapsedHeight, expandedHeight(), mPercent);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Position is applied as translation, which reaches 0 on the left and expandedTop on top when
     * expanded. requestLayout makes onMeasure pick up the new size.
     */
    private void applyPercent() {
        setTranslationX(lerp(collapsedLeft(), 0, mPercent));
        setTranslationY(lerp(collapsedTop(), expandedTop(), mPercent));
        requestLayout();
    }

    private void setPercent(float percent) {
        // Drags beyond either end stop at 0 or 1.
        mPercent = Math.max(0f, Math.min(1f, percent));
        applyPercent();
        if (mListener != null) {
            mListener.onPercentageChange(mPercent);
        }
    }

    private void animateTo(final float target) {
        // Only one animation may drive percent. A cancelled run skips its end report through the
        // mCancelled flag.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mCollapsed = target == 0f;
        // Already at the target: no animation runs and the state is reported at once.
        if (mPercent == target) {
            setPercent(target);
            notifyState();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mPercent, target);
        mAnimator.setDuration(ANIMATION_DURATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercent((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Set per run; Android's ValueAnimator calls onAnimationEnd after onAnimationCancel,
            // and this flag keeps a cancelled run from reporting a state.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    // Sets the exact target, as the last animated frame may fall short of it.
                    setPercent(target);
                    notifyState();
                }
            }
        });
        mAnimator.start();
    }

    private void notifyState() {
        if (mListener == null) {
            return;
        }
        if (mCollapsed) {
            mListener.onCollapsed();
        } else {
            mListener.onExpanded();
        }
    }

    // ------------------------------------------------------------------ touch

    /**
     * Every touch is reported. Collapsed (or click-only), the panel takes all touches itself;
     * expanded, its children get taps until the finger moves far enough to drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true hands the rest of the gesture to onTouchEvent.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                // Collapsed or click-only, the panel takes the gesture from DOWN on; when
                // expanded, children get the DOWN first.
                return mCollapsed || mOnlyHandleClick;
            case MotionEvent.ACTION_MOVE:
                // Expanded panels steal the gesture once the finger moves more than the slop
                // vertically; with a 24 px slop, a 30 px move is taken over.
                return !mOnlyHandleClick && Math.abs(event.getRawY() - mDownY) > mTouchSlop;
            default:
                return false;
        }
    }

    /**
     * Cancelling an animation leaves percent where it stopped, and the drag continues from that
     * value without any state report.
     */
    private void startTouch(MotionEvent event) {
        mDownY = event.getRawY();
        mDownPercent = mPercent;
        mDragging = false;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mListener != null) {
            mListener.onTouch();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onInterceptTouchEvent has seen this DOWN already and started the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - mDownY;
                // Once past the slop, mDragging holds for the rest of the gesture, even if the
                // finger comes back within the slop.
                if (!mOnlyHandleClick && (mDragging || Math.abs(dy) > mTouchSlop)) {
                    mDragging = true;
                    // Moving down by the whole way between the two positions collapses fully.
                    float way = Math.max(1f, collapsedTop() - expandedTop());
                    setPercent(mDownPercent - dy / way);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mOnlyHandleClick) {
                    if (mListener != null) {
                        mListener.onOnlyHandledClickClick();
                    }
                } else if (mDragging) {
                    // Settles on the nearer end, and exactly 0.5 expands.
                    animateTo(mPercent >= 0.5f ? 1f : 0f);
                } else if (mCollapsed) {
                    expand();
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // A cancelled drag returns to the state it started from, since dragging never
                    // changes mCollapsed.
                    animateTo(mCollapsed ? 0f : 1f);
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }
}
