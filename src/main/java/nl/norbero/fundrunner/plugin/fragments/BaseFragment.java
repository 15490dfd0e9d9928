/*
 * Base class for the plugin's fragments. On attach it stores the host as FragmentListener and
 * ActionBarFragmentListener, along with the BaseApplication. On each resume it pushes the
 * subclass's action bar title and config to the host. Subclasses supply those two values and use
 * the stored fields for navigation and app data, and loadLastKnownLocation reads the last saved
 * position from the default shared preferences.
 */
package nl.norbero.fundrunner.plugin.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import nl.jalnedex.core.BaseApplication;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;

public abstract class BaseFragment extends Fragment {

    protected BaseApplication mApp;
    protected FragmentListener mFragmentListener;
    protected ActionBarFragmentListener mActionBarFragmentListener;
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The casts below throw ClassCastException if the host context does not implement both
        // listener interfaces; when there is no activity, the listeners and mApp are not set here.
        final AppCompatActivity activity = (AppCompatActivity)getActivity();

        if (activity != null) {
            mFragmentListener = (FragmentListener) context;
            mActionBarFragmentListener = (ActionBarFragmentListener) context;
            mApp = (BaseApplication) activity.getApplication();
        }

        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when onAttach did not set the listener, so no title or config is pushed in that
        // case.
        if (mActionBarFragmentListener != null) {
            mActionBarFragmentListener.setTitle(getActionBarTitle());
            mActionBarFragmentListener.setActionBarConfig(getActionBarConfig());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected abstract String getActionBarTitle();

    protected abstract int getActionBarConfig();

    public LatLng loadLastKnownLocation() {

        LatLng position = null;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Each coordinate is stored as the raw long bits of a double, and a missing key
            // defaults to the bits of 0.0.
            double latitude = Double.longBitsToDouble(prefs.getLong(BaseApplication.KEY_LAST_LOCATION_LAT, Double.doubleToLongBits(0)));
            double longitude = Double.longBitsToDouble(prefs.getLong(BaseApplication.KEY_LAST_LOCATION_LNG, Double.doubleToLongBits(0)));
            // A stored (0, 0) is treated the same as having no location, so the method returns
            // null; any exception while reading also leaves the result null.
            if (latitude != 0 || longitude != 0)
                position = new LatLng(latitude, longitude);


        } catch (Exception e) {
        }
        return position;
    }

}
