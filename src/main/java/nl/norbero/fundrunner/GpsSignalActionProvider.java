/*
 * Action-bar item that shows GPS signal strength. It subscribes itself to activity updates when
 * built; of the listener callbacks only updateGpsSignal does anything, reading the strength from
 * the app's location manager and showing either a progress spinner when the strength is 0 or five
 * bars with the first strength of them lit. Tapping the item opens the system settings screen. The
 * views exist only after onCreateActionView, and updates before that are ignored.
 */
package nl.norbero.fundrunner;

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

public class GpsSignalActionProvider extends ActionProvider implements ActivityActivityListener {

  private final Context mContext;

  private String TAG = "GPS";

  private ViewSwitcher viewSwitcher;
  protected View imgGpsBar1;
  protected View imgGpsBar2;
  protected View imgGpsBar3;
  protected View imgGpsBar4;
  protected View imgGpsBar5;
  private ProgressBar gpsProgressBar;

  /**
   * Child indices of the ViewSwitcher in the layout: the progress bar first, the bars second.
   */
  private static final int PROGRESS_VIEW = 0;
  private static final int INDICATOR_VIEW = 1;
  /**
   * One Intent shared by all instances, built once when the class loads.
   */
  private static final Intent sSettingsIntent = new Intent(Settings.ACTION_SETTINGS);

  // The switcher starts on its progress child.
  private boolean currentlyDisplayingLoading = true;


  public GpsSignalActionProvider(Context context) {
    super(context);
    mContext = context;
    ActivitySubscriptionManager.getInstance().subscribe(this);
  }

  @Override
  public View onCreateActionView() {
    // The layout root must be a ViewSwitcher for this cast; it is inflated without a parent.
    viewSwitcher = (ViewSwitcher) LayoutInflater.from(mContext).inflate(R.layout.activity_gps_signal, null);

    imgGpsBar1 = viewSwitcher.findViewById(R.id.imgGpsBar1);
    imgGpsBar2 = viewSwitcher.findViewById(R.id.imgGpsBar2);
    imgGpsBar3 = viewSwitcher.findViewById(R.id.imgGpsBar3);
    imgGpsBar4 = viewSwitcher.findViewById(R.id.imgGpsBar4);
    imgGpsBar5 = viewSwitcher.findViewById(R.id.imgGpsBar5);

    gpsProgressBar = viewSwitcher.findViewById(R.id.shared_gps_progress);

    return viewSwitcher;
  }

  @Override
  public boolean onPerformDefaultAction() {
    // Returning true tells the menu the tap was handled here.
    mContext.startActivity(sSettingsIntent);
    return true;
  }

  @Override
  public void updateGpsSignal(BaseApplication app) {
    int strength = 0;

    // No app or location manager means no update at all; the view keeps its last state. Updates
    // that come before the action view exists change nothing.
    if (viewSwitcher == null || app == null || app.getLocationManager() == null   ) {
      return;
    } else {
      strength = app.getLocationManager().getGpsStrength();
      // Switches only when the state flips: showing progress with strength 3 moves to the bars,
      // showing bars with strength 0 moves back to progress, and other cases leave the child as it
      // is.
      if (currentlyDisplayingLoading && strength != 0 || !currentlyDisplayingLoading && strength == 0) {
        viewSwitcher.setDisplayedChild(strength == 0 ? PROGRESS_VIEW : INDICATOR_VIEW);
      }
      // Starts true, so the first reading above 0 switches to the bars.
      currentlyDisplayingLoading = strength == 0;
    }


    Drawable shapeGpsOn = app.getResources().getDrawable(R.drawable.shape_gps_on);
    Drawable shapeGpsOff = app.getResources().getDrawable(R.drawable.shape_gps_off);

    // All bars are reset first so a weaker reading turns off bars lit earlier; strength 3 lights
    // bars 1 to 3 and leaves 4 and 5 off, and any value above 5 lights all five.
    imgGpsBar1.setBackgroundDrawable(shapeGpsOff);
    imgGpsBar2.setBackgroundDrawable(shapeGpsOff);
    imgGpsBar3.setBackgroundDrawable(shapeGpsOff);
    imgGpsBar4.setBackgroundDrawable(shapeGpsOff);
    imgGpsBar5.setBackgroundDrawable(shapeGpsOff);

    if (strength >= 1) {
      imgGpsBar1.setBackgroundDrawable(shapeGpsOn);
    }
    if (strength >= 2) {
      imgGpsBar2.setBackgroundDrawable(shapeGpsOn);
    }
    if (strength >= 3) {
      imgGpsBar3.setBackgroundDrawable(shapeGpsOn);
    }
    if (strength >= 4) {
      imgGpsBar4.setBackgroundDrawable(shapeGpsOn);
    }
    if (strength >= 5) {
      imgGpsBar5.setBackgroundDrawable(shapeGpsOn);
    }
  }

  /**
   * This and the callbacks below have empty bodies; the provider reacts only to GPS strength.
   */
  @Override
  public void updateDisplay() {

  }

  @Override
  public void onStatusMessageChanged() {

  }

  @Override
  public void onSignalReceived(Location l) {

  }

  @Override
  public void locationChanged(Location l) {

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
  public void pushTestData(Activity owner, String file) {

  }

  @Override
  public void clearAndRemoveAllSessionData() {

  }

  @Override
  public void prepareTraining() {

  }

  @Override
  public void createMapPin(IntervalBucket bucket) {

  }
}
