package nl.jalnedex.mmt.interfaces;

import android.support.v4.app.Fragment;

import nl.jalnedex.core.api.models.EventConfigurationModel;

/**
 * A home tile that fills itself once it is laid out. EventHomeFragment calls onLoad on the first
 * global layout of the tile, with itself and the tile's summary from the event configuration.
 */
public interface LoadTile {
    void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary);
}
