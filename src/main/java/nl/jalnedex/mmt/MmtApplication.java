/*
 * Application entry point for the event app. onCreate wires up the API clients, the event
 * configuration manager, crash reporting, analytics and live tracking, then applies locale and
 * unit defaults, registers notifications in that locale, copies bundled assets to the cache and
 * subscribes to the EventBus. Event-specific answers such as the name, the id and the Chinese-app
 * check are read through EventAppConfigManager, so they follow the selected sub-event in a
 * multi-event app. Language handling maps between locale short codes and numeric LCIDs through two
 * parallel resource arrays, languages_values and languages_lcid, which must stay in the same
 * order. As training-plan provider it approves every training plan start, reports the distance and
 * start time of the participant's race, and keeps its flow flags in memory only.
 */
package nl.jalnedex.mmt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.OnboardingActivity;
import nl.jalnedex.mmt.activities.WorkoutActivity;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.livetracking.LiveTrackingManager;
import nl.jalnedex.mmt.notifications.EventNotificationWrapper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.util.ArrayUtil;
import nl.sybelix.common.util.LocaleUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MmtApplication extends BaseApplication implements TrainingPlanConfigProvider, SocialShareConfigProvider {
    private static final String PREFS_NAME = "event_app_prefs";
    private static final String PREF_APP_LEARNED_SETTINGS = "app_settings_learned";
    private static final String LOCALE_TAG = "Locale";
    /**
     * Set in onCreate; getApp returns null before the application has been created.
     */
    private static MmtApplication instance;
    public static MmtApplication getApp() { return instance; }
    /**
     * Created in onCreate. logout edits its mCurrentlyTrackingParticipants list directly.
     */
    private LiveTrackingManager liveTrackingManager;
    /**
     * The training-plan flow flags below live only in memory and reset to false when the process
     * restarts.
     */
    private boolean continueToTrainingPlans;
    private boolean bibClaimed;
    private boolean continueToBibClaim;
    private boolean loginForTrainingPlans;
    /**
     * True once the first-launch defaults have been applied. loadDefaultSettings copies it from
     * the PREF_APP_LEARNED_SETTINGS preference.
     */
    private boolean appLearnedSettings = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of the setup so getApp returns this application for the
        // remainder of onCreate.
        instance = this;
        MmtRetrofitApiClient.init(this);
        TrainingPlanApiClient.init(this, this);
        // Constructing the manager here, on the main thread with the application as context, binds
        // its Handler to the main Looper and gives the singleton a long-lived context.
        EventAppConfigManager.getInstance(this); // initialize the config manager early
        Fabric.with(this, new Crashlytics(), new Answers());
        AnalyticsWrapper.init(this, getResources().getInteger(R.integer.config_event_id), getResources().getString(R.string.app_store_name));
        liveTrackingManager = new LiveTrackingManager();
        // On first launch this reads the event configuration, which loads it from cache or assets
        // if the manager has none yet.
        loadDefaultSettings();
        // Registers notifications in the locale loadDefaultSettings has just set.
        registerForNotification(getLocale());
        CacheManager.writeAssetsToCache(getContext());
        EventBus.getDefault().register(this);
    }

    public void registerForNotification(Locale locale) {
        // The locale is first turned into an LCID string. A null or unknown locale registers under
        // the fallback value from getLCIDForLocale.
        new EventNotificationWrapper(this).setupNotifications(getLCIDForLocale(locale));
    }

    public boolean isChineseApp(){
        // Compares the Id of the model from getEventConfigurationModel, so in a multi-event app
        // the selected sub-event's Id is the one compared.
        return EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.Id==1993;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed before any class from a secondary dex is loaded, which is why
        // it runs here, ahead of onCreate.
        MultiDex.install(this);
    }

    @Override
    public String getUrlHost() {
        return getString(R.string.mmthost);
    }

    public LiveTrackingManager getLiveTrackingManager() { return liveTrackingManager; }

    @Override
    public void logout() {
        // The base logout runs first, then the Facebook logout and a notification reset that
        // passes no LCID argument.
        super.logout();
        FacebookWrapper.getInstance().logout();
        EventNotificationWrapper notificationWrapper = new EventNotificationWrapper(this);
        notificationWrapper.setupNotifications();
        String bibTag = LiveTrackingSettings.getBibTag(this);
        // Removes the user's own registration, matched by bib tag, from the followed participants
        // and saves the shorter list for the current event. The match is found first and removed
        // after the loop, which avoids changing the list while iterating over it. Only the first
        // match is removed.
        if (bibTag != null){
            Registration ownRegistration = null;
            for (Registration registration : liveTrackingManager.mCurrentlyTrackingParticipants){
                if (bibTag.equals(registration.Bibtag)){
                    ownRegistration = registration;
                    break;
                }
            }
            if (ownRegistration != null){
                liveTrackingManager.mCurrentlyTrackingParticipants.remove(ownRegistration);
                LiveTrackingSettings.saveFollowingRegistrations(this, liveTrackingManager.mCurrentlyTrackingParticipants, getEventId());
            }
        }
        // Track-me state is cleared whether or not a bib tag was set.
        LiveTrackingSettings.clearTrackMe(this);
    }

    @Override
    public int getApplicationVariant() {
        return 102;
    }

    /**
     * Does nothing when config_event_id is 0. On first launch, detected through a preference flag,
     * it derives language and units from the event configuration; on later launches it reapplies
     * the stored locale.
     */
    public void loadDefaultSettings() {
        if (getResources().getInteger(R.integer.config_event_id) != 0) {
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            appLearnedSettings = preferences.getBoolean(PREF_APP_LEARNED_SETTINGS, false);

            //First time the user starts the app set the needed settings to default.
            if (!appLearnedSettings) {
                appLearnedSettings = true;

                //Setting the this preference only once to check if the app should learn its settings or not.
                preferences.edit().putBoolean(PREF_APP_LEARNED_SETTINGS, true).apply();

                //Get current language settings from the resources
                String[] languageShortCodesArray = getResources().getStringArray(R.array.languages_values);
                // Kept as a list so the system language can be checked with contains below.
                List<String> languageShortCodesList = Arrays.asList(getResources().getStringArray(R.array.languages_values));

                int[] lcidArrays = getResources().getIntArray(R.array.languages_lcid);
                int lcidConfig = EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.DefaultLCID;
                //Map the configured LCID onto the lookup table; unknown LCIDs fall back to the first language
                if (lcidConfig == 2058) { //Spanish-Mexico
                    lcidConfig = 3082; //Spanish-Spain
                }
                // languages_lcid and languages_values are parallel. If DefaultLCID sits at index 2
                // of the LCID array, the language code is entry 2 of the values array.
                int position = ArrayUtil.toIntegerList(lcidArrays).indexOf(lcidConfig);
                String configLanguageCode;
                if (position < 0) {
                    configLanguageCode = languageShortCodesArray[0];
                } else {
                    configLanguageCode = languageShortCodesArray[position];
                }

                //Check if the user may choose a locale language and the system
                if (EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.AllowUserLocalization) {
                    // Only the bare language code, such as "nl", is compared, so a values entry
                    // with a region part never matches here and the configured language is used
                    // instead.
                    String systemLocale = java.util.Locale.getDefault().getLanguage();
                    Log.i(LOCALE_TAG, "AllowUserLocalization = true, checking for system locale " + systemLocale);
                    if (languageShortCodesList.contains(systemLocale)) {
                        Log.i(LOCALE_TAG, "Supporting locale " + systemLocale);
                        setLocale(new java.util.Locale(systemLocale));
                    } else {
                        Log.i(LOCALE_TAG, "Not supporting locale " + systemLocale + ", setting locale to " + configLanguageCode);
                        setLocale(LocaleUtil.parseLocale(configLanguageCode));
                    }
                } else {
                    Log.i(LOCALE_TAG, "AllowUserLocalization = false, setting language to default: " + configLanguageCode);
                    setLocale(LocaleUtil.parseLocale(configLanguageCode));
                }

                // UnitSystem 1 selects metric speed and TemperatureUnit 0 selects Celsius; any
                // other value gives the other unit. Pace display is switched on in every case.
                getSettings().speedUnitIsMetric(
                    EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.UnitSystem == 1);

                getSettings().tempUnitIsCelsius(
                        EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.TemperatureUnit == 0);
                getSettings().snelheidInPace(true);

            } else {
                // Resources start from the system configuration in each new process, so the saved
                // locale has to be applied again on every later launch.
                setLocale(getSettings().getLocale());
            }
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on a device this
        // unregister normally never runs.
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AnalyticsWrapper.sendAppStateEvent(getString(R.string.analytics_app_state_memory_warning));
    }

    @Subscribe
    public void onEvent(EventConfigurationModel event) {
    }

    /**
     * Schedules MainActivity 100 ms ahead through AlarmManager, then ends the process so the app
     * starts fresh. The alarm must be set before System.exit. FLAG_CANCEL_CURRENT replaces any
     * pending intent already registered under request code 123456.
     */
    public void restart() {
        Intent startActivity = new Intent(this, MainActivity.class);
        int pendingIntentId = 123456;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentId, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    @Override
    public boolean enableSocialShares() {
        return true;
    }

    /**
     * Finds the languages_values entry whose parsed Locale equals the current locale and returns
     * the LCID at the same index; if several match, the last one wins. With no match it returns
     * "1033".
     */
    @Override
    public String getLCID() {
        Resources res = getResources();
        int[] lcidArray = res.getIntArray(R.array.languages_lcid);
        String[] shortCodeArray = res.getStringArray(R.array.languages_values);
        List<String> shortCodeList = Arrays.asList(shortCodeArray);
        //Check current language settings
        Locale currentSetLocale = null;
        for (String languageString : shortCodeList) {
            Locale locale = LocaleUtil.parseLocale(languageString);
            if (getLocale().equals(locale)) {
                currentSetLocale = locale;
            }
        }

        String lcid;
        if (currentSetLocale == null) {
            lcid = "1033";
        } else {
            // Looks the entry up again by Locale.toString, so each values entry must come back
            // unchanged through parseLocale and toString for its index to be found.
            int position = shortCodeList.indexOf(currentSetLocale.toString());
            int lcidInt = lcidArray[position];
            lcid = Integer.toString(lcidInt);
        }
        return lcid;
    }

    /**
     * Matches locale.toString exactly against languages_values. Locale("nl") gives "nl" and
     * matches an "nl" entry, while Locale("nl", "NL") gives "nl_NL" and matches only an "nl_NL"
     * entry. A null locale or no match returns "1033".
     */
    public String getLCIDForLocale(Locale locale) {
        Resources res = getResources();
        int[] lcidArray = res.getIntArray(R.array.languages_lcid);
        String[] shortCodeArray = res.getStringArray(R.array.languages_values);
        List<String> shortCodeList = Arrays.asList(shortCodeArray);

        String lcid;
        if (locale == null) {
            lcid = "1033";
        } else {
            int position = shortCodeList.indexOf(locale.toString());
            if (position < 0) {
                lcid = "1033";
            } else {
                int lcidInt = lcidArray[position];
                Log.d("LCID", "LCID = " + lcidInt);
                lcid = Integer.toString(lcidInt);
            }
        }

        return lcid;
    }

    @Override
    public String getApiEndpoint() {
        return getString(R.string.api_host);
    }

    /**
     * Name and id come from getEventConfigurationModel, so a selected sub-event supplies them
     * instead of the parent.
     */
    @Override
    public String getAppName() {
        return EventAppConfigManager.getInstance(getContext()).getEventConfigurationModel().Configuration.Name;
    }

    @Override
    public Integer getEventId() {
        return EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.Id;
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public Locale getLocale() {
        return getSettings().getLocale();
    }

    /**
     * The locale must be non-null. Updating the resource configuration makes string lookups use
     * it, Locale.setDefault applies it to locale-sensitive formatting in the process, and storing
     * it in settings makes getLocale and the next launch return it.
     */
    public void setLocale(Locale locale) {
        Log.i(LOCALE_TAG, "Setting locale to " + locale.getDisplayLanguage());
        Configuration conf = new Configuration();
        conf.locale = locale;
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        Locale.setDefault(locale);
        getSettings().setLocale(locale);
    }

    @Override
    public Class getWorkoutActivity() {
        return WorkoutActivity.class;
    }

    @Override
    public Class getLoginActivity() {
        return OnboardingActivity.class;
    }

    @Override
    public boolean userHasPlus() {
        return true;
    }

    @Override
    public boolean isEventApp() {
        return true;
    }

    /**
     * Always approves by calling the callback synchronously with IsOk set to true before
     * returning.
     */
    @Override
    public void canStartTrainingPlan(int trainingPlanPurchase, AppCompatActivity parent, ApiCallback<GenericModel> callback) {
        GenericModel result = new GenericModel();
        result.IsOk = true;
        callback.onSuccess(result);
    }

    @Override
    public void setContinueToTrainingPlans(boolean continueToTrainingPlans) {
        this.continueToTrainingPlans = continueToTrainingPlans;
    }

    @Override
    public void startBibClaimForTrainingPlans(Context caller) {
        Intent claimBibIntent = new Intent(caller, RaceOnboardingActivity.class);
        claimBibIntent.putExtra(RaceOnboardingActivity.EXTRA_FROM_TRAININGPLANS, "whatever");
        caller.startActivity(claimBibIntent);
    }

    @Override
    public void setBibClaimedForTrainingPlans(boolean bibClaimed) {
        this.bibClaimed = bibClaimed;
    }

    @Override
    public void setContinueToBibClaim(boolean continueToBibClaim) {
        this.continueToBibClaim = continueToBibClaim;
    }

    @Override
    public boolean shouldContinueToBibClaim() {
        return continueToBibClaim;
    }

    @Override
    public boolean isBibClaimedForTrainingPlans() {
        return bibClaimed;
    }

    /**
     * Reads the stored bib tag, which is separate from the in-memory bibClaimed flag used by the
     * training-plan flow.
     */
    @Override
    public boolean isBibClaimed() {
        return LiveTrackingSettings.getBibTag(this) != null;
    }

    @Override
    public boolean isBibClaimForTrainingPlansMandatory() {
        return true;
    }

    /**
     * Returns -1 when no participant race is stored (id 0 or below) or when no summary is found
     * for it.
     */
    @Override
    public int getRaceDistanceMeters() {
        int raceId = LiveTrackingSettings.getParticipantRaceId(this);
        if (raceId > 0){
            EventRacesModel.EventRaceSummary race = EventRacesHelper.getRaceSummary(raceId);
            if (race != null){
                return race.DistanceInM;
            }
        }
        return -1;
    }

    /**
     * The start time in milliseconds since the epoch, from Date.getTime. Returns -1 when there is
     * no race, no summary or no start time.
     */
    @Override
    public long getRaceDateMsUtc() {
        int raceId = LiveTrackingSettings.getParticipantRaceId(this);
        if (raceId > 0){
            EventRacesModel.EventRaceSummary race = EventRacesHelper.getRaceSummary(raceId);
            if (race != null && race.StartTimeUtc != null){
                return race.StartTimeUtc.getTime();
            }
        }
        return -1;
    }

    @Override
    public void loginForTrainingPlans(boolean trainingPlanLogin) {
        this.loginForTrainingPlans = trainingPlanLogin;
    }

    @Override
    public boolean isLoginForTrainingPlans(){
        return loginForTrainingPlans;
    }

    public boolean shouldContinueToTrainingPlans() {
        return continueToTrainingPlans;
    }
}
