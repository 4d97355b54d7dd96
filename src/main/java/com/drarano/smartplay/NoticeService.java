package com.drarano.smartplay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Background service to constantly display a notification.
public class NoticeService extends Service {
	/**
	 * State is static so add and remove work without an instance. add must not run before onStart
	 * has set manager.
	 */
	public static Notification notification = new Notification();
	public static NotificationManager manager;
	public static int notice_flag = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Clears a notification left from an earlier start before onStart posts a new one.
		NoticeService.remove();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		notification.icon = R.drawable.smart_play;

		Intent i = new Intent();
		i.setClassName("com.drarano.smartplay","com.drarano.smartplay.MainActivity");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification.setLatestEventInfo(this, "SmartPlay",
				"D-LINK SmartPlay", contentIntent);

		// Posted on start with no ticker and no sound.
		NoticeService.add(false);
	}

	public static void add(final boolean prompt_notify) {
		// Records that notification 0 is posted, so remove cancels only when it is.
		notice_flag = 1; // Flag for status bar notification

		if (prompt_notify) {
			// Show a ticker text with the default sound
			notification.tickerText = "Note: D-Link Smartplay is here";
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.audioStreamType = Notification.STREAM_DEFAULT;
		} else {
			notification.tickerText = null; // Clears the ticker text
			notification.defaults = 0; // No sound
		}

		// The first parameter is the ID of the notification within the app.
		manager.notify(0, notification); 
	}

	public static void remove() {
		if (notice_flag != 0){
			notice_flag = 0;
			manager.cancel(0);
		}
	}
}
