/*
 * Shows a workout map next to labels for running time, distance and speed, each with its unit,
 * bound one-way to the shared ActivityViewModel. onCreate initialises the maps library, then
 * onCreateView creates and initialises the ActivityMapView and pads the map once it is ready
 * asynchronously. The lifecycle callbacks forward resume, pause, saved state, low memory and
 * destroy to the map view, which needs them to run its embedded map. The public methods let the
 * host pass session operations to the map, and createMapPin posts its work to the main thread.
 */
package nl.jalnedex.mmt.fragments.workout;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bindroid.BindingMode;
import com.bindroid.converters.ToStringConverter;
import com.bindroid.ui.UiBinder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.core.ui.converters.TimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.DpConverter;

public class WorkoutMapFragment extends Fragment
{
    /**
     * Assigned in onCreateView; before that the null-checked methods do nothing.
     */
    private ActivityMapView mMapView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Initialises the maps library before onCreateView creates the map view; an exception
            // is printed and startup continues.
            MapsInitializer.initialize(getActivity());
        }
        catch(Exception e)
        {
            // Een mislukte initialisatie is niet fataal
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.workout_map_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_map));

        MmtApplication app = (MmtApplication)getActivity().getApplication();

        mMapView = v.findViewById(R.id.activity_map_view);
        // The map view receives the saved state through create before it is initialised.
        mMapView.create(savedInstanceState);
        mMapView.init(app, null);
        mMapView.getMapView().getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                if(googleMap != null)
                    googleMap.setPadding(0, DpConverter.dpToPx(80.0F), 0, DpConverter.dpToPx(50.0F));
            }
        });

        //<editor-fold desc="DataBindings">
        ActivityViewModel viewModel = ActivityViewModel.getInstance();

        //region - Data

        UiBinder.bind(v, R.id.lblTijd, "Text", viewModel.mDataViewModel, "RunningTime", BindingMode.ONE_WAY, new TimeConverter());

        // Each label's Text follows one view-model property one-way; the time goes through
        // TimeConverter and the unit labels through a plain "%s" string converter.
        UiBinder.bind(v, R.id.lblAfstand, "Text", viewModel.mDataViewModel, "Distance", BindingMode.ONE_WAY);
        UiBinder.bind(v, R.id.lblAfstandUnit, "Text", viewModel.mDataViewModel, "DistanceUnit", BindingMode.ONE_WAY, new ToStringConverter("%s"));

        UiBinder.bind(v, R.id.lblSnelheid, "Text", viewModel.mDataViewModel, "Speed", BindingMode.ONE_WAY);
        UiBinder.bind(v, R.id.lblSnelheidUnit, "Text", viewModel.mDataViewModel, "SpeedUnit", BindingMode.ONE_WAY, new ToStringConverter("%s"));


        //endregion
        //</editor-fold>

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The null check covers a fragment whose view was never created.
        if(mMapView != null)
            mMapView.destroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mMapView != null)
            mMapView.pause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory()
    {
        // Low memory and resume are passed to the map view before the superclass call.
        mMapView.lowMemory();
        super.onLowMemory();
    }

    @Override
    public void onResume()
    {
        mMapView.resume();
        super.onResume();
    }


    public void clearAndRemoveAllSessionData()
    {
        if(mMapView != null)
            mMapView.clearAndRemoveAllSessionData();
    }

    public void prepareTraining()
    {
        if(mMapView != null)
            mMapView.prepareTraining();
    }

    public void updateDisplay()
    {
        if(mMapView != null)
            mMapView.updateDisplay();
    }

    public void createMapPin(final IntervalBucket bucket) {
        // A handler on the main looper runs pin creation on the UI thread whatever thread calls
        // this; mMapView is read only when the runnable runs.
        Handler handler = new Handler(getContext().getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mMapView.createMapPin(bucket);
            }
        };
        handler.post(r);
    }
}
