/*
 * Data model of one participant's result in a race: chip and gun times, positions, speed, splits
 * and the linked registration.
 */
package nl.sybelix.common.api.models.Event.results;

import java.util.List;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class ParticipantResult {
    public List<SplitResult> Splits;
    public int ChipTimeInS;
    public int GunTimeInS;
    public int RaceId;
    public int OverallPosition;
    /**
     * CategoryPosition and GenderPosition are boxed and may be null when absent, unlike the
     * primitive OverallPosition.
     */
    public Integer CategoryPosition;
    public Integer GenderPosition;
    public String ResultUrl;
    public String Chipcode;
    public Registration Registration;
    public float SpeedInKmH;
    /**
     * Boxed, so it stays null when the data carries no value.
     */
    public Integer Validity;

    public static final int DQ = 1;
    public static final int DNS = 2;
    public static final int DNF = 3;
}
