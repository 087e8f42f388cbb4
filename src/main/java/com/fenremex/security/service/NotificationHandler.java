/*
 * Opens FirebaseNotificationActivity in a new task when an incoming Firebase message carries a
 * "firebase_url" data entry, passing the notification title, if there is one, and that URL. Other
 * messages are left to the base service.
 */
package com.fenremex.security.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenremex.security.FirebaseNotificationActivity;

public class NotificationHandler extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		if (remoteMessage.getData().containsKey("firebase_url")) {
			Intent intent = new Intent(this, FirebaseNotificationActivity.class);
			// The service is not an activity, so starting an activity from it needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A data-only message has no notification part, and so no title.
			RemoteMessage.Notification notification = remoteMessage.getNotification();
			intent.putExtra("title", notification != null ? notification.getTitle() : null);
			intent.putExtra("url", String.valueOf(remoteMessage.getData().get("firebase_url")));
			startActivity(intent);
		}
	}
}
