package nl.jalnedex.core.interfaces;

import android.location.Location;
import android.location.LocationListener;

/**
 * A LocationListener that is also told when the first fix after starting arrives.
 */
public interface LocationUpdateListener extends LocationListener {

    void onSignalReceived(Location location);
}
