package nl.jalnedex.mmt.util;

import android.app.Activity;
import android.content.Intent;

import nl.jalnedex.mmt.R;
import nl.sybelix.common.StringFormatter;

/**
 * Shares the event app through the system share sheet.
 */
public class SimpleShareWrapper {

    /**
     * Opens the share sheet with the title as subject and a text that links to the app's store
     * page for the event.
     */
    public static void share(Activity activity, int eventId, String title) {
        String url = StringFormatter.fromResource(activity, R.string.share_event_url)
                .with("package", activity.getPackageName())
                .with("eventId", Integer.toString(eventId))
                .toString();
        String text = StringFormatter.fromResource(activity, R.string.share_event_text)
                .with("title", title == null ? "" : title)
                .with("url", url)
                .toString();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
    }
}
