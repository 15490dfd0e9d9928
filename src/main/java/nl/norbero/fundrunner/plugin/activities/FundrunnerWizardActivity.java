/*
 * Hosts the fundraising wizard: it maps activity type ids to icon drawables for use elsewhere and,
 * on first creation, puts the first wizard fragment into the container. Which fragment comes first
 * depends on the application variant; on the non-201 path the run data's registration is first
 * prepared with the activity id from settings. setProgressIndicator toggles a shared progress bar
 * and relies on onCreate having already looked it up.
 */
package nl.norbero.fundrunner.plugin.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import nl.norbero.fundrunner.plugin.R;
import nl.norbero.fundrunner.plugin.fragments.SelectActiviteitFragment;
import nl.norbero.fundrunner.plugin.fragments.SelectGoedDoelFragment;
import nl.jalnedex.core.activity.Inschrijving;
import nl.sybelix.common.api.models.fundrunner.ActiviteitSummary;

public class FundrunnerWizardActivity extends BaseActivity {
    /**
     * SparseIntArray.get returns 0 for a missing key, and both lookups below treat 0 as not found.
     */
    private static final SparseIntArray ACTIVITY_DRAWABLES = new SparseIntArray();
    private static final SparseIntArray ACTIVITY_DRAWABLES_BLACK = new SparseIntArray();

    // activity type id -> drawable
    static {

        ACTIVITY_DRAWABLES.put(1, R.drawable.multisport_running);
        ACTIVITY_DRAWABLES.put(5, R.drawable.multisport_walking);
        ACTIVITY_DRAWABLES.put(2, R.drawable.multisport_biking);
        ACTIVITY_DRAWABLES.put(8, R.drawable.multisport_ice_skating);
        ACTIVITY_DRAWABLES.put(6, R.drawable.multisport_inline_skating);
        ACTIVITY_DRAWABLES.put(7, R.drawable.multisport_rowing);
        ACTIVITY_DRAWABLES.put(11, R.drawable.multisport_sailing);
        ACTIVITY_DRAWABLES.put(12, R.drawable.multisport_skiing);
        ACTIVITY_DRAWABLES.put(13, R.drawable.multisport_snowboard);
        ACTIVITY_DRAWABLES.put(50, R.drawable.multisport_wheelchair);
        ACTIVITY_DRAWABLES.put(51, R.drawable.multisport_golfing);
        ACTIVITY_DRAWABLES.put(52, R.drawable.multisport_dog_walking);

        ACTIVITY_DRAWABLES_BLACK.put(1, R.drawable.black_multisport_running);
        ACTIVITY_DRAWABLES_BLACK.put(5, R.drawable.black_multisport_walking);
        ACTIVITY_DRAWABLES_BLACK.put(2, R.drawable.black_multisport_biking);
        ACTIVITY_DRAWABLES_BLACK.put(8, R.drawable.black_multisport_ice_skating);
        ACTIVITY_DRAWABLES_BLACK.put(6, R.drawable.black_multisport_inline_skating);
        ACTIVITY_DRAWABLES_BLACK.put(7, R.drawable.black_multisport_rowing);
        ACTIVITY_DRAWABLES_BLACK.put(11, R.drawable.black_multisport_sailing);
        ACTIVITY_DRAWABLES_BLACK.put(12, R.drawable.black_multisport_skiing);
        ACTIVITY_DRAWABLES_BLACK.put(13, R.drawable.black_multisport_snowboard);
        ACTIVITY_DRAWABLES_BLACK.put(50, R.drawable.black_multisport_wheelchair);
        ACTIVITY_DRAWABLES_BLACK.put(51, R.drawable.black_multisport_golfing);
        ACTIVITY_DRAWABLES_BLACK.put(52, R.drawable.black_multisport_dog_walking);
    }

    /**
     * Example: id 1 gives black_multisport_running, while an unmapped id such as 3 falls back to
     * black_multisport_other.
     */
    public static int getBlackResourceId(int activiteitId) {

        int drawableId = ACTIVITY_DRAWABLES_BLACK.get(activiteitId);
        if (drawableId == 0) {
            drawableId = R.drawable.black_multisport_other;
        }
        return drawableId;
    }

    /**
     * Unmapped ids fall back to black_multisport_other here too, the same fallback the black
     * lookup uses.
     */
    public static int getResourceId(int activiteitId) {

        int drawableId = ACTIVITY_DRAWABLES.get(activiteitId);
        if (drawableId == 0) {
            drawableId = R.drawable.black_multisport_other;
        }
        return drawableId;
    }

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate assigns mApp, which the code below reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the FragmentManager restores the fragment itself, so adding one only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            int variantId = mApp.getApplicationVariant();
            if (variantId == 201) {
                addFragment(R.id.fundrunner_plugin_fragment_container, new SelectActiviteitFragment());
            }
            else {
                // The registration is created only if missing, so an existing one keeps its other
                // data while its activity summary is replaced.
                if (!mApp.getRunData().hasInschrijving()) {
                    mApp.getRunData().setInschrijving(new Inschrijving());
                }
                // Any previous activity summary is dropped for a new one that carries only the id
                // from settings.
                mApp.getRunData().getInschrijving().FundrunnerSummary.activiteitSummary = new ActiviteitSummary();
                mApp.getRunData().getInschrijving().FundrunnerSummary.activiteitSummary.Id = mApp.getSettings().getActiviteit();

                addFragment(R.id.fundrunner_plugin_fragment_container, new SelectGoedDoelFragment());
            }
        }

        // Must be found here before setProgressIndicator is called, or that method fails on a null
        // field.
        mProgressBar = findViewById(R.id.shared_progress_bar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Fundrunner");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu, but it has been emptied, so no items appear.
        menu.clear();
        return true;
    }

    public void setProgressIndicator(boolean isVisible) {
        mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The bar is indeterminate only while it is visible.
        mProgressBar.setIndeterminate(isVisible);
    }
}
