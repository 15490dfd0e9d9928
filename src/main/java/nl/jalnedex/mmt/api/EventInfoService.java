/*
 * Declares the Retrofit endpoints for event information: configuration, races, news, Twitter and
 * Facebook updates, photos, videos, app setup and notifications, each with an id filled into the
 * path. The Get and Refresh methods for one resource use the same path and differ only in the
 * Cache-Control header they send. EventInfoServiceApi builds and enqueues these calls.
 */
package nl.jalnedex.mmt.api;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.api.models.EventAppSetupModel;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.api.models.Event.EventNewsModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface EventInfoService {
    @GET("event/configuration/{eventId}")
    @Headers("Cache-Control: 0")
    public Call<EventConfigurationModel> refreshEventConfig(@Path("eventId") int eventId);

    @GET("event/races/{eventId}")
    @Headers("Cache-Control: 7200")
    public Call<EventRacesModel> GetEventTracks(@Path("eventId") int eventId);

    @GET("event/newsupdates/{id}")
    @Headers("Cache-Control: 28800")
    public Call<EventNewsModel> GetEventNewsUpdates(@Path("id") int id);

    /**
     * Same path as GetEventNewsUpdates; only the header value differs, 0 here against 28800 there.
     */
    @GET("event/newsupdates/{id}")
    @Headers("Cache-Control: 0")
    public Call<EventNewsModel> RefreshEventNewsUpdates(@Path("id") int id);

    @GET("event/twitterupdates/{id}")
    @Headers("Cache-Control: 1800")
    public Call<EventNewsModel> GetEventTwitterUpdates(@Path("id") int id);

    /**
     * Unlike the other Refresh methods, this one sends no Cache-Control header at all;
     * RefreshEventFacebookUpdates below does the same.
     */
    @GET("event/twitterupdates/{id}")
    public Call<EventNewsModel> RefreshEventTwitterUpdates(@Path("id") int id);

    @GET("event/facebookupdates/{id}")
    @Headers("Cache-Control: 1800")
    public Call<EventNewsModel> GetEventFacebookUpdates(@Path("id") int id);

    @GET("event/facebookupdates/{id}")
    public Call<EventNewsModel> RefreshEventFacebookUpdates(@Path("id") int id);

    @GET("event/photos/{id}")
    @Headers("Cache-Control: 28800")
    public Call<EventMediaModel> GetEventPhotos(@Path("id") int id);

    @GET("event/videos/{id}")
    @Headers("Cache-Control: 28800")
    public Call<EventMediaModel> GetEventVideos(@Path("id") int id);

    /**
     * Paired with GetEventPhotos on the same path; the video pair below works the same way.
     */
    @GET("event/photos/{id}")
    @Headers("Cache-Control: 0")
    public Call<EventMediaModel> RefreshEventPhotos(@Path("id") int id);

    @GET("event/videos/{id}")
    @Headers("Cache-Control: 0")
    public Call<EventMediaModel> RefreshEventVideos(@Path("id") int id);

    /**
     * Sends no Cache-Control header, unlike most endpoints here.
     */
    @GET("event/AppSetup/{id}")
    public Call<EventAppSetupModel> getEventAppSetupModel(@Path("id") int eventId);

    @GET("event/notifications/{eventId}")
    @Headers("Cache-Control: 600")
    public Call<EventNewsModel> getEventNotifications(@Path("eventId") int eventId);
}
