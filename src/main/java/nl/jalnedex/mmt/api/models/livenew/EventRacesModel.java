/*
 * Models the race list of an event as read from JSON through Gson: each race carries its legs,
 * sport type, start times, encoded course path, points of interest and timelines. A race flagged
 * as a secret course hides its path and timelines until one hour before its UTC start, through
 * shouldKeepSecret, which getPathEncoded and getTimelines both consult. Point-of-interest types
 * are plain int constants on the outer class, and getIconId turns each one into a marker drawable.
 * getRaceById and getLegById find races and legs by id with a linear scan.
 */
package nl.jalnedex.mmt.api.models.livenew;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.sybelix.common.R;

public class EventRacesModel {

    public class EventRaceSummary {

        public int Id;

        public String Name;

        public int DistanceInM;

        /**
         * May be null or empty; hasLegs and getLegById both treat either case as having no legs.
         */
        @SerializedName("Legs")
        public List<LegSummary> legs;

        @SerializedName("SportType")
        public SportType sportType;

        public Date StartTimeLocal;
        /**
         * Only StartTimeUtc drives shouldKeepSecret; StartTimeLocal is not read in this class.
         */
        public Date StartTimeUtc;

        /**
         * These fields are read only through the getters below, so secrecy can be applied on the
         * way out; getPointsOfInterest returns its list unchanged.
         */
        private boolean IsSecretCourse;
        private String PathEncoded;
        private ArrayList<PointOfInterestSummary> PointsOfInterest;
        private ArrayList<PointOfInterestSummary> Timelines;

        /**
         * Returns true only when the course is flagged secret, a UTC start is known, and the start
         * lies more than one hour ahead. Example: a start 90 minutes away gives 5,400,000 ms,
         * above the 3,600,000 ms limit, so true; a start 30 minutes away, a past start or a null
         * start gives false.
         */
        public boolean shouldKeepSecret() {
            if (this.IsSecretCourse && this.StartTimeUtc != null) {
                // getTimeInMillis is epoch milliseconds whatever the time zone, so setting UTC
                // does not shift the comparison.
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (this.StartTimeUtc.getTime() - c.getTimeInMillis() > 1000 * 60 * 60) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasLegs() {
            return (legs != null && legs.size() != 0);
        }

        /**
         * Returns the first leg with a matching Id, or null when there are no legs or none match.
         */
        public LegSummary getLegById(int legId) {
            if (hasLegs()) {
                for (LegSummary s : legs) {
                    if (s.Id == legId) {
                        return s;
                    }
                }
            }
            return null;
        }

        public String getPathEncoded(){
            // Null while the course is secret, so callers must handle a missing path.
            return ( this.shouldKeepSecret() ? null : PathEncoded );
        }

        public ArrayList<PointOfInterestSummary> getPointsOfInterest(){
            return PointsOfInterest;
        }

        public ArrayList<PointOfInterestSummary> getTimelines(){
            // While secret this returns a new empty list rather than null; otherwise it returns
            // the stored list, which may itself be null.
            return ( this.shouldKeepSecret() ? new ArrayList<PointOfInterestSummary>() : Timelines );
        }

        /**
         * Builds bounds around every timeline point from the Timelines field directly, so the
         * result does not depend on shouldKeepSecret. The list must be non-null, and
         * LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
         * an empty list fails too.
         */
        public LatLngBounds getLatLngBounds(){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for( PointOfInterestSummary p : Timelines )
                builder.include(new LatLng(p.Latitude, p.Longitude));

            return builder.build();
        }

    }

    /**
     * One point of interest on the course; Type holds one of the outer type constants, and
     * Latitude and Longitude place it on the map.
     */
    public class PointOfInterestSummary {

        public int Id;
        public int Importance;
        public int Type;

        public String Name;
        public String Description;
        public String PolylineEncoded;
        public String ImageUrl;

        public int DistanceFromStartInM;

        public boolean IncludeInTour;

        public double Latitude;
        public double Longitude;

        public Marker Marker;

        public Marker mStartZoneMarker;
        public Polyline mStartZone;

        public String ColorHex;

        /**
         * Looks up the marker for this point's own Type.
         */
        public int getIconId() {
            return getIconId(Type);
        }

        /**
         * Maps any type code to a marker drawable without reading this instance, so it also serves
         * codes not stored here. Several codes share a drawable: 38 to 42 and AUDIO_MESSAGE all
         * give poi_marker_38. Codes without a case, such as ARROW, LINE or 0, fall to the default,
         * which is the same marker as INFO.
         */
        public int getIconId(int type) {
            switch (type) {
                case START:
                    return R.drawable.poi_marker_1;
                case FINISH:
                    return R.drawable.poi_marker_2;
                case SIGHTSEEING:
                    return R.drawable.poi_marker_3;
                case DRINKS:
                    return R.drawable.poi_marker_10;
                case DRINKSANDFOOD:
                    return R.drawable.poi_marker_11;
                case FOOD:
                    return R.drawable.poi_marker_12;
                case FIRSTAID:
                    return R.drawable.poi_marker_13;
                case MUSIC:
                    return R.drawable.poi_marker_14;
                case TOILETS:
                    return R.drawable.poi_marker_15;
                case DISABLED_TOILETS:
                    return R.drawable.poi_marker_16;
                case OBSTACLE:
                    return R.drawable.poi_marker_17;
                case PARKING:
                    return R.drawable.poi_marker_20;
                case DISABLED_ACCESS:
                    return R.drawable.poi_marker_21;
                case CHEERING:
                    return R.drawable.poi_marker_22;
                case BAR:
                    return R.drawable.poi_marker_23;
                case RESTAURANT:
                    return R.drawable.poi_marker_24;
                case PEDESTRIAN_CROSSING:
                    return R.drawable.poi_marker_25;
                case ROADBLOCK:
                    return R.drawable.poi_marker_26;
                case INFO:
                    return R.drawable.poi_marker_27;
                case SPONSOR:
                    // There is no sponsor marker: the INFO marker, not the start's.
                    return R.drawable.poi_marker_27;
                case MEETING_POINT:
                    return R.drawable.poi_marker_29;
                case REGISTRATION_POINT:
                    return R.drawable.poi_marker_30;
                case EXPO:
                    return R.drawable.poi_marker_31;
                case LOCKERS:
                    return R.drawable.poi_marker_32;
                case TSHIRT_COLLECTION_STAND:
                    return R.drawable.poi_marker_33;
                case MEDAL_COLLECTION_STAND:
                    return R.drawable.poi_marker_34;
                case CHANGING_FACILITIES:
                    return R.drawable.poi_marker_35;
                case GOODYBAG_STAND:
                    return R.drawable.poi_marker_36;
                case BAGGAGEDROP_AREA:
                    return R.drawable.poi_marker_37;
                case PHYSIOTHERAPY_AND_COOLDOWN:
                    return R.drawable.poi_marker_38;
                case RELAY_SWITCH_POINT:
                    return R.drawable.poi_marker_38;
                case START_AREA:
                    return R.drawable.poi_marker_38;
                case MASSAGE_AREA:
                    return R.drawable.poi_marker_38;
                case ROUTE_TO_START_AREA:
                    return R.drawable.poi_marker_38;
                case AUDIO_MESSAGE:
                    return R.drawable.poi_marker_38;
                case METRO:
                    return R.drawable.poi_marker_43;
                case TRAIN:
                    return R.drawable.poi_marker_44;
                case BUS:
                    return R.drawable.poi_marker_45;
                case TIMELINE:
                    return R.drawable.poi_marker_101;
                default:
                    return R.drawable.poi_marker_27;
            }
        }
    }

    /**
     * Filled from JSON; getRaceById iterates it without a null check, so it must be set before
     * that call.
     */
    public List<EventRaceSummary> Races;

    /**
     * Source-only retention means the annotation is gone after compiling; it declares no members
     * and restricts no values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PointOfInterestType {
    }

    /**
     * Type codes compared with PointOfInterestSummary.Type in getIconId; the numbering has gaps,
     * for example 4 to 9 and 18 to 19 are unused.
     */
    public static final int START = 1;

    public static final int FINISH = 2;

    public static final int SIGHTSEEING = 3;

    public static final int DRINKS = 10;

    public static final int DRINKSANDFOOD = 11;

    public static final int FOOD = 12;

    public static final int FIRSTAID = 13;

    public static final int MUSIC = 14;

    public static final int TOILETS = 15;

    public static final int DISABLED_TOILETS = 16;

    public static final int OBSTACLE = 17;

    public static final int PARKING = 20;

    public static final int DISABLED_ACCESS = 21;

    public static final int CHEERING = 22;

    public static final int BAR = 23;

    public static final int RESTAURANT = 24;

    public static final int PEDESTRIAN_CROSSING = 25;

    public static final int ROADBLOCK = 26;

    public static final int INFO = 27;

    public static final int SPONSOR = 28;

    public static final int MEETING_POINT = 29;

    public static final int REGISTRATION_POINT = 30;

    public static final int EXPO = 31;

    public static final int LOCKERS = 32;

    public static final int TSHIRT_COLLECTION_STAND = 33;

    public static final int MEDAL_COLLECTION_STAND = 34;

    public static final int CHANGING_FACILITIES = 35;

    public static final int GOODYBAG_STAND = 36;

    public static final int BAGGAGEDROP_AREA = 37;

    public static final int PHYSIOTHERAPY_AND_COOLDOWN = 38;

    public static final int RELAY_SWITCH_POINT = 39;

    public static final int START_AREA = 40;

    public static final int MASSAGE_AREA = 41;

    public static final int ROUTE_TO_START_AREA = 42;

    public static final int METRO = 43;

    public static final int TRAIN = 44;

    public static final int BUS = 45;

    public static final int AUDIO_MESSAGE = 100;

    public static final int TIMELINE = 101;

    /**
     * ARROW and LINE have no case in getIconId and get the default marker.
     */
    public static final int ARROW = 202;

    public static final int LINE = 201;

    /**
     * Importance levels ascend from 0 for very low to 4 for critical.
     */
    public static final int IMPORTANCE_VERY_LOW = 0;

    public static final int IMPORTANCE_LOW = 1;

    public static final int IMPORTANCE_DEFAULT = 2;

    public static final int IMPORTANCE_IMPORTANT = 3;

    public static final int IMPORTANCE_CRITICAL = 4;

    /**
     * Linear search that returns the first race with the given Id, or null when none matches.
     */
    public EventRaceSummary getRaceById(int raceId){
        for (EventRaceSummary r : Races){
            if (r.Id == raceId)
                return r;
        }

        return null;
    }

    /**
     * Wraps just a list of points of interest, with no secrecy handling of its own.
     */
    public class TrackPoiModel {
        public ArrayList<PointOfInterestSummary> PointsOfInterest;
    }

}
