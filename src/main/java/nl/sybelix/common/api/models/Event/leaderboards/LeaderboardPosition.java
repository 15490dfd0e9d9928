/*
 * Data model for one row on a timeline, which can also stand for a section header; getItemType
 * turns the isSection flag into the SECTION (0) or ITEM (1) row type.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import java.math.BigDecimal;
import java.util.Date;

public class LeaderboardPosition {

    public static final int SECTION = 0;
    public static final int ITEM = 1;

    public String ChipCode;
    public int Rank;
    public BigDecimal TimeInS;
    public BigDecimal DiffInS;
    public Registration Registration;
    public boolean NotYetPassed;
    public boolean isSection;
    public Date PassingTime;

    public int getItemType() {
        return isSection ? SECTION : ITEM;
    }

}
