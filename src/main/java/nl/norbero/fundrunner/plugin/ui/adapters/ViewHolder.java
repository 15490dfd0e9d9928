package nl.norbero.fundrunner.plugin.ui.adapters;

import android.util.SparseArray;
import android.view.View;

/**
 * View-holder for list rows: the child views of a row are looked up once and kept in a
 * SparseArray stored as the row's tag, so a recycled row finds them again without findViewById.
 */
public class ViewHolder {

    private ViewHolder() {
    }

    /**
     * Returns the child with the given id of the row view (null if the row has none). The cast
     * to T is unchecked: the caller names the type the layout declares.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
