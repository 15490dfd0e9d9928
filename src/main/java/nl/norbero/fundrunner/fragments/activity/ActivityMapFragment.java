/*
 * Shows a running activity on a map, with the time, distance, campaign maximum and money earned so
 * far laid over it. Time and distance are bound to the shared ActivityViewModel, the maximum is
 * set once, and a timer tick listener recomputes the earned amount. The map view is created only
 * when Google Play Services is available and initialises, and the fragment forwards its lifecycle
 * calls to it. Every forward checks for null, because the map may never have been created.
 */
package nl.norbero.fundrunner.fragments.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ui.UiBinder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.core.ui.converters.DistanceConverter;
import nl.jalnedex.core.ui.converters.TimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.util.FundsCalculator;
import nl.sybelix.common.util.MoneyFormatter;

public class ActivityMapFragment extends Fragment {

  private ActivityMapView mMapView;
  private FundrunnerApp mApp;
  private CommandListener mTickListener;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // mApp is set in onAttach, which runs before this. Without a campaign summary the yield
    // texts stay empty.
    final View v = inflater.inflate(R.layout.fragment_activity_map, container, false);

    // Only the maximum is set here; the earned amount arrives with the first timer tick.
    if (mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary != null) {
      ((TextView) v.findViewById(R.id.fundrunner_map_overlay_time_max)).setText(MoneyFormatter.getFormattedEuro(mApp.getRunData().
          getInschrijving().FundrunnerSummary.campagneSummary.MaxPrijs));
    }

    final ActivityViewModel viewModel = ActivityViewModel.getInstance();
    UiBinder.bind(v, R.id.fundrunner_map_overlay_distance, "Text", viewModel.mDataViewModel, "NonFormattedDistanceInMeters", BindingMode.ONE_WAY, new DistanceConverter());
    UiBinder.bind(v, R.id.fundrunner_map_overlay_time, "Text", viewModel.mDataViewModel, "RunningTime", BindingMode.ONE_WAY, new TimeConverter());
    mTickListener = new CommandListener() {
      @Override
      public void onAfterInvoke() {
        // The campaign summary is read again on every tick, so one that appears later is picked
        // up.
        if (mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary == null) {
          return;
        }
        ((TextView) v.findViewById(R.id.fundrunner_map_overlay_yield)).setText(MoneyFormatter.getFormattedEuro(
            FundsCalculator.getFundrunnerYield(mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.KilometerPrijs,
                mApp.getRunData().getDistance(), mApp.getRunData().getInschrijving().FundrunnerSummary.campagneSummary.MaxPrijs)));
      }
    };
    viewModel.getTimerTickCommand().addCommandListener(mTickListener);
    // Without Play Services mMapView stays null, and the overlay texts still work without a map.
    if (checkGooglePlayServices()) {
      mMapView = v.findViewById(R.id.fragment_activity_map_view);
      mMapView.create(savedInstanceState);
      // The map is initialised with a fixed coordinate rather than a current location.
      mMapView.init(mApp, new LatLng(52.0833, 5.1167));
    }
    return v;
  }

  /**
   * Returns true only if Play Services reports SUCCESS and the Maps initialiser runs without
   * throwing; an exception there is swallowed and gives false. For any other status the standard
   * error dialog is shown with request code 0, and false is returned.
   */
  private boolean checkGooglePlayServices() {
    boolean googlePlayServicesAvailable = false;
    final int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    if (playServicesStatus == ConnectionResult.SUCCESS) {
      try {
        MapsInitializer.initialize(getActivity());
        googlePlayServicesAvailable = true;
      } catch (Exception e) {
        // ignored
      }
    } else {
      GooglePlayServicesUtil.showErrorDialogFragment(playServicesStatus, getActivity(), 0);
    }
    return googlePlayServicesAvailable;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mApp = (FundrunnerApp)activity.getApplication();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mMapView != null) {
      mMapView.resume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mMapView != null) {
      mMapView.pause();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The view model outlives this view; the listener goes with the view and comes with the next.
    ActivityViewModel.getInstance().getTimerTickCommand().removeCommandListener(mTickListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The map is destroyed with the fragment, not with its view, whereas the tick listener is
    // removed in onDestroyView.
    if (mMapView != null) {
      mMapView.destroy();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mMapView != null) {
      mMapView.lowMemory();
    }
  }
}
