/*
 * Builds a fixed set of intro pages, each an image with a caption, and hands them to a ViewPager.
 * The static list fixes the pages and their order. The constructor inflates one view per entry,
 * sizes each image to the full screen width while keeping its proportions, and stores the views.
 * After that the pager only attaches and detaches the stored views, so page count and content
 * never change once the adapter exists.
 */
package nl.norbero.fundrunner.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.AbstractMap;
import java.util.ArrayList;

import nl.norbero.fundrunner.R;

public class StartPagerAdapter extends PagerAdapter {

  /**
   * Pairs of drawable id (key) and caption string id (value), filled once when the class loads and
   * shared by every adapter instance.
   */
  private static final ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> pagesData =
      new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();

  /**
   * One inflated page per pagesData entry, in the same order; a view stays here after destroyItem,
   * so the same view can be attached again.
   */
  private ArrayList<View> mViews = new ArrayList<View>();
  private Context mContext;
  private LayoutInflater mLayoutInflater;

  static {
    pagesData.add(new AbstractMap.SimpleEntry<Integer, Integer>(R.drawable.fundrunner_pager_1, R.string.fundrunner_pager_stap_1));
    pagesData.add(new AbstractMap.SimpleEntry<Integer, Integer>(R.drawable.fundrunner_start_02, R.string.fundrunner_pager_stap_2));
    pagesData.add(new AbstractMap.SimpleEntry<Integer, Integer>(R.drawable.fundrunner_start_03, R.string.fundrunner_pager_stap_3));
    pagesData.add(new AbstractMap.SimpleEntry<Integer, Integer>(R.drawable.home_cordaid, R.string.fundrunner_pager_1));
    pagesData.add(new AbstractMap.SimpleEntry<Integer, Integer>(R.drawable.home_knrm, R.string.fundrunner_pager_2));
    pagesData.add(new AbstractMap.SimpleEntry<Integer, Integer>(R.drawable.home_zonnebloem, R.string.fundrunner_pager_3));
  }

  public StartPagerAdapter(Context context, Activity activity) {
    mContext = context;
    mLayoutInflater = LayoutInflater.from(mContext);

    // Initialize the array of views with the drawables provided.
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int screenwidth = metrics.widthPixels;

    for (AbstractMap.SimpleEntry<Integer, Integer> page : pagesData) {
      View layout = mLayoutInflater.inflate(R.layout.start_pager_view, null);
      ImageView imageView = layout.findViewById(R.id.pager_start_image);

      Drawable drawable = mContext.getResources().getDrawable(page.getKey());
      // Height over width of the drawable: a 400 by 300 image gives 0.75, and on a 1080 pixel wide
      // screen a height of 810.
      float aspectRatio = ((float)drawable.getIntrinsicHeight()) / ((float)drawable.getIntrinsicWidth());
      int height = (int)(screenwidth*aspectRatio);
      LinearLayout.LayoutParams layoutSize =
          new LinearLayout.LayoutParams(screenwidth, height);
      imageView.setLayoutParams(layoutSize);
      // fit() waits until the image view is measured, then scales the bitmap to the size set
      // above; centerInside keeps the whole image visible without cropping.
      Picasso.with(mContext).load(page.getKey()).fit().centerInside().into(imageView);
      TextView textView = layout.findViewById(R.id.pager_start_text);
      textView.setText(mContext.getString(page.getValue()));
      layout.requestLayout();
      mViews.add(layout);
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Object item = null;
    // Positions come from getCount, so they stay below mViews.size(); any other position is left
    // to the base class.
    if (position < mViews.size()) {
      View v = mViews.get(position);
      container.addView(v);
      item = v;
    } else {
      item = super.instantiateItem(container, position);
    }
    return item;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);
  }

  @Override
  public int getCount() {
    return mViews.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself, so the match is by identity.
    return view == object;
  }
}
