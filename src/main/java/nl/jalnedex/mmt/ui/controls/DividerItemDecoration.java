package nl.jalnedex.mmt.ui.controls;

import android.content.Context;

/**
 * Divider between the rows of a RecyclerView, drawn with the theme's android:listDivider.
 * Orientation 0 is horizontal and 1 is vertical, as in LinearLayoutManager.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
