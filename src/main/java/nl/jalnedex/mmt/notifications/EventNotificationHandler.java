/*
 * Receives push messages through the Azure notifications handler, turns the bundle into a
 * NotificationEvent and drops repeats seen within the last ten minutes. onReceive parses the
 * bundle and runs the duplicate check while holding a lock on receivedEvents, then calls
 * handleNotification. If an activity is active, the event is posted on the EventBus with
 * showDialog set. Otherwise a system notification is built that opens MainActivity, with the
 * event's fields copied into extras under the RECEIVED_NOTIFICATION_* keys. Nothing is shown when
 * the message is empty or the general notifications setting is off.
 */
package nl.jalnedex.mmt.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.events.NotificationEvent;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

public class EventNotificationHandler extends NotificationsHandler
{

	/**
	 * Keys of the intent extras set in handleNotification, one for each NotificationEvent field.
	 */
	public static final String RECEIVED_NOTIFICATION_TYPE = "received_notification_type";
	public static final String RECEIVED_NOTIFICATION_MESSAGE = "received_notification_message";
	public static final String RECEIVED_NOTIFICATION_EVENTID = "received_notification_eventid";
	public static final String RECEIVED_NOTIFICATION_EXTERNALID = "received_notification_externalid";
	public static final String RECEIVED_NOTIFICATION_LINK = "received_notification_url";
	public static final String RECEIVED_NOTIFICATION_IMG = "received_notification_img";


	/**
	 * Context from the latest onReceive call; handleNotification reads preferences, resources and
	 * services through it.
	 */
	private Context mContext;

	/**
	 * Accepted events with their arrival times, pruned on every onReceive; access is guarded by
	 * synchronizing on this list.
	 */
	private List<ReceivedEvent> receivedEvents = new ArrayList<EventNotificationHandler.ReceivedEvent>();

	@Override
	public void onReceive(Context context, Bundle bundle)
	{
		mContext = context;

		// The message is read from "msg" first, falling back to "message"
		String nhMessage = bundle.getString("msg");

		String notificationHubExternalId = bundle.getString("registrationExternalId");
		String notificationHubType = bundle.getString("type");
		String notificationHubEventId = bundle.getString("eventId");
		String imgUrl = bundle.getString("imgUrl");
		String linkUrl = bundle.getString("linkUrl");

		//If still no message
		if(StringUtil.isNullOrEmpty(nhMessage))
		{
			nhMessage = bundle.getString("message");
		}

		// A missing eventId becomes 0; a non-numeric one makes Integer.valueOf throw
		// NumberFormatException before any duplicate check.
		if(notificationHubEventId == null)
		{
			notificationHubEventId = "0";
		}

		NotificationEvent event = new NotificationEvent(Integer.valueOf(notificationHubEventId), nhMessage, notificationHubType, notificationHubExternalId, linkUrl, imgUrl);

		// Basic duplicate check: ignore a notification already received in the last 10 minutes.
		synchronized (receivedEvents)
		{
			// Old entries are collected during the loop and removed afterwards, because removing
			// from receivedEvents while iterating it would throw ConcurrentModificationException.
			List<ReceivedEvent> oldEvents = new ArrayList<EventNotificationHandler.ReceivedEvent>();
			boolean doubleReceived = false;

			for(ReceivedEvent receivedEvent : receivedEvents)
			{
				if (receivedEvent.isOld()) oldEvents.add(receivedEvent);
				else if (receivedEvent.sameAs(event)) doubleReceived = true;
			}

			while (oldEvents.size()>0) receivedEvents.remove(oldEvents.remove(0));
			// Pruning happens even for a duplicate. The duplicate is not added again, so its
			// ten-minute window still counts from the first arrival.
			if (doubleReceived ) return;

			receivedEvents.add(new ReceivedEvent(event));
		}

		handleNotification(context, event);
	}

	private void handleNotification(Context context, NotificationEvent event)
	{
		// An event with a null or empty message stops here, yet it was already recorded, so an
		// identical repeat within ten minutes is dropped too.
		if (!StringUtil.isNullOrEmpty(event.Message))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The setting defaults to true, so notifications show until it is switched off.
			boolean notify = prefs.getBoolean(mContext.getString(R.string.settings_general_notifications_key), true);

			if (notify)
			{
				//Depending of running status, send data to dialog or notifications
				if (BaseActivity.appHasActiveActivity())
				{
					event.showDialog = true;
					EventBus.getDefault().post(event);
				}
				else
				{

					// Set the correct event here
					MultiEventSettingsHelper.setCurrentMultiEventId(context, event.EventId);

					NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.putExtra(RECEIVED_NOTIFICATION_EVENTID, event.EventId);
					intent.putExtra(RECEIVED_NOTIFICATION_MESSAGE, event.Message);
					intent.putExtra(RECEIVED_NOTIFICATION_TYPE, event.Type);
					intent.putExtra(RECEIVED_NOTIFICATION_EXTERNALID, event.externalId);
					intent.putExtra(RECEIVED_NOTIFICATION_LINK, event.linkUrl);
					intent.putExtra(RECEIVED_NOTIFICATION_IMG, event.imgUrl);
					// A random id makes each notification appear separately instead of replacing
					// an earlier one. It is also the request code of its intent, so an earlier
					// notification keeps its own intent and extras.
					int id = new Random().nextInt(Integer.MAX_VALUE);
					PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent, 0);

					// The title starts as the current event's name. A sub-event whose Id equals
					// event.EventId replaces it, and the parent check runs last, so a parent match
					// wins. For example, with EventId 12 and a sub-event 12 named "Run", the title
					// becomes "Run".
					String title = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.Name;

					if(EventAppConfigManager.getInstance(mContext).getParentModel() != null)
					{
						for(EventConfigurationModel subEvent : EventAppConfigManager.getInstance(mContext).getParentModel().SubEvents)
						{
							if(subEvent.Configuration.Id == event.EventId)
							{
								title = subEvent.Configuration.Name;
							}
						}
					}

					if(EventAppConfigManager.getInstance(mContext).getParentModel() != null && EventAppConfigManager.getInstance(mContext).getParentModel().Configuration.Id == event.EventId)
					{
						title = EventAppConfigManager.getInstance(mContext).getParentModel().Configuration.Name;
					}

					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(mContext)
									.setSmallIcon(R.drawable.lightbulb)
									.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
									.setContentTitle(title)
									.setOngoing(false)
									.setAutoCancel(true)
									.setContentIntent(contentIntent)
									.setStyle(new NotificationCompat.BigTextStyle()
											.bigText(event.Message));

					// When there is an image URL, one RemoteViews serves as both the collapsed and
					// the expanded layout. Picasso gets the same id and Notification so it can
					// fill R.id.image_view in that notification once the image loads.
					if(event.imgUrl != null)
					{
						//Go the fancy route of custom notifications

						RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
						contentView.setTextViewText(R.id.text_view_title, title);
						contentView.setTextViewText(R.id.text_view_msg, event.Message);

						builder.setCustomBigContentView(contentView);
						builder.setCustomContentView(contentView);

						Notification notification = builder.build();

						Picasso.with(context).load(event.imgUrl).into(contentView, R.id.image_view, id, notification);
						// id allows you to update the notification later on.
						notificationManager.notify(id, notification);
					}
					else
					{
						// Without an image, the message is also set as the collapsed text;
						// BigTextStyle still shows it in full when expanded.
						builder.setContentText(event.Message);

						// id allows you to update the notification later on.
						notificationManager.notify(id, builder.build());
					}
				}
			}
		}
	}

	/**
	 * Copy of an accepted event, stamped with its arrival time in milliseconds when it is
	 * constructed.
	 */
	private static class ReceivedEvent extends NotificationEvent {
		public final long time = System.currentTimeMillis();

		public ReceivedEvent(NotificationEvent event){
			super(event.EventId, event.Message, event.Type, event.externalId, event.linkUrl, event.imgUrl);
		}

		/**
		 * Compares EventId, Message, Type and externalId with null-safe checks. linkUrl and imgUrl
		 * are ignored, so the same text with a different image still counts as a repeat.
		 */
		public boolean sameAs(NotificationEvent other){
			return (EventId==other.EventId &&
					(Message==null ? other.Message==null : Message.equals(other.Message)) &&
					(Type==null ? other.Type==null : Type.equals(other.Type)) &&
					(externalId==null ? other.externalId==null : externalId.equals(other.externalId)));
		}

		/**
		 * True once more than 600000 ms have passed; at exactly ten minutes the event is still
		 * recent.
		 */
		public boolean isOld(){
			return System.currentTimeMillis()-time > (10*60*1000); //10 minuten
		}
	}
}
