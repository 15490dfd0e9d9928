package nl.jalnedex.mmt.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.selfie.EventMediaModel;
import nl.sybelix.common.picasso.PicassoWrapper;

/**
 * One page per selfie overlay, the overlay image over the camera picture. Each page is tagged with
 * its position (an Integer), so the selected overlay's page can be found with findViewWithTag.
 */
public class SelfiePagerAdapter extends PagerAdapter {

    private final EventMediaModel.EventMediaSummary[] mItems;

    public SelfiePagerAdapter(EventMediaModel.EventMediaSummary[] items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.selfie_overlay_page, container, false);
        page.setTag(position);

        EventMediaModel.EventMediaSummary item = mItems[position];
        // The full overlay, not the preview: it is merged into the photo at its own size.
        String url = item.LinkUrl != null ? item.LinkUrl : item.PreviewUrl;
        if (url != null) {
            PicassoWrapper.with(container.getContext())
                    .load(url)
                    .into((ImageView) page.findViewById(R.id.image_view));
        }

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
