/*
 * Keeps per-event participant claims (bib tag, birth date, external id, race id) in a list cached
 * in a static field and stored as one serialized file in the app's private storage. Every reader
 * and saveBibClaim first calls loadBibClaims, which fills the cache from the file only once. Each
 * save appends to the list and rewrites the whole file. clearTrackMe wipes both these claims and
 * the related live tracking preferences.
 */
package nl.jalnedex.core.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BibClaimManager {
    private static final String BIB_CLAIMS_FILENAME = "BibClaims";
    private static final String BIRTH_DATE_FORMAT = "yyyyMMdd";
    /**
     * Null until first loaded; after that it holds the in-memory copy and is never reloaded from
     * disk.
     */
    private static List<BibClaim> bibClaims;

    public static String getBibTag(Context ctx, int eventId) {
        BibClaim claim = getBibClaim(ctx, eventId);
        return claim != null ? claim.bibTag : null;
    }

    public static DateTime getBirthDate(Context ctx, int eventId) {
        BibClaim claim = getBibClaim(ctx, eventId);

        // The birth date is stored as text such as 19900305 and parsed back with the same pattern
        // it was written with.
        return claim == null ? null : DateTime.parse(claim.birthDate, DateTimeFormat.forPattern(BIRTH_DATE_FORMAT));
    }

    public static BibClaim getBibClaim(Context ctx, int eventId) {
        loadBibClaims(ctx);

        // The first claim whose eventId matches wins; null means there is no claim for that event.
        for (BibClaim claim: bibClaims) {
            if (eventId == claim.eventId) {
                return claim;
            }
        }

        return null;
    }

    private static void loadBibClaims(Context ctx) {
        if (bibClaims == null) {
            // A missing or unreadable file makes loadSerialized return null, which becomes an
            // empty list.
            bibClaims = (List<BibClaim>) loadSerialized(ctx, BIB_CLAIMS_FILENAME);

            if (bibClaims == null) {
                bibClaims = new ArrayList<>();
            }
        }
    }

    public static int getParticipantRaceId(Context ctx, int eventId) {
        BibClaim claim = getBibClaim(ctx, eventId);

        // 0 is returned when there is no claim for the event.
        return claim != null ? claim.raceId : 0;
    }

    public static void saveBibClaim(Context ctx, BibClaim claim) {
        loadBibClaims(ctx);
        // Appends without removing an older claim for the same event, so lookups still find the
        // earlier one.
        bibClaims.add(claim);
        saveSerialized(ctx, bibClaims, BIB_CLAIMS_FILENAME);
    }

    public static void clearTrackMe(Context ctx) {
        LiveTrackingSettings.clearTrackMe(ctx);
        ctx.deleteFile(BIB_CLAIMS_FILENAME);
        // An empty list rather than null keeps later calls from reading the deleted file again.
        bibClaims = new ArrayList<>();
    }

    public static String getParticipantExternalId(Context ctx, int eventId) {
        loadBibClaims(ctx);
        // an eventId of -1 matches the first claim of any event
        for (BibClaim claim: bibClaims) {
            if (claim.eventId == eventId || eventId == -1) {
                return claim.externalId;
            }
        }

        return "";
    }

    /**
     * Returns true only when writing and closing succeed; any exception yields false.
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
     * Returns the deserialized object, or null for any failure, including a missing file.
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

    public static class BibClaim implements Serializable {
        public final String bibTag;
        public final int eventId;
        public final String birthDate;
        public final String externalId;
        public final int raceId;

        public BibClaim(int eventId, DateTime bday, String externalId, int raceId, String bibTag) {
            this.bibTag = bibTag;
            this.eventId = eventId;
            // bday must be non-null; it is kept as a yyyyMMdd string, so 5 March 1990 becomes
            // 19900305.
            this.birthDate = bday.toString(BIRTH_DATE_FORMAT);
            this.externalId = externalId;
            this.raceId = raceId;
        }
    }
}
