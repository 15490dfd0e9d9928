/*
 * Keeps one in-memory event configuration model, filled from a cache file in the app's cache
 * directory or, failing that, from a bundled JSON asset, and later replaced by a server download.
 * Reads go through getEventConfigurationModel, which reloads when the model is incomplete and, in
 * a multi-event app, hands back the sub-event chosen in MultiEventSettingsHelper. Loads store into
 * the shared mEventConfigurationModel field, and most of them also post the model on the default
 * EventBus so other components can react. Server fetches run later through a Handler, so a caller
 * gets the local copy first and the downloaded one arrives asynchronously. The feature and
 * visibility checks at the end all read the model returned by getEventConfigurationModel.
 */
package nl.jalnedex.mmt;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.api.EventInfoServiceApi;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

public class EventAppConfigManager {
    /**
     * Single shared instance, created by the first getInstance call and kept with that call's
     * context.
     */
    private static EventAppConfigManager instance;
    private static final String TAG = EventAppConfigManager.class.getSimpleName();
    private static final String JSON_ASSETS_DIR = "jsoncache";
    /**
     * Context held for the manager's lifetime and used for resources, the cache directory, assets
     * and the multi-event settings lookup.
     */
    private Context mContext;
    /**
     * Top-level model shared by every read path. It is replaced by postConfigModelToBus, by both
     * server callbacks and by getEventConfigurationFromCacheAndThenDownload, and getParentModel
     * returns it as is.
     */
    private EventConfigurationModel mEventConfigurationModel;

    public EventAppConfigManager(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking. Later calls return the existing instance and ignore their context
     * argument.
     */
    public static EventAppConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EventAppConfigManager.class) {
                if (instance == null) {
                    instance = new EventAppConfigManager(context);
                }
            }
        }
        return instance;
    }

    public EventConfigurationModel getEventConfigurationModel() {
        return getEventConfigurationModel(false);
    }

    /**
     * A reload runs when forced or when the model, its Tiles or its Configuration is missing. It
     * fills the field from cache or assets at once, while the server fetch it schedules lands
     * later, so this call still returns the local copy.
     */
    @NonNull
    public EventConfigurationModel getEventConfigurationModel(boolean forceRefresh) {
        if (forceRefresh|| mEventConfigurationModel == null || mEventConfigurationModel.Tiles == null || mEventConfigurationModel.Configuration == null) {
            getConfigFromApi();
        }

        EventConfigurationModel returnValue = null;
        // In a multi-event app with a selected event (non-zero id), the sub-event whose
        // Configuration.Id matches is returned. The loop does not stop at the first hit, so with
        // duplicate ids the last one wins. For example, selected id 42 with sub-events 41 and 42
        // returns the 42 sub-event.
        if (mEventConfigurationModel.Configuration.IsMultiEventApp && MultiEventSettingsHelper.getCurrentEventId(mContext) != 0) {
            for (EventConfigurationModel subEvent : mEventConfigurationModel.SubEvents) {
                if (subEvent.Configuration.Id == MultiEventSettingsHelper.getCurrentEventId(mContext)) {
                    returnValue = subEvent;
                }
            }
        }
        // With no multi-event selection or no matching sub-event, the top-level model is returned.
        if (returnValue == null) {
            returnValue = mEventConfigurationModel;
        }
        return returnValue;
    }

    /**
     * Same reload rule as above without forcing, but it returns the top-level model and skips
     * sub-event selection.
     */
    public EventConfigurationModel getParentModel() {
        if (mEventConfigurationModel == null || mEventConfigurationModel.Tiles == null || mEventConfigurationModel.Configuration == null) {
            getConfigFromApi();
        }
        return mEventConfigurationModel;
    }

    /**
     * Returns the local copy right away so callers get a model without waiting, then runs the
     * server request 2500 ms later on a Handler created on the calling thread, which therefore
     * needs a Looper. EventBus subscribers receive the downloaded model.
     */
    public EventConfigurationModel getEventConfigurationFromCacheAndThenDownload() {
        EventConfigurationModel config = tryLoadModelFromCache();

        if (config == null) {
            config = getConfigFromAssets();
        }
        mEventConfigurationModel = config;

        //Refresh the config from the server after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventInfoServiceApi.refreshEventConfig(mContext.getResources().getInteger(R.integer.config_event_id), new ApiCallback<EventConfigurationModel>() {
                    @Override
                    public void onSuccess(EventConfigurationModel eventConfigurationModel) {
                        // Sets the field, then postConfigModelToBus sets the same field again and
                        // notifies subscribers.
                        mEventConfigurationModel = eventConfigurationModel;
                        postConfigModelToBus(mEventConfigurationModel);
                        Log.d(TAG, String.format("EventConfigurationModel downloaded featureLiveTracking = %s", mEventConfigurationModel.Configuration.isFeatureLiveTrackingEnabled()));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        //Not firing on error, but using the current model which is already set.
                    }
                });
            }
        }, 2500);


        return config;
    }

    /**
     * Reads only local sources, synchronously: cache first, then assets. The server request is
     * deferred 5000 ms through mHandler and is skipped entirely when CacheManager reports no
     * network.
     */
    private void getConfigFromApi() {
        EventConfigurationModel config = tryLoadModelFromCache();
        if (config == null) {
            Log.i(TAG, "No cached model found, loading assets version.");
            config = getConfigFromAssets();
        } else {
            Log.i(TAG, "Model loaded from cache.");
        }
        // Publishing here also stores the model in mEventConfigurationModel, which is what lets
        // getEventConfigurationModel read it right after this call returns.
        postConfigModelToBus(config);

        if (CacheManager.isNetworkAvailable(mContext)) {
            mHandler.postDelayed(mDelayedGetConfigRunnable, 5000);
        }
    }

    /**
     * A null model is only logged and leaves the current field unchanged.
     */
    private void postConfigModelToBus(EventConfigurationModel configModel) {
        if (configModel == null) {
            Log.e(TAG, "EventConfigModel is null. This should not happen.");
        } else {
            mEventConfigurationModel = configModel;
            // The model is stored before it is posted, so a subscriber that calls back into the
            // getters sees the posted model.
            EventBus.getDefault().post(mEventConfigurationModel);

            if (mEventConfigurationModel == null) {
                Log.i(TAG, "Config model loaded.");
                mEventConfigurationModel = configModel;
                EventBus.getDefault().post(mEventConfigurationModel);
            } else if (configModel.Configuration.LastModifiedUtc.after(mEventConfigurationModel.Configuration.LastModifiedUtc)) {
            } else {
                Log.i(TAG, "Config model loaded, but not newer than the one we already have.");
                mEventConfigurationModel = configModel;
            }
        }
    }

    /**
     * Created with the manager, so it is bound to the Looper of the thread that first calls
     * getInstance. A thread without a Looper can't construct the manager.
     */
    private final Handler mHandler = new Handler();
    /**
     * One shared runnable. Each getConfigFromApi call that finds a network posts it again.
     */
    private final Runnable mDelayedGetConfigRunnable = new Runnable() {
        @Override
        public void run() {
            getConfigFromServerToStoreInCache();
        }
    };

    private EventConfigurationModel tryLoadModelFromCache() {
        // The cache file name is the MD5 of this URL, so a cached file is found only if it was
        // written under the same scheme, host and event id.
        final String url = String.format("%s://%s/event/configuration/%s", mContext.getString(R.string.api_host_scheme), mContext.getString(R.string.api_host), mContext.getResources().getInteger(R.integer.config_event_id));
        String md5 = CacheManager.generateMD5(url);
        Log.d(TAG, String.format("tryLoadModelFromCache() url = %s md5 = %s", url, md5));
        return CacheManager.getResultFromFile(new File(mContext.getCacheDir(), md5), Integer.MAX_VALUE, mContext, EventConfigurationModel.class);
    }

    @Nullable
    private EventConfigurationModel getConfigFromAssets() {
        // Starts from an empty model. If opening the asset throws, that empty model is returned,
        // not null; null comes back only when readFromJson yields null.
        EventConfigurationModel config = new EventConfigurationModel();

        try {
            config = CacheManager.readFromJson(mContext.getAssets().open(JSON_ASSETS_DIR + "/" +"event_configuration_"+ mContext.getResources().getInteger(R.integer.config_event_id)), EventConfigurationModel.class);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        if (config != null) {
            Log.i(TAG, "Config loaded from assets.");
        } else {
            Log.e(TAG, "No config in assets.");
            config = null;
        }
        return config;
    }

    /**
     * Unlike getConfigFromApi, this sets and posts the downloaded model directly, without the null
     * check in postConfigModelToBus. A failure is logged and leaves the current model in place.
     */
    public void getConfigFromServerToStoreInCache() {
        Log.i(TAG, "Getting new config from server to store in cache.");
        EventInfoServiceApi.refreshEventConfig(mContext.getResources().getInteger(R.integer.config_event_id), new ApiCallback<EventConfigurationModel>() {
            @Override
            public void onSuccess(EventConfigurationModel eventConfigurationModel) {
                mEventConfigurationModel = eventConfigurationModel;
                EventBus.getDefault().post(mEventConfigurationModel);
                Log.i(TAG, "Refreshing complete, new cache saved.");
            }

            @Override
            public void onFailure(Throwable error) {
                if (error != null) {
                    Log.e("CONFIG", error.toString(), error);
                }
            }
        });
    }

    /**
     * Each feature check goes through getEventConfigurationModel, so it reads the selected
     * sub-event in a multi-event app and may trigger a reload.
     */
    public boolean featureHasTrainingPlansEnabled() {
        return getEventConfigurationModel().Configuration.FeatureTrainingPlansEnabled;
    }

    public boolean featureHasActivityEnabled() {
        return getEventConfigurationModel().Configuration.FeatureActivityTrackingEnabled;
    }

    public boolean featurePersonalPhotosEnabled() {
        return getEventConfigurationModel().Configuration.FeaturePersonalPhotosEnabled;
    }

    public boolean featurePersonalVideosEnabled() {
        return getEventConfigurationModel().Configuration.FeaturePersonalVideosEnabled;
    }

    /**
     * Date.after and Date.before are strict, so tracking is off exactly at the From or Till
     * instant. For a window from 10:00 to 12:00, 11:59 gives true and 12:00 gives false.
     */
    public boolean isLiveTrackingCurrentlyAvailable() {
        return getEventConfigurationModel().Configuration != null &&
                new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc) &&
                new Date().before(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);
    }

    public boolean socialSharingEnabled() {
        return getEventConfigurationModel().Configuration.FeatureSocialSharingEnabled;
    }

    /**
     * Configuration.Id 1147 always shows leaderboards. Any other event shows them only while the
     * feature is on and results are not yet shown, so the view switches from leaderboards to
     * results once results appear.
     */
    public boolean showLeaderboards() {
        return getEventConfigurationModel().Configuration.Id == 1147 || (getEventConfigurationModel().Configuration.FeatureLeaderboardEnabled && !showResults());
    }

    /**
     * Results need the live-tracking window to have ended and either the results feature or a
     * non-empty ResultsUrl. Id 1147 skips both tests.
     */
    public boolean showResults() {
        return getEventConfigurationModel().Configuration.Id == 1147 || (new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc)
                &&
                (getEventConfigurationModel().Configuration.FeatureEventResultsEnabled
                        || StringUtil.isNotNullOrEmpty(getEventConfigurationModel().Configuration.ResultsUrl)));
    }

    /**
     * Narrower than showResults: it also needs the results feature, no ResultsUrl and an
     * EventResultsId, so whenever this is true, showResults is also true for the same model.
     */
    public boolean showNativeAppResults() {
        return new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc)
                && getEventConfigurationModel().Configuration.FeatureEventResultsEnabled
                && StringUtil.isNullOrEmpty(getEventConfigurationModel().Configuration.ResultsUrl)
                && StringUtil.isNotNullOrEmpty(getEventConfigurationModel().Configuration.EventResultsId);
    }
}
