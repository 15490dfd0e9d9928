/*
 * Keeps the current multi-event id and the set of every event id ever chosen in the default shared
 * preferences. Choosing an event clears the cached races, records the id as visited and stores it
 * as current.
 */
package nl.jalnedex.mmt.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.jalnedex.mmt.livetracking.EventRacesHelper;

public class MultiEventSettingsHelper {
	
	/**
	 * Key of a string set; ids are stored as decimal strings because shared preferences hold sets
	 * of strings only.
	 */
	private final static String EVENT_IDS_IN_SETTINGS = "eventIds";
	
	public static List<Integer> getVisitedEventIdsFromSettings(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Set order is not kept, so the returned list is in no particular order; a stored entry
		// that is not a number makes parseInt throw NumberFormatException.
		Set<String> eventIdSet = preferences.getStringSet(EVENT_IDS_IN_SETTINGS, null);
		List<Integer> returnValue = new ArrayList<Integer>();
		if (eventIdSet != null) {
			for(String id : eventIdSet){
			    returnValue.add(Integer.parseInt(id));
			}
		}
		return returnValue;
	}
	
	private static void addVisitedEventIdToSettings(Context context, int eventId){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> eventIdSet = preferences.getStringSet(EVENT_IDS_IN_SETTINGS, null);
		if(eventIdSet == null)
			eventIdSet = new HashSet<String>();
		else
			// The set returned by the preferences must not be modified in place
			eventIdSet = new HashSet<String>(eventIdSet);
		// Adding an id that is already present leaves the set unchanged.
		eventIdSet.add(String.valueOf(eventId));
		preferences.edit().putStringSet(EVENT_IDS_IN_SETTINGS, eventIdSet).apply();
	}

    private static final String SETTINGS_MULTI_EVENT_ID = "multiEventId";

	/**
	 * Adds the id to the visited set, then stores it as current. Both writes are applied
	 * asynchronously. The races cached for the previous event are dropped.
	 */
	public static void setCurrentMultiEventId(Context context, int multiEventId) {
		EventRacesHelper.reset();
		addVisitedEventIdToSettings(context, multiEventId);
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPreferences.edit().putInt(SETTINGS_MULTI_EVENT_ID, multiEventId).apply();
	}

	/**
	 * Returns 0 when no event has been chosen yet, so 0 stands for none. Since apply updates the
	 * in-memory preferences at once, a read right after setCurrentMultiEventId sees the new id
	 * even before it reaches disk.
	 */
	public static int getCurrentEventId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SETTINGS_MULTI_EVENT_ID, 0);
	}
}
