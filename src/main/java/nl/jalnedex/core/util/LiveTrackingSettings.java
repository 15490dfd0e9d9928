/*
 * Holds live tracking settings in two places: single participant values (GPS permission, bib tag,
 * birth date, race id, target flag, current registration) in the live_settings SharedPreferences,
 * and followed registrations as a serialized set of strings in a private file. Each followed
 * registration is encoded by StringableRegistration as eventId, the >_> separator and externalId,
 * so the set drops exact duplicates. Saving for one event reads the file, swaps that event's
 * entries and writes the whole set back. clearTrackMe removes the participant's bib tag, birth
 * date, registration and race id but leaves the followed set untouched.
 */
package nl.jalnedex.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.util.StringUtil;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class LiveTrackingSettings {
    public static final String TAG = LiveTrackingSettings.class.getSimpleName();

    private static final String LIVETRACKING_SETTINGS = "live_settings";
    private static final String GPS_TRACKING_PERMISSION = "gpsTrackingPermission";
    private static final String BIB_TAG = "bibtag";
    private static final String BIRTH_DATE = "birthdate";
    private static final String BIRTH_DATE_FORMAT = "yyyyMMdd";
    private static final String EXTERNAL_ID = "externalId";
    private static final String EXTERNAL_ID_SET_FILENAME = "externalIdSet";
    private static final String HAS_RACE_TARGET = "hasTarget";
    private static final String RACE_ID = "raceId";

    private static SharedPreferences getSettings(Context ctx) { return ctx.getSharedPreferences(LIVETRACKING_SETTINGS, Context.MODE_PRIVATE); }

    /**
     * Decodes every stored string; entries that fail to parse are skipped, and a missing file
     * gives an empty list. Order follows the HashSet and is not defined.
     */
    private static ArrayList<StringableRegistration> getFollowingRegistrations(Context ctx) {
        Set<String> strings = (Set<String>) loadSerialized(ctx, EXTERNAL_ID_SET_FILENAME);
        ArrayList<StringableRegistration> output = new ArrayList<>();
        Log.d(TAG, String.format("getFollowingRegistrations() strings size = %s", strings == null ? null : strings.size()));

        if (strings != null) {
            for (String regStr : strings) {
                try {
                    StringableRegistration reg = new StringableRegistration(regStr);
                    output.add(reg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return output;
    }

    /**
     * Filters the full saved list down to one event.
     */
    public static ArrayList<StringableRegistration> getFollowingRegistrations(Context ctx, int eventId) {
        ArrayList<StringableRegistration> output = new ArrayList<>();
        ArrayList<StringableRegistration> savedRegistrations = getFollowingRegistrations(ctx);
        for (StringableRegistration savedRegistration : savedRegistrations) {
            if (savedRegistration.eventId == eventId) {
                output.add(savedRegistration);
            }
        }

        return output;
    }

    /**
     * Registrations are reduced to event id and external id before storing.
     */
    public static void saveFollowingRegistrations(Context ctx, List<Registration> list, int currentEventId) {
        ArrayList<StringableRegistration> trackingRegistrations = new ArrayList<>();
        for (Registration reg: list) {
            trackingRegistrations.add(new StringableRegistration(reg));
        }

        saveFollowingRegistrations(ctx, trackingRegistrations, currentEventId, true);
    }

    // replaces the saved registrations of the current event, keeping those of other events
    private static void saveFollowingRegistrations(Context ctx, ArrayList<StringableRegistration> list, int currentEventId, boolean checkCurrent) {
        Log.d(TAG, String.format("saveFollowingRegistrations() list size = %s", list.size()));
        getSettings(ctx);
        // Example: stored {7>_>A, 8>_>B} and a list for event 7 holding C gives {7>_>C, 8>_>B}; A
        // is dropped because it belongs to the current event.
        Set<String> newSet = new HashSet<>();

		for (StringableRegistration reg : list) {
            newSet.add(reg.toString());
		}

        for (StringableRegistration reg : getFollowingRegistrations(ctx)) {
            if (reg.eventId != currentEventId) {
                newSet.add(reg.toString());
            }
        }

        saveSerialized(ctx, newSet, EXTERNAL_ID_SET_FILENAME);
    }

    /**
     * Overwrites the file with exactly the given list, dropping anything not in it.
     */
    private static void saveFollowingRegistrations(Context ctx, ArrayList<StringableRegistration> list) {
        Set<String> newSet = new HashSet<>();

        for (StringableRegistration reg : list) {
            newSet.add(reg.toString());
        }

        saveSerialized(ctx, newSet, EXTERNAL_ID_SET_FILENAME);
    }

    public static void setGpsTrackingPermission(Context context, boolean gpsTrackingPermission) {
        SharedPreferences.Editor editor = getSettings(context).edit();
        // commit writes synchronously, unlike the apply calls used by the other setters.
        editor.putBoolean(GPS_TRACKING_PERMISSION, gpsTrackingPermission).commit();
    }

    public static boolean getGpsTrackingPermission(Context context) {
        SharedPreferences prefs = getSettings(context);

        // Defaults to false until a permission has been saved.
        return prefs.getBoolean(GPS_TRACKING_PERMISSION, false);
    }

    public static void saveBibTag(Context context, String bibTag) {
        SharedPreferences prefs = getSettings(context);
        prefs.edit().putString(BIB_TAG, bibTag).apply();
    }

    public static void saveBirthDate(Context context, DateTime birthDate) {
        SharedPreferences prefs = getSettings(context);
        // birthDate must be non-null; it is stored as yyyyMMdd text so getBirthDate can parse it
        // back.
        prefs.edit().putString(BIRTH_DATE, birthDate.toString(BIRTH_DATE_FORMAT)).apply();
    }

    public static void saveParticipantRaceId(Context context, int raceId) {
        SharedPreferences prefs = getSettings(context);
        prefs.edit().putInt(RACE_ID, raceId).apply();
    }

    public static String getBibTag(Context context) {
        SharedPreferences prefs = getSettings(context);

        return prefs.getString(BIB_TAG, null);
    }

    public static int getParticipantRaceId(Context context) {
        SharedPreferences prefs = getSettings(context);

        // -1 is returned when no race id has been saved.
        return prefs.getInt(RACE_ID, -1);
    }

    public static void clearTrackMe(Context context) {
        saveBibTag(context, null);
        SharedPreferences prefs = getSettings(context);
        // Putting null removes a key in SharedPreferences, so RACE_ID is removed even though it
        // was written as an int; the GPS permission and target flag are kept.
        prefs.edit().putString(BIRTH_DATE, null)
                .putString(EXTERNAL_ID, null)
                .putString(RACE_ID, null)
                .apply();
    }

    public static DateTime getBirthDate(Context context) {
        SharedPreferences prefs = getSettings(context);
        String birthDate = prefs.getString(BIRTH_DATE, null);

        // A missing birth date gives null rather than a default date.
        return birthDate != null
                ? DateTime.parse(birthDate, DateTimeFormat.forPattern(BIRTH_DATE_FORMAT))
                : null;
    }

    public static void saveParticipantExternalId(Context context, Registration registration) {
        StringableRegistration reg = new StringableRegistration(registration);
        // Adds the registration to the followed set without removing any other event's entries;
        // the string set ignores an exact duplicate.
        ArrayList<StringableRegistration> followingRegistrations = getFollowingRegistrations(context);
        followingRegistrations.add(reg);
        saveFollowingRegistrations(context, followingRegistrations);

        SharedPreferences prefs = getSettings(context);
        // The encoded form, not just the id, is kept so that getParticipantExternalId can decode
        // it back.
        prefs.edit().putString(EXTERNAL_ID, reg.toString()).apply();
    }

    public static String getParticipantExternalId(Context context) {
        String externalId = null;

        try {
            SharedPreferences prefs = getSettings(context);
            String savedRegistration = prefs.getString(EXTERNAL_ID, null);

            // Null or empty means nothing has been saved; an unparsable value is logged and also
            // yields null.
            if (StringUtil.isNotNullOrEmpty(savedRegistration)) {
                StringableRegistration registration = new StringableRegistration(savedRegistration);
                externalId = registration.externalId;
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        return externalId;
    }

    public static void setTargetSet(Context context, boolean targetSet) {
        SharedPreferences prefs = getSettings(context);
        prefs.edit().putBoolean(HAS_RACE_TARGET, targetSet).apply();
    }

    public static boolean getTargetSet(Context context) {
        SharedPreferences prefs = getSettings(context);

        return prefs.getBoolean(HAS_RACE_TARGET, false);
    }

    /**
     * Returns true only if the object was written and the stream closed; any failure gives false.
     */
    public static boolean saveSerialized(Context context, Object object, String fileName) {
        boolean saved = false;
        try {
            FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutput out = new ObjectOutputStream(fileOutputStream);
            out.writeObject(object);
            fileOutputStream.close();
            saved = true;
        } catch (Exception ex) {
            ex.getMessage();
        }
        return saved;
    }

    /**
     * Returns null for any failure, including a file that was never written.
     */
    public static Object loadSerialized(Context context, String fileName){
        Object savedObject = null;
        try {
            FileInputStream fileInputStream = context.openFileInput(fileName);
            ObjectInputStream in = new ObjectInputStream(fileInputStream);
            savedObject= in.readObject();
            fileInputStream.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            savedObject = null;
        }
        return savedObject;
    }

    public static class StringableRegistration {
        public final static String SEP = ">_>";
        /**
         * Both groups are greedy, so group 1 runs to the last separator: 12>_>abc gives event 12
         * and id abc, while 12>_>a>_>b puts 12>_>a in group 1 and parseInt throws.
         */
        public final static Pattern PATTERN = Pattern.compile(String.format("(.+)%s(.+)", SEP));
        public final String externalId;
        public final int eventId;

        /**
         * Throws when the separator is absent or the event part is not an integer; the callers
         * catch this and either skip the entry or return null.
         */
        public StringableRegistration(String regString) throws Exception {
            Matcher matcher = PATTERN.matcher(regString);

            if (!matcher.find()) {
                throw new Exception("this is bad");
            }

            this.eventId = Integer.parseInt(matcher.group(1));
            this.externalId = matcher.group(2);
        }

        public StringableRegistration(Registration reg) {
            this.externalId = reg.ExternalId;
            this.eventId = reg.EventId;
        }

        @Override
        public String toString() {
            // Inverse of the string constructor for ids without the separator; for example, event
            // 7 and id A give 7>_>A.
            return String.format("%s%s%s", eventId, SEP, externalId);
        }

        /**
         * Takes a StringableRegistration, so it overloads rather than overrides Object.equals and
         * is not used by collections; the sets here compare the toString forms instead.
         */
        public boolean equals(StringableRegistration o) {
            return eventId == o.eventId && externalId.equals(o.externalId);
        }
    }
}
