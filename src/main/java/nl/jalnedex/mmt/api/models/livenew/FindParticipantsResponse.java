/*
 * Holds a participant search result: a flag for whether registrations are available, plus the list
 * of them. The nested ParticipantModel describes one participant and compares by Id alone.
 */
package nl.jalnedex.mmt.api.models.livenew;

import java.util.Date;
import java.util.List;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class FindParticipantsResponse {

    public boolean RegistrationsAvailable;
    public List<Registration> Registrations;

    public class ParticipantModel {

        public int Id;
        public String ExternalId;
        public String Bibtag;
        public String ChipCode;
        public String FullName;
        public String GivenName;
        public String FamilyName;
        public String Description;

        public String Initials;

        public int EventId;
        public int RaceId;

        public String Country;
        public String CountryCode;

        public Date StartTimeUtc;

        public int OfficialFinishTimeInS;
        public int UnofficialFinishTimeInS;

        /**
         * Two models with the same Id are equal even if every other field differs; hashCode
         * returns Id, so hash-based sets keep one entry per Id.
         */
        @Override
        public boolean equals(Object e){
            if( e instanceof ParticipantModel )
                return ((ParticipantModel)e).Id == this.Id;
            return false;

        }

        @Override
        public int hashCode(){
            return Id;
        }
    }

}
