/*
 * Holds a list of media items, each with public text, URL and date fields named as they stand.
 */
package nl.sybelix.common.api.models.Event;

import java.util.Date;
import java.util.List;

public class EventMediaModel {

    public List<EventMediaItem> Items;

    public class EventMediaItem {
        public String ExternalId;
        public String Description;
        public String Title;
        public String PreviewUrl;
        public Date CreatDateUtc;
        public String LinkUrl;
    }


}
