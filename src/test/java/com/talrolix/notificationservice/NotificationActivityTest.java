package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lornetor.crawl.io.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs as the game calls them: NotificationActivity.instance() with the game's activity, and
 * Robolectric as the Android host that starts the service and delivers the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	static final String LIST = "2;"
			+ "1;0;Tick one;Title one;Text one;true;app_icon;app_icon;true;true;-16711936;500;1000;-16776961;"
			+ "2;1;Tick two;Title two;Text two;false;no_such_icon;;false;false;0;0;0;0;";

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Runs the service intent that createService started, as Android would. */
	NotificationService startService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
	}

	/** Waits until count notifications are shown, or five seconds have passed. */
	void awaitShown(int count) throws InterruptedException {
		for (int i = 0; i < 50 && shadowOf(nm).size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, shadowOf(nm).size());
	}

	@Test
	public void createServicePostsEachEntryAndStoresTheList() throws Exception {
		String className = activity.getClass().getName();
		NotificationActivity.instance().createService(activity, LIST, className);
		shadowOf(Looper.getMainLooper()).idle();
		startService();
		awaitShown(2);

		Notification first = shadowOf(nm).getNotification(1);
		assertEquals("Title one", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text one", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, first.getSmallIcon().getResId());
		assertNotNull(first.getLargeIcon());
		assertEquals(0xFF0000FF, first.color);
		assertEquals(Notification.DEFAULT_VIBRATE, first.defaults);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), first.sound);
		assertEquals(Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL, first.flags);
		assertEquals(-16711936, first.ledARGB);
		assertEquals(500, first.ledOffMS);
		assertEquals(1000, first.ledOnMS);
		assertEquals(className, shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification second = shadowOf(nm).getNotification(2);
		assertEquals("Title two", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.app_icon, second.getSmallIcon().getResId());
		assertNull(second.getLargeIcon());
		assertEquals(0, second.defaults);
		assertNull(second.sound);
		assertEquals(Notification.FLAG_AUTO_CANCEL, second.flags);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(LIST, pref.getString("data", null));
		assertEquals(className, pref.getString("className", null));
	}
}
