/*
 * Handles incoming push messages from the Azure notification hub client. Each message becomes a
 * NotificationEvent built from the msg extra (or message when that is empty), navigateUrl and
 * imageUrl, and an identical event already seen in the last ten minutes is dropped. A new event is
 * shown as an in-app dialog when an activity is active, otherwise as a system notification whose
 * intent comes from MainActivity. receivedEvents is shared between calls and is only touched
 * inside a synchronized block.
 */
package nl.norbero.fundrunner;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.NotificationDialogActivity;
import nl.sybelix.common.util.StringUtil;

public class EventNotificationHandler extends NotificationsHandler {

  /**
   * Recently handled events with their arrival time; entries older than ten minutes are pruned on
   * each received message.
   */
  private List<ReceivedEvent> receivedEvents = new ArrayList<>();

  @Override
  public void onReceive(Context context, Bundle bundle) {
    Log.d("EventNotificationHandl", "onReceive()");
    // With notifications switched off, the message is neither recorded nor shown.
    if (NotificationManager.getNotificationsEnabled(context)) {
      String nhMessage = bundle.getString("msg");
      String linkUrl = bundle.getString("navigateUrl");
      String imgUrl = bundle.getString("imageUrl");

      if(StringUtil.isNullOrEmpty(nhMessage)) {
        nhMessage = bundle.getString("message");
      }

      NotificationEvent event = new NotificationEvent(nhMessage, linkUrl, imgUrl);

      synchronized (receivedEvents) {
        // Expired entries are gathered first and removed after the loop, since removing from the
        // list while iterating it would throw ConcurrentModificationException.
        List<ReceivedEvent> oldEvents = new ArrayList<>();
        boolean alreadyReceived = false;
        for (ReceivedEvent receivedEvent : receivedEvents) {
          if (receivedEvent.isOld()) {
            oldEvents.add(receivedEvent);
          } else if (receivedEvent.sameAs(event)) {
            alreadyReceived = true;
          }
        }
        while (oldEvents.size() > 0) {
          receivedEvents.remove(oldEvents.remove(0));
        }
        // A duplicate keeps the first copy's arrival time, so repeats keep being dropped until ten
        // minutes after that first copy.
        if (alreadyReceived) {
          return;
        }
        receivedEvents.add(new ReceivedEvent(event));
      }

      // Shown outside the lock; an event with an empty message is still recorded above but
      // displays nothing.
      handleNotification(context, event);
    }
  }

  private void handleNotification(Context context, NotificationEvent event) {
    if (!StringUtil.isNullOrEmpty(event.message)) {
      if (BaseActivity.hasActiveActivity()) {
        NotificationDialogActivity.start(event);
      } else {
        makeNotification(context, event);
      }
    }
  }

  private void makeNotification(Context context, NotificationEvent event) {
    Intent intent = MainActivity.makeIntentForNotification(context, event);
    // A random id makes notifications stack rather than replace each other; only an id collision
    // replaces one. The id is also the request code, so each notification keeps its own
    // PendingIntent and FLAG_CANCEL_CURRENT does not cancel an older one's.
    int id = new Random().nextInt();
    PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    Notification notification = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.lightbulb)
        .setContentText(event.message)
        .setOngoing(false)
        .setAutoCancel(true)
        .setContentTitle("FundRunner")
        .setContentIntent(pendingIntent)
        .build();

    android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(id, notification);
  }

  private static class ReceivedEvent extends NotificationEvent {

    public final long time = System.currentTimeMillis();

    public ReceivedEvent(NotificationEvent event) {
      super(event.message, event.linkUrl, event.imgUrl);
    }

    /**
     * Null-safe equality on all three fields, so two events with the same text but different links
     * count as different.
     */
    public boolean sameAs(NotificationEvent other) {
      return (message == null ? other.message == null : message.equals(other.message))
          && (linkUrl == null ? other.linkUrl == null : linkUrl.equals(other.linkUrl))
          && (imgUrl == null ? other.imgUrl == null : imgUrl.equals(other.imgUrl));
    }

    public boolean isOld() {
      // 1000 * 60 * 10 = 600000 ms, ten minutes; an entry becomes old only once strictly more than
      // that has passed.
      return System.currentTimeMillis() - time > 1000 * 60 * 10;
    }
  }

  public static class NotificationEvent {

    public String message;
    public String linkUrl;
    public String imgUrl;

    public NotificationEvent(String message, String linkUrl, String imgUrl) {
      this.message = message;
      this.linkUrl = linkUrl;
      this.imgUrl = imgUrl;
    }
  }
}
