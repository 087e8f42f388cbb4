/*
 * Posts the app's persistent notification under id 2, a custom RemoteViews layout with an icon,
 * title and text. Tapping it opens SplashActivity as a launcher start. On API 11 and up it shows
 * close controls whose broadcast reaches closeButtonListener, and that listener cancels id 2.
 */
package com.fenremex.security.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.mydata.msecurity.R;
import com.fenremex.security.SplashActivity;

public class NotificationUi {

	private Context context;

	public NotificationUi(Context ctx) {
		context = ctx;
	}

	/**
	 * Receives the close buttons' broadcast and cancels notification 2, the one
	 * showPersistentNotification posts.
	 */
	public static class closeButtonListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(2);
		}
	}

	public void showPersistentNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_notification_icon_small);

		RemoteViews notificationView = new RemoteViews(
				context.getPackageName(), R.layout.persistent_notification);
		notificationView.setImageViewResource(R.id.notification_image,
				R.drawable.ic_notification_icon_large);

		// Both sides of each comparison are fixed literals, so the branch whose code equals the
		// compared literal is the one taken. The other branches and the final resource-based title
		// are not reached.
		if ("MYDATA".equalsIgnoreCase("ZSO")) {
			notificationView.setTextViewText(R.id.notification_title, context
					.getResources().getString(R.string.zsover));
		} else if ("MYDATA".equalsIgnoreCase("WATCHDOG")) {
			notificationView.setTextViewText(R.id.notification_title,
					"Alpha Phone Shield ");
		} else if ("MYDATA".equalsIgnoreCase("TRUSTBOX")) {
			notificationView.setTextViewText(R.id.notification_title,
					"Beta Pocket Defender ");
		} else if ("MYDATA".equalsIgnoreCase("MYDATA")) {
			notificationView.setTextViewText(R.id.notification_title,
					"Gamma Phone Shield ");
		} else if ("MYDATA".equalsIgnoreCase("MALWAREFOX")) {
			notificationView.setTextViewText(R.id.notification_title,
					"Delta Threat Cleaner ");
		} else {
			notificationView.setTextViewText(R.id.notification_title, context
					.getResources().getString(R.string.zmsver));
		}
		notificationView.setTextViewText(R.id.notification_text,
				context.getString(R.string.persistent_notification_text));

		Intent intent = new Intent(context, SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates it on each
		// post.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContent(notificationView);
		builder.setContentIntent(pendingIntent);

		// Minimum priority on API 16 and up keeps the notification low in the shade.
		if (Build.VERSION.SDK_INT >= 16) {
			builder.setPriority(Notification.PRIORITY_MIN);
		}

		if (Build.VERSION.SDK_INT >= 11) {
			notificationView.setViewVisibility(R.id.button_close, View.VISIBLE);
			notificationView.setViewVisibility(R.id.image_close, View.VISIBLE);

			Intent closeIntent = new Intent(context, closeButtonListener.class);
			// The explicit class intent delivers the tap straight to closeButtonListener; both
			// close views share it.
			PendingIntent closePendingIntent = PendingIntent.getBroadcast(
					context, 0, closeIntent, 0);

			notificationView.setOnClickPendingIntent(R.id.button_close,
					closePendingIntent);
			notificationView.setOnClickPendingIntent(R.id.image_close,
					closePendingIntent);
		}

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification myNotification = builder.build();
		// FLAG_NO_CLEAR keeps a clear-all from removing the notification.
		myNotification.flags |= Notification.FLAG_NO_CLEAR;
		// Sets the custom layout directly on the built notification as well as through setContent.
		myNotification.contentView = notificationView;
		mNotificationManager.notify(2, myNotification);
	}
}
