/*
 * A serializable model with a URL, a title and a list of news items carrying date, display
 * strings, author details, image links and counts.
 */
package nl.sybelix.common.api.models.Event;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class EventNewsModel implements Serializable {

    public String Url;
    public String Title;

    public List<EventNewsItem> Items;

    /**
     * Non-static inner class, so each item holds a reference to its enclosing model, which is
     * serialized along with it.
     */
    public class EventNewsItem implements Serializable {
        public Date Date;
        public String DateForDisplay;
        public String TimeForDisplay;
        public String Title;
        public String Summary;
        public String Author;
        public String AuthorNickname;
        public String AuthorProfileImageUrl;
        public String ImageUrl;

        public int LikeCount;
        public int CommentCount;

        public String Url;
    }
}
