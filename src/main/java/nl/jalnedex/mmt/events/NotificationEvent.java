/*
 * Bundles a notification's event id, message, type, external id and link and image URLs into
 * public fields. The constructor sets all six. showDialog starts false and is never set here.
 */
package nl.jalnedex.mmt.events;

public class NotificationEvent {

    public int EventId;
    public String Message;
    public String Type;
    public String externalId;

    public String linkUrl;
    public String imgUrl;

    public boolean showDialog = false;

    /**
     * A Type value for live tracking updates.
     */
    public static String NOTIFICATION_TYPE_LIVEUPDATE = "livetrackingupdate";

    public NotificationEvent(int eventId, String message, String type, String externalId, String linkUrl, String imgUrl) {
        EventId = eventId;
        Message = message;
        Type = type;
        this.externalId = externalId;

        this.linkUrl = linkUrl;
        this.imgUrl = imgUrl;
    }
}
