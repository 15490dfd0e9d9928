/*
 * Holds an event's configuration: app settings and feature flags in AppConfigModel, the
 * home-screen tiles as EventTileSummary, and nested configurations of the same shape for
 * sub-events. A tile stores its kind as a raw int, which EventTileType.fromValue maps to a
 * constant, and menuItem then turns that constant into the navigation section a tap opens.
 * EventTileSize holds the numbers of the three tile sizes.
 */
package nl.jalnedex.core.api.models;

import java.util.Date;
import java.util.List;

import nl.jalnedex.core.ui.Navigation;

/**
 * The event app's configuration, as GET event/configuration/{id} and the bundled
 * jsoncache/event_configuration_{id} give it. A multi-event app lists its events in SubEvents.
 */
public class EventConfigurationModel {

    /**
     * Settings and feature flags of this event; only live tracking and the event-info link have
     * helper methods that go beyond the raw fields.
     */
    public AppConfigModel Configuration;
    public List<EventTileSummary> Tiles;
    /**
     * Each sub-event is itself an EventConfigurationModel, so it carries its own Configuration and
     * Tiles.
     */
    public List<EventConfigurationModel> SubEvents;
    /**
     * 0 is the standard edition, which shows the powered-by link.
     */
    public int AppEdition;

    public EventConfigurationModel() {
    }

    public static class AppConfigModel {
        public int Id;
        public String Name;
        public String City;
        public double Latitude;
        public double Longitude;
        public Date EventDateUtc;
        public Date LastModifiedUtc;
        /**
         * isFeatureLiveTrackingEnabled needs both of these to be non-null, but it does not compare
         * them with the current time.
         */
        public Date LiveTrackingAvailableFromUtc;
        public Date LiveTrackingAvailableTillUtc;
        public Date RegistrationOpenTimeUtc;
        public Date RegistrationCloseTimeUtc;
        public boolean IsMultiEventApp;
        public boolean AllowUserLocalization;
        public int DefaultLCID;
        /**
         * 1 is metric.
         */
        public int UnitSystem;
        /**
         * 0 is Celsius.
         */
        public int TemperatureUnit;
        public String MenuPhotoUrl;
        public String TopPhotoUrl;
        public String CourseMapsPreviewUrl;
        public String RegistrationUrl;
        public String ResultsUrl;
        public String EventResultsId;
        public String SponsorUrl;
        public String EventInfoUrl;
        public String LiveTrackingSponsorLogoUrl;
        public String LiveTrackingSponsorNavigateUrl;
        public String AndroidMessagingSenderID;
        public String NotificationHubName;
        public String NotificationHubKey;
        public boolean FeatureLiveTrackingEnabled;
        public boolean FeatureTrainingPlansEnabled;
        public boolean FeatureActivityTrackingEnabled;
        public boolean FeaturePersonalPhotosEnabled;
        public boolean FeaturePersonalVideosEnabled;
        public boolean FeatureSocialSharingEnabled;
        public boolean FeatureLeaderboardEnabled;
        public boolean FeatureEventResultsEnabled;
        public boolean FeatureLiveVideoEnabled;
        public boolean FeatureNewsEnabled;
        public boolean FeatureFacebookEnabled;
        public boolean FeatureTwitterEnabled;
        public boolean FeaturePhotosEnabled;
        public boolean FeatureVideosEnabled;
        public boolean FeatureSelfieEnabled;

        /**
         * Live tracking needs the flag and both ends of its time window.
         */
        public boolean isFeatureLiveTrackingEnabled() {
            // For example, the flag set with From present but Till null gives false.
            return FeatureLiveTrackingEnabled && LiveTrackingAvailableFromUtc != null && LiveTrackingAvailableTillUtc != null;
        }

        /**
         * The page with more events, or null when none is configured.
         */
        public String getEventInfoUrl() {
            // Both null and "" come back as null, so callers need only a single null check.
            return EventInfoUrl == null || EventInfoUrl.length() == 0 ? null : EventInfoUrl;
        }
    }

    /**
     * One tile of the home screen: its kind, its place in the grid and its content.
     */
    public static class EventTileSummary {
        /**
         * Raw EventTileType value; a number that matches no constant makes menuItem return null.
         */
        public int Type;
        public int Size;
        /**
         * Grid position and span as given; nothing here checks them against each other.
         */
        public int RowStart;
        public int RowSpan;
        public int ColumnStart;
        public int ColumnSpan;
        public String Title;
        public String Description;
        public String ImageUrl;
        /**
         * 1 crops the image to fill the tile; otherwise it is fitted.
         */
        public int ImageSizeMode;
        public String Url;

        /**
         * The section a tap on the tile opens; null when the tile opens none of its own (web
         * content, weather, countdown...).
         */
        public Navigation.MenuItems menuItem() {
            // fromValue gives null for a number it does not know, such as 0 or 19.
            EventTileType type = EventTileType.fromValue(Type);
            if (type == null) {
                return null;
            }
            // Sponsor, Weather, WebContent, CountDown, RatingSharing and ExploreMoreEvents reach
            // the default branch and open no section.
            switch (type) {
                case EventInfo:
                    return Navigation.MenuItems.EventAbout;
                case CourseMap:
                    return Navigation.MenuItems.EventCourseMap;
                case News:
                    return Navigation.MenuItems.EventLatestUpdates;
                case Photos:
                    return Navigation.MenuItems.EventPhotos;
                case Videos:
                    return Navigation.MenuItems.EventVideos;
                case Facebook:
                    return Navigation.MenuItems.Facebook;
                case Twitter:
                    return Navigation.MenuItems.Twitter;
                // A Profile tile opens the personal photos and videos section.
                case Profile:
                    return Navigation.MenuItems.PersonalPhotosAndVideos;
                case TrainingPlans:
                    return Navigation.MenuItems.TrainingPlans;
                case LiveTracking:
                    return Navigation.MenuItems.LiveTracking;
                case TrackActivity:
                    return Navigation.MenuItems.RecordEventActivity;
                case Selfie:
                    return Navigation.MenuItems.TakeSelfie;
                default:
                    return null;
            }
        }
    }

    /**
     * The numbers are the values stored in a tile's Type field; lookup goes by number, so
     * reordering the constants does not change which number maps to which constant.
     */
    public enum EventTileType {
        EventInfo(1), CourseMap(2), News(3), Sponsor(4), Photos(5), Videos(6), Facebook(7), Twitter(8), Weather(9),
        WebContent(10), Profile(11), TrainingPlans(12), LiveTracking(13), TrackActivity(14), CountDown(15), Selfie(16),
        RatingSharing(17), ExploreMoreEvents(18);

        private final int value;

        EventTileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches all constants in turn and returns null when none matches.
         */
        public static EventTileType fromValue(int value) {
            for (EventTileType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Only getValue is offered, so a raw Size int is not turned back into a constant here.
     */
    public enum EventTileSize {
        Mini(1), Normal(2), Large(3);

        private final int value;

        EventTileSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
