package nl.sybelix.common.api.models.Event.leaderboards;

import android.graphics.Color;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Registration data plus a display colour chosen from the bib tag or chip code, so one participant
 * keeps the same colour.
 */
public class Registration {

    /**
     * Keys 0-9 must stay contiguous, because getStyleNumber reduces hashes modulo the map size.
     */
    private static final LinkedHashMap<Integer, Integer> colorHashMap  = new LinkedHashMap<>();
    static {
        colorHashMap.put(0, Color.rgb(121, 84, 70));        //brown
        colorHashMap.put(1, Color.rgb(15, 147, 245));       //bright blue
        colorHashMap.put(2, Color.rgb(0, 150, 135));        //turquoise
        colorHashMap.put(3, Color.rgb(61, 77, 183));        //darkish blue
        colorHashMap.put(4, Color.rgb(70, 175, 74));        //dark green
        colorHashMap.put(5, Color.rgb(156, 26, 177));       //purple
        colorHashMap.put(6, Color.rgb(255, 152, 0));        //orange
        colorHashMap.put(7, Color.rgb(235, 20, 96));        //red
        colorHashMap.put(8, Color.rgb(0, 187, 213));        //bright blue / turquoise
        colorHashMap.put(9, Color.rgb(246, 64, 43));        //red
    }

    public int EventId;
    public String Bibtag;
    public Integer Age;
    public Integer UserId;
    public String Description;
    public String UserGuid;
    public String Country;
    public String CategoryInRace;
    public Boolean IsMale;
    public String Chipcode;
    public String DisplayName;
    public String Initials;
    public String GivenName;
    public String FamilyName;
    public int RaceId;
    public Double UnofficialFinishTimeInS;
    public Double ExpectedFinishTimeInS;
    public String City;
    public String ExternalId;
    public String CountryCode;
    public String MiddleName;
    public Double OfficialFinishTimeInS;
    public String EmailAddress;
    public Integer ParcoursRegistrationId;
    public Date StartTime;
    private int _styleNumber;

    /**
     * Cached only when non-zero; a result of 0 is recomputed on each call, which gives the same
     * value again for the hash cases.
     */
    public int getStyleNumber(){
        if(this._styleNumber == 0){
            //generate the style number from the hash code of the bibtag, reduced to the size of the color map
            if(this.Bibtag != null){
                // hashCode can be negative, so the result runs from -9 to 9. For example, "a"
                // hashes to 97, 97 % 10 = 7, which gives red. A negative result is not a key and
                // falls back in getStyleColor.
                this._styleNumber = this.Bibtag.hashCode() % colorHashMap.size();
            } else if(this.Chipcode != null){
                //the bibtag can be null. Change background based on chipcode
                this._styleNumber = this.Chipcode.hashCode() % colorHashMap.size();
            } else {
                // in case both bibtag and chipcode is unavailable, make up some random number 100-109
                this._styleNumber = 100 + (int)(Math.random()* 8901) % colorHashMap.size();
            }
        }

        return this._styleNumber;
    }

    /**
     * Any style number outside 0-9 (negative hashes and the 100-109 random range) gets the key 3
     * colour.
     */
    public int getStyleColor() {
        return colorHashMap.containsKey(getStyleNumber()) ? colorHashMap.get(getStyleNumber()) : colorHashMap.get(3);
    }

    @Override
    public String toString() {
        // Missing names print as the text "null".
        String name = String.format("%s %s", GivenName, FamilyName);
        return String.format("Registration chicode: %s bibtag: %s external id: %s name: %s", Chipcode, Bibtag, ExternalId, name);
    }
}
