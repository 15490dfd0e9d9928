/*
 * Plain data holder: an array of media summaries whose public string fields carry ids, text, link
 * and preview URLs and a creation date.
 */
package nl.jalnedex.mmt.api.models.selfie;

import java.io.Serializable;

public class EventMediaModel {

    public EventMediaSummary[] Items;

    public class EventMediaSummary implements Serializable {

        public String ExternalId;
        public String Title;
        public String Description;
        public String LinkUrl;
        public String PreviewUrl;
        public String CreatDateUtc;
    }
}
