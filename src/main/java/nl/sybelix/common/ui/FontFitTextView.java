/*
 * A single-line TextView whose constructor-time text size is the upper bound. Whenever the text or
 * the width changes, it lowers the size one pixel at a time until the text fits between the
 * paddings or the size reaches 8 px. Each fit pushes the same size to every linked TextView. That
 * size is measured against this view's own text only, so a linked view with longer text may still
 * overflow.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line TextView that shrinks its text until it fits its width (never above the size it was
 * given). Linked views get the same text size, so values shown side by side stay alike.
 */
public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_PX = 8f;

    private final List<TextView> mLinkedViews = new ArrayList<>();
    private final Paint mTestPaint = new Paint();
    private float mMaxTextSize;

    public FontFitTextView(Context context) {
        this(context, null);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the size from the layout or style at construction, and later fits never go above
        // it.
        mMaxTextSize = getTextSize();
        setSingleLine(true);
    }

    public void addLinkedView(TextView view) {
        if (!mLinkedViews.contains(view)) {
            mLinkedViews.add(view);
        }
        refitText(getText().toString(), getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's constructor sets the text before this class's field initializers run, so
        // mTestPaint is still null on that first call.
        if (mTestPaint != null) {
            refitText(text.toString(), getWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height change does not affect a one-line fit, so only a new width triggers a refit.
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }

    private void refitText(String text, int viewWidth) {
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so nothing is fitted yet. The fit happens in onSizeChanged
        // once the width becomes known.
        if (available <= 0 || mMaxTextSize <= 0) {
            return;
        }
        // The test paint copies the live paint's typeface and settings, so measureText agrees with
        // what is drawn.
        mTestPaint.set(getPaint());
        float size = mMaxTextSize;
        mTestPaint.setTextSize(size);
        // For example, at a max of 24 px, text that is too wide for 250 px shrinks 1 px per step
        // until it measures 250 px or less. If it is still too wide at 8 px, it stops there and
        // overflows.
        while (size > MIN_TEXT_SIZE_PX && mTestPaint.measureText(text) > available) {
            size -= 1f;
            mTestPaint.setTextSize(size);
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        for (TextView linked : mLinkedViews) {
            linked.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
