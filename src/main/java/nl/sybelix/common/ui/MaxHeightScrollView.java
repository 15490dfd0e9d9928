/*
 * A ScrollView that shrinks the height spec to the max when the parent allows more or sets no
 * limit, so the content scrolls beyond that height. The max is read from the layout attribute only
 * in the constructor that takes attrs. setMaxHeight also changes it and requests a new layout.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import nl.sybelix.common.R;

/**
 * A ScrollView that grows with its content up to a maximum height (android:maxHeight in the
 * layout, or setMaxHeight), and scrolls beyond it. 0 means no maximum.
 */
public class MaxHeightScrollView extends ScrollView {

    private int mMaxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_android_maxHeight, 0);
        a.recycle();
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // For example, with max 600: AT_MOST 1200 becomes AT_MOST 600, UNSPECIFIED becomes
            // AT_MOST 600, EXACTLY 1200 becomes EXACTLY 600, and AT_MOST 400 is kept.
            // getSize(Integer.MAX_VALUE) is the largest size a spec can carry, which bounds the
            // value.
            if (mode == MeasureSpec.UNSPECIFIED || size > mMaxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(mMaxHeight, MeasureSpec.getSize(Integer.MAX_VALUE)),
                        mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
