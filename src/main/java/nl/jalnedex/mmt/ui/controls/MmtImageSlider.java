/*
 * Holds one horizontal LinearLayout strip inside the scroll view, with one thumbnail per overlay.
 * setupImageSlider rebuilds the strip and selects a starting thumbnail. A tap on a thumbnail first
 * updates the selection through onOverlaySelected, then calls the listener. onOverlaySelected
 * frames the chosen thumbnail, records its index and posts a scroll that centres it.
 */
package nl.jalnedex.mmt.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.selfie.EventMediaModel;
import nl.sybelix.common.picasso.PicassoWrapper;

/**
 * A row of overlay thumbnails that scrolls sideways. Tapping one selects it and tells the
 * listener; the selected one is framed.
 */
public class MmtImageSlider extends HorizontalScrollView {

    /**
     * Receives the index of the tapped thumbnail, which matches its index in the items array given
     * to setupImageSlider.
     */
    public interface OnSelectOverlayImageListener {
        void onSelectImageListener(int position);
    }

    /**
     * Sole child of the scroll view; all thumbnails go in here, in item order.
     */
    private final LinearLayout mStrip;
    private OnSelectOverlayImageListener mListener;
    /**
     * Stays -1 until a thumbnail has been selected.
     */
    private int mSelectedIndex = -1;

    public MmtImageSlider(Context context) {
        this(context, null);
    }

    public MmtImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows a thumbnail per overlay and selects the given one (the first when it is out of range).
     */
    public void setupImageSlider(OnSelectOverlayImageListener listener, EventMediaModel.EventMediaSummary[] items, int selectedIndex) {
        mListener = listener;
        // Clears the old thumbnails so that calling this again replaces the row instead of
        // appending to it.
        mStrip.removeAllViews();

        int size = getResources().getDimensionPixelSize(R.dimen.selfie_slider_thumbnail_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.selfie_slider_thumbnail_margin);
        for (int i = 0; i < items.length; i++) {
            // A final copy of the loop index, so each click listener keeps its own position.
            final int position = i;
            ImageView thumbnail = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            thumbnail.setLayoutParams(params);
            // Padding equal to the margin leaves a band around the image where the background
            // colour set by onOverlaySelected shows as the frame.
            thumbnail.setPadding(margin, margin, margin, margin);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setContentDescription(items[i].Title);
            // The preview URL is preferred and the link URL is the fallback; with neither, the
            // thumbnail stays empty but can still be tapped.
            String url = items[i].PreviewUrl != null ? items[i].PreviewUrl : items[i].LinkUrl;
            if (url != null) {
                PicassoWrapper.with(getContext()).load(url).fit().centerCrop().into(thumbnail);
            }
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOverlaySelected(position);
                    if (mListener != null) {
                        mListener.onSelectImageListener(position);
                    }
                }
            });
            mStrip.addView(thumbnail);
        }

        // Out-of-range indexes fall back to 0: with 5 items, 7 or -1 both select the first. With
        // no items, onOverlaySelected(0) returns at once.
        onOverlaySelected(selectedIndex >= 0 && selectedIndex < items.length ? selectedIndex : 0);
    }

    /**
     * Frames the thumbnail at the position (and only that one) and scrolls it into view.
     */
    public void onOverlaySelected(int position) {
        // Positions outside the strip are ignored and leave the previous selection as it was.
        if (position < 0 || position >= mStrip.getChildCount()) {
            return;
        }
        mSelectedIndex = position;
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            mStrip.getChildAt(i).setBackgroundResource(i == position
                    ? R.color.selfie_slider_selected : android.R.color.transparent);
        }
        final View selected = mStrip.getChildAt(position);
        // Posted so the scroll runs after layout, when getLeft and getWidth of the new thumbnail
        // have their real values.
        post(new Runnable() {
            @Override
            public void run() {
                // Centres the thumbnail: with left 500, thumbnail width 100 and view width 400, it
                // scrolls to 500 - 150 = 350. Thumbnails near the start clamp to 0.
                smoothScrollTo(Math.max(0, selected.getLeft() - (getWidth() - selected.getWidth()) / 2), 0);
            }
        });
    }

    /**
     * The selected overlay, -1 while there are none.
     */
    public int getSelectedOverlayIndex() {
        return mSelectedIndex;
    }
}
