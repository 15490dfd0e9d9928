/*
 * Course-map tile that shows a rounded, cropped preview image of the course and counts of tracks
 * and points of interest. setup inflates the layout and tints both count icons with the brand dark
 * background colour. onLoad does nothing unless the event configuration has a preview URL. When it
 * has one, onLoad loads the image through PicassoWrapper and reads race data from
 * EventRacesHelper. With race data it shows the counts and icons; without race data it hides the
 * icons and logs an error. The progress bar is hidden in both of those cases, but stays as laid
 * out when there is no preview URL.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.util.DrawableThemer;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.RoundedTransformation;

/**
 * Tile which shows a preview image of the circuit.
 */
public class OverviewCourseMapCard extends FrameLayout implements LoadTile {

	private static final String TAG = "CourseMapTile";
	private final Context mContext;
	private ImageView imageView;
	private ProgressBar progressBar;
	private TextView txtCountTracks;
	private TextView txtCountPois;
	private ImageView imgCountTracks;
	private ImageView imgCountPois;

	public OverviewCourseMapCard(Context context) {
		super(context);
		mContext = context;

		setup();
	}

	public OverviewCourseMapCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		setup();
	}

	public OverviewCourseMapCard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;

		setup();
	}

	private void setup() {
		final View view = inflate(getContext(), R.layout.tile_course_map, this);
		imageView = view.findViewById(R.id.tile_map_image);
		progressBar = view.findViewById(R.id.tile_generic_progress_indicator);
		txtCountTracks = view.findViewById(R.id.tile_course_map_count_tracks);
		imgCountTracks = view.findViewById(R.id.tile_course_map_count_tracks_img);
		txtCountPois = view.findViewById(R.id.tile_course_map_count_pois);
		imgCountPois = view.findViewById(R.id.tile_course_map_count_pois_img);
		// Both icons are tinted with the same brand colour when the view is built, before any data
		// is loaded.
		imgCountTracks.setImageDrawable(DrawableThemer.ThemedDrawable(mContext.getResources().getDrawable(R.drawable.tile_map_tracks), getResources().getColor(R.color.brand_background_dark)));
		imgCountPois.setImageDrawable(DrawableThemer.ThemedDrawable(mContext.getResources().getDrawable(R.drawable.tile_map_pois), getResources().getColor(R.color.brand_background_dark)));
	}

	@Override
	public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
		if (EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.CourseMapsPreviewUrl != null) {
			// fit and centerCrop scale the image to fill the view's bounds, cropping any overflow,
			// before the rounding transformation is applied.
			PicassoWrapper.with(getContext()).load(Uri.parse(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.CourseMapsPreviewUrl)).fit().centerCrop().transform(new RoundedTransformation(2, 0)).into(imageView);
			EventRacesModel model = EventRacesHelper.getEventRacesModel();
			// Make sure the eventRacesModel isn't Broken
			if (model != null) {
				progressBar.setVisibility(GONE);
				// Points of interest are summed across all races, skipping races whose list is
				// null. For example, races with 3 points, null and 2 points give 5. The track
				// count is simply the number of races.
				int count = 0;
				for (EventRacesModel.EventRaceSummary race : model.Races) {
					if (race.getPointsOfInterest() != null) {
						count += race.getPointsOfInterest().size();
					}
				}
				// Appending "" turns the int into a String; passing a bare int to setText would be
				// taken as a string resource id.
				txtCountPois.setText(count + "");
				txtCountTracks.setText(model.Races.size() + "");
				if (imgCountPois != null && imgCountTracks != null) {
					imgCountTracks.setVisibility(VISIBLE);
					imgCountPois.setVisibility(VISIBLE);
				}
			}
			else {
				// No race data: loading has finished, so the spinner goes, and the icons are
				// hidden so they do not sit next to empty counts.
				progressBar.setVisibility(GONE);
				if (imgCountPois != null && imgCountTracks != null) {
					imgCountTracks.setVisibility(GONE);
					imgCountPois.setVisibility(GONE);
				}
				Log.e(TAG, "Error loading coursemaptile.");
			}
		}
	}
}
