package com.talrolix.notificationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part, and no more: schedules the list given in -Dnotifications (or a short
 * default) as the game's scripts do, lets Robolectric do Android's part, waits for the delays and
 * prints what was posted and what is stored. Run it with: mvn -B test -Dtest=ScheduleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleExample {

	@Test
	public void scheduleAndPrint() throws Exception {
		// Setting -Dnotifications replaces the default list. It must use the same
		// count-then-14-fields format.
		String list = System.getProperty("notifications", "2;"
				+ "1;1;Tick;Welcome back;Your crawl is waiting;true;app_icon;app_icon;true;true;-16711936;500;1000;-16776961;"
				+ "2;3;Tick;Daily reward;Come and collect it;false;;;false;false;0;0;0;0;");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationActivity.instance().createService(activity, list, activity.getClass().getName());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

		// This assumes a well-formed list: entry i's delay sits at index 2 + 14·i, after the
		// leading count.
		String[] fields = list.split(";");
		long longestDelay = 0;
		for (int i = 0; i < Integer.parseInt(fields[0]); i++) {
			longestDelay = Math.max(longestDelay, Long.parseLong(fields[2 + 14 * i]));
		}
		// The default list's longest delay is 3 s, so this sleeps 3500 ms. The extra 500 ms gives
		// the last post time to land.
		Thread.sleep(1000 * longestDelay + 500);

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : nm.getActiveNotifications()) {
			Notification n = shown.getNotification();
			System.out.println("notification " + shown.getId()
					+ ": title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " smallIcon=" + activity.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		}
		// Prints an empty string when nothing is stored.
		System.out.println("stored list: " + PreferenceManager.getDefaultSharedPreferences(activity).getString("data", ""));
	}
}
