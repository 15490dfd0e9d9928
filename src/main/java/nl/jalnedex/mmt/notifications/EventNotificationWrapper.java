package nl.jalnedex.mmt.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.util.StringUtil;

/**
 * Registers the device with GCM and the Notification Hub. Tags for language, user and event let
 * pushes be targeted.
 */
public class EventNotificationWrapper
{
	private final static String TAG ="NotWrapper";

	private static final String PROPERTY_REG_ID = "propery_reg_id";
	private static final String PROPERTY_APP_VERSION = "property_app_version"; // used to register again if the app version changes
	private static final String PROPERTY_LOGGED_IN_STATE = "property_app_logged_in_state";    // used to reregister if user info changes

	private GoogleCloudMessaging gcm;
	private MmtApplication mApp;

	public EventNotificationWrapper(MmtApplication app)
	{
		mApp = app;
	}

	public void setupNotifications()
	{
		setupNotifications(null);
	}

	/**
	 * Setup notifications.
	 *
	 * @param lcid language (as an LCID) used for the registration tag, or null to use the app's LCID
	 */
	public void setupNotifications(String lcid)
	{

		EventConfigurationModel parentModel = EventAppConfigManager.getInstance(mApp).getParentModel();
		EventConfigurationModel.AppConfigModel config = null;

		// it's possible that this is the first start of the app, and the configuration isn't loaded yet.
		// in that case we return and let the nofitications be set up later.
		if (parentModel != null)
		{
			config = parentModel.Configuration;
		}

		// All three settings must be non-empty. Otherwise nothing is registered, and setup has to
		// be called again once the configuration is loaded.
		if (config != null
		 && StringUtil.isNotNullOrEmpty(config.AndroidMessagingSenderID)
		 && StringUtil.isNotNullOrEmpty(config.NotificationHubKey)
		 && StringUtil.isNotNullOrEmpty(config.NotificationHubName))
		{

			Log.i(TAG, "Push notification configuration loaded, setting up...");

			NotificationsManager.handleNotifications(mApp, config.AndroidMessagingSenderID, EventNotificationHandler.class);

			gcm = GoogleCloudMessaging.getInstance(mApp);

			getRegistrationId(mApp);

			new RegisterInBackgroundTask(lcid).execute();

		}
		else
		{
			Log.i(TAG, "No push notification configuration available.");
		}

	}

	/**
	 * Gets the current registration id for application on GCM service.
	 *
	 * @return registration id, or empty string if there is no existing
	 * registration id.
	 */
	private String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty())
		{
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if user has logged in
		boolean loggedIn = prefs.getBoolean(PROPERTY_LOGGED_IN_STATE, false);
		// Only a change from logged out to logged in forces a new registration; logging out does
		// not.
		if (!loggedIn && mApp.isLoggedIn())
		{
			Log.i(TAG, "User has logged in, Should register again.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = mApp.getVersieCode();
		if (registeredVersion != currentVersion)
		{
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private class RegisterInBackgroundTask extends AsyncTask<Void, Void, Void>
	{



		private String lcid;

		public RegisterInBackgroundTask(String lcid)
		{
			this.lcid = lcid;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The parent configuration, checked in setupNotifications, holds the push settings.
				EventConfigurationModel.AppConfigModel config = EventAppConfigManager.getInstance(mApp).getParentModel().Configuration;

				if (gcm == null) gcm = GoogleCloudMessaging.getInstance(mApp.getApplicationContext());

				String regid = gcm.register(config.AndroidMessagingSenderID);

				NotificationHub hub = new NotificationHub(config.NotificationHubName, config.NotificationHubKey, mApp);
				Log.i(TAG, "Push notification handle received: " + regid);

				List<String> tags = new ArrayList<>();

				// For example, lcid "1043" gives the tag "lcid:1043".
				String tagLcid = lcid != null ? lcid : mApp.getLCID();
				tags.add(String.format("lcid:%s", tagLcid));

				if(mApp.isLoggedIn())
				{
					tags.add("user:" + mApp.getUserGuid().toLowerCase());
				}

				// Multi-event apps tag the parent event plus every visited event; parent 5 with
				// visited [7, 9] gives event:5, event:7 and event:9. Single-event apps tag only
				// their own event id.
				if (EventAppConfigManager.getInstance(mApp).getParentModel().Configuration.IsMultiEventApp)
				{
					// Add registration for the multi event app
					tags.add("event:" + EventAppConfigManager.getInstance(mApp).getParentModel().Configuration.Id);

					// Add registrations for previous events
					List<Integer> previousEvents = MultiEventSettingsHelper.getVisitedEventIdsFromSettings(mApp.getContext());

					if (previousEvents != null && previousEvents.size() != 0)
					{
						for (Integer previousEvent : previousEvents)
						{
							tags.add("event:" + previousEvent);
						}
					}
				}
				else
				{
					tags.add("event:" + mApp.getEventId());
				}

				// Register
				Registration registration = hub.register(regid, tags.toArray(new String[0]));
				// A null registration is only logged, and the regid is still stored below.
				Log.i(TAG, "Push notification handle registered: " + (registration == null ? "not ok" : "ok"));

				// Persist the registration
				storeRegistrationId(regid, mApp.isLoggedIn());
			}
			catch (Exception e)
			{
				// Exceptions are logged only when they carry a message. storeRegistrationId is not
				// reached in that case.
				if (e != null && e.getMessage() != null)
				{
					Log.e(TAG, e.getMessage() + ": \n");
					e.printStackTrace();
				}

			}
			return null;
		}

		/**
		 * Stores the registration ID and the app versionCode in the application's
		 * {@code SharedPreferences}.
		 *
		 * @param regId registration ID
		 */
		private void storeRegistrationId(String regId, boolean loggedIn)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
			int appVersion = mApp.getVersieCode();
			Log.i(TAG, "Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.putBoolean(PROPERTY_LOGGED_IN_STATE, loggedIn);
			editor.commit();
		}
	}

}
