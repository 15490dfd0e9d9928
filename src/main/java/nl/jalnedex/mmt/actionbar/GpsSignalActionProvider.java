/*
 * Shows GPS signal strength in the action bar as five bars, and switches to a progress view while
 * the strength is zero. The constructor registers the provider with ActivitySubscriptionManager as
 * an ActivityActivityListener. The provider then receives updateGpsSignal callbacks, but they
 * change nothing until onCreateActionView has inflated the ViewSwitcher and cached the bar views.
 * Tapping the item opens the system settings screen. The other listener callbacks are empty.
 */
package nl.jalnedex.mmt.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.interfaces.ActivityActivityListener;
import nl.jalnedex.mmt.R;

public class GpsSignalActionProvider extends ActionProvider implements ActivityActivityListener{

    /**
     * Child positions inside the inflated ViewSwitcher, passed to setDisplayedChild, so the layout
     * must keep the progress view first and the bars second.
     */
    private static final int PROGRESS_VIEW = 0;
    private static final int INDICATOR_VIEW = 1;

    protected View imgGpsBar1;
    protected View imgGpsBar2;
    protected View imgGpsBar3;
    protected View imgGpsBar4;
    protected View imgGpsBar5;
    private String TAG = "GPS";
    private final Context mContext;
    private ViewSwitcher viewSwitcher;
    // The switcher starts on its progress child.
    private boolean currentlyDisplayingLoading = true;
    /**
     * A single settings intent is shared by every instance, because it carries no per-instance
     * data.
     */
    private static final Intent sSettingsIntent = new Intent(Settings.ACTION_SETTINGS);

    public GpsSignalActionProvider(Context context) {
        super(context);


        mContext = context;


        // Registration happens at construction, before any view exists, which is why
        // updateGpsSignal checks viewSwitcher for null.
        ActivitySubscriptionManager.getInstance().subscribe(this);
    }

    @Override
    public View onCreateActionView() {

        // Inflate the layout
        viewSwitcher = (ViewSwitcher) LayoutInflater.from(mContext)
                .inflate(R.layout.activity_gps_signal, null);

        // The bar views are cached in fields so that each updateGpsSignal call can recolour them
        // without looking them up again.
        imgGpsBar1 = viewSwitcher.findViewById(R.id.imgGpsBar1);
        imgGpsBar2 = viewSwitcher.findViewById(R.id.imgGpsBar2);
        imgGpsBar3 = viewSwitcher.findViewById(R.id.imgGpsBar3);
        imgGpsBar4 = viewSwitcher.findViewById(R.id.imgGpsBar4);
        imgGpsBar5 = viewSwitcher.findViewById(R.id.imgGpsBar5);

        ProgressBar progressBar = viewSwitcher.findViewById(R.id.shared_gps_progress);

        return viewSwitcher;
    }

    @Override
    public boolean onPerformDefaultAction() {
        // Returning true marks the tap as handled, so the action bar does nothing further with it.
        mContext.startActivity(sSettingsIntent);
        return true;
    }
    @Override
    public void updateGpsSignal(BaseApplication application) {

        // Updates that come before the action view exists change nothing.
        if (viewSwitcher != null && application.getLocationManager() != null) {

            // Values from 1 to 5 light that many bars, anything above 5 lights all five, and 0
            // shows the progress view.
            int strength = application.getLocationManager().getGpsStrength();

            // Change view
            if ((currentlyDisplayingLoading && strength != 0) || (!currentlyDisplayingLoading && strength == 0)) {
                // The switch only happens when the loading state flips. For example, while
                // loading, a strength of 3 shows the indicator, and a later 0 brings the progress
                // view back.
                viewSwitcher.setDisplayedChild(strength == 0 ? PROGRESS_VIEW : INDICATOR_VIEW);
            }
            currentlyDisplayingLoading = strength == 0;

            Drawable gpsOn = application.getResources().getDrawable(R.drawable.shape_gps_on);
            Drawable gpsOff = application.getResources().getDrawable(R.drawable.shape_gps_off);

            // All bars are reset to off first, then lit up to the strength. For example, strength
            // 3 turns bars 1 to 3 on and leaves bars 4 and 5 off, and a negative value leaves all
            // five off with the indicator visible.
            imgGpsBar1.setBackgroundDrawable(gpsOff);
            imgGpsBar2.setBackgroundDrawable(gpsOff);
            imgGpsBar3.setBackgroundDrawable(gpsOff);
            imgGpsBar4.setBackgroundDrawable(gpsOff);
            imgGpsBar5.setBackgroundDrawable(gpsOff);
            if (strength>=1) {
                imgGpsBar1.setBackgroundDrawable(gpsOn);
            }
            if (strength>=2) {
                imgGpsBar2.setBackgroundDrawable(gpsOn);
            }
            if (strength >= 3) {
                imgGpsBar3.setBackgroundDrawable(gpsOn);
            }
            if (strength>=4) {
                imgGpsBar4.setBackgroundDrawable(gpsOn);
            }
            if (strength>=5) {
                imgGpsBar5.setBackgroundDrawable(gpsOn);
            }
        }

    }

    @Override
    public void updateDisplay() { }

    @Override
    public void onStatusMessageChanged() {

    }

    @Override
    public void onSignalReceived(Location newSignal) {

    }

    @Override
    public void locationChanged(Location newSignal) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void updateLiveTab() {

    }

    @Override
    public void pushTestData(Activity callingActivity, String sessionDefinitionName) {

    }

    @Override
    public void clearAndRemoveAllSessionData() {

    }

    @Override
    public void prepareTraining() {

    }

    @Override
    public void createMapPin(IntervalBucket intervalBucket) {

    }
}
