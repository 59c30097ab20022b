/*
 * Drives NotificationActivity's singleton the way the game does, lets Robolectric start
 * NotificationService and deliver shutdown and boot broadcasts, then checks the notifications
 * posted and the default SharedPreferences keys "data", "className", "TimePoint" and "RebootTime".
 * createService queues a start intent, and startService must follow it to run that intent through
 * the service. A list is a count followed by fourteen semicolon-terminated fields per entry, and
 * delays are in seconds. Posting happens after the service starts rather than during the call, so
 * tests poll with awaitShown or sleep before checking the shadow NotificationManager.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lornetor.crawl.io.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the plug-in offers, called as the game calls it: NotificationActivity.instance() with the
 * game's activity, and Robolectric as the Android host that starts the service and delivers the
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	/**
	 * Two entries. The first test's assertions map the fields: -16711936 becomes ledARGB, 500
	 * ledOffMS, 1000 ledOnMS and -16776961 the color (0xFF0000FF). The second entry names an icon
	 * that does not exist, which should fall back to app_icon.
	 */
	static final String LIST = "2;"
			+ "1;0;Tick one;Title one;Text one;true;app_icon;app_icon;true;true;-16711936;500;1000;-16776961;"
			+ "2;1;Tick two;Title two;Text two;false;no_such_icon;;false;false;0;0;0;0;";

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Builds one plain fourteen-field entry ending in a semicolon, so entries can be concatenated.
	 * For example, entry(2, 600) gives "2;600;Tick;Title 2;Text
	 * 2;false;app_icon;;false;false;0;0;0;0;".
	 */
	static String entry(int id, int delay) {
		return id + ";" + delay + ";Tick;Title " + id + ";Text " + id + ";false;app_icon;;false;false;0;0;0;0;";
	}

	/** Calls createService as the game does and lets the receivers take their broadcasts. */
	void createService(String list) {
		NotificationActivity.instance().createService(activity, list, activity.getClass().getName());
		// Receivers run on the main looper, so idling it delivers any broadcasts the call sent
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service intent that createService started, as Android would. */
	ServiceController<NotificationService> startService() {
		// Takes the queued intent off Robolectric's list of started services, so a later call sees
		// only starts made after this one.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// create() and then startCommand(0, 1) run onCreate and onStartCommand with the intent's
		// extras, as Android would.
		return Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
	}

	/** Stops the service through destroyService, then destroys it as Android would. */
	void destroyService(ServiceController<NotificationService> service) {
		NotificationActivity.instance().destroyService(activity);
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
		// Robolectric records the stop but does not run onDestroy, so the controller does it here.
		service.destroy();
	}

	/** Sends a broadcast that the manifest's receivers take, as Android would. */
	void broadcast(String action) {
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String storedList() {
		// Returns null when the key was never written, which lets tests tell an absent list from
		// the empty list "0;".
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("data", null);
	}

	/** Waits until count notifications are shown, or five seconds have passed. */
	void awaitShown(int count) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, and stops early once enough
		// notifications are shown.
		for (int i = 0; i < 50 && shadowOf(nm).size() < count; i++) {
			Thread.sleep(100);
		}
		// Compares for equality, so more notifications than expected also fail.
		assertEquals(count, shadowOf(nm).size());
	}

	@Test
	public void createServicePostsEachEntryAndStoresTheList() throws Exception {
		String className = activity.getClass().getName();
		createService(LIST);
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
		// The entry named no_such_icon, so this checks the fallback to app_icon.
		assertEquals(R.drawable.app_icon, second.getSmallIcon().getResId());
		assertNull(second.getLargeIcon());
		assertEquals(0, second.defaults);
		assertNull(second.sound);
		assertEquals(Notification.FLAG_AUTO_CANCEL, second.flags);

		assertEquals(LIST, storedList());
		assertEquals(className, PreferenceManager.getDefaultSharedPreferences(activity).getString("className", null));
	}

	@Test
	public void createServiceWithAnUnknownClassPostsWithNoTapTarget() throws Exception {
		NotificationActivity.instance().createService(activity, "1;" + entry(1, 0), "no.such.Activity");
		shadowOf(Looper.getMainLooper()).idle();
		startService();
		awaitShown(1);
		// An unresolvable class name still gives a content intent, but one with no component.
		assertNull(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void destroyServiceCancelsWhatIsShownAndDropsWhatIsPending() throws Exception {
		createService("2;" + entry(1, 0) + entry(2, 1));
		ServiceController<NotificationService> service = startService();
		awaitShown(1);
		destroyService(service);
		assertEquals(0, shadowOf(nm).size());
		// Entry 2 was due after one second. Waiting 1.5 s shows that its pending post was dropped
		// and not merely delayed.
		Thread.sleep(1500);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void destroyServiceStartedWithNoEntries() {
		// "0;" is a list with a count of zero and no entries.
		createService("0;");
		destroyService(startService());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void removeAllPreviousNotificationsCancelsEveryShownOne() throws Exception {
		createService("2;" + entry(1, 0) + entry(2, 0));
		startService();
		awaitShown(2);
		NotificationActivity.instance().removeAllPreviousNotifications(activity);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void removeNotificationCancelsItAndDropsItsEntry() throws Exception {
		createService("2;" + entry(1, 0) + entry(2, 0));
		startService();
		awaitShown(2);
		NotificationActivity.instance().removeNotification(activity, 1);
		assertNull(shadowOf(nm).getNotification(1));
		assertNotNull(shadowOf(nm).getNotification(2));
		// Removing id 1 both drops its fields and lowers the count from 2 to 1.
		assertEquals("1;" + entry(2, 0), storedList());
	}

	@Test
	public void removeNotificationOfAnIdNotInTheListKeepsTheCount() {
		// With nothing stored, removeNotification still writes the empty list "0;".
		NotificationActivity.instance().removeNotification(activity, 1);
		assertEquals("0;", storedList());
		// createService alone stores the list, so no service needs to run for removal to edit it.
		createService("3;" + entry(1, 0) + entry(2, 1) + entry(3, 600));
		NotificationActivity.instance().removeNotification(activity, 1);
		// An id that is not in the list leaves the count and the entries as they were.
		NotificationActivity.instance().removeNotification(activity, 42);
		assertEquals("2;" + entry(2, 1) + entry(3, 600), storedList());
	}

	@Test
	public void shutdownStoresWhatIsPendingWithItsRemainingSeconds() {
		// TimePoint is 200 s ago. Entry 1 (100 s) has passed and is dropped, and entry 2 keeps 600
		// - 200 = 400 s.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("data", "2;" + entry(1, 100) + entry(2, 600))
				.putLong("TimePoint", System.currentTimeMillis() - 200000).commit();
		broadcast(Intent.ACTION_SHUTDOWN);
		assertEquals("1;" + entry(2, 400), storedList());
		assertNotEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getLong("RebootTime", 0));
	}

	@Test
	public void rebootRestartsTheServiceWithShortenedDelays() {
		long now = System.currentTimeMillis();
		// RebootTime is 100 s ago. Entry 1's 30 - 100 is clamped to 0 and entry 2's becomes 600 -
		// 100 = 500. The restart intent carries both, but the stored list keeps only the entry
		// still pending.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("data", "2;" + entry(1, 30) + entry(2, 600))
				.putString("className", activity.getClass().getName())
				.putLong("RebootTime", now - 100000).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("2;" + entry(1, 0) + entry(2, 500), started.getStringExtra("data"));
		assertEquals(activity.getClass().getName(), started.getStringExtra("className"));
		assertEquals("1;" + entry(2, 500), storedList());
		// TimePoint is reset at boot, so it is no earlier than the time read before the broadcast.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("TimePoint", 0) >= now);
	}

	@Test
	public void rebootWithNothingStoredStartsAndStoresNothing() {
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// With no stored list, boot writes no key at all.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getAll().isEmpty());
	}

	@Test
	public void rebootAfterEverythingWasShownKeepsTheEmptyList() {
		// The one entry has no delay, so after it is posted nothing is pending across two shutdown
		// and boot cycles.
		createService("1;" + entry(1, 0));
		NotificationService service = startService().get();
		broadcast(Intent.ACTION_SHUTDOWN);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals("0;", storedList());
		broadcast(Intent.ACTION_SHUTDOWN);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals("0;", storedList());
		// Clears the starts made by earlier steps, so only a start caused by onTaskRemoved would
		// show.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		service.onTaskRemoved(null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void taskRemovedRestartsOnlyWhatIsPending() throws Exception {
		createService("2;" + entry(1, 0) + entry(2, 600));
		NotificationService service = startService().get();
		awaitShown(1);
		// On task removal, the service restarts itself with just the entries not yet shown, along
		// with the stored class name.
		service.onTaskRemoved(null);
		Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("1;" + entry(2, 600), restarted.getStringExtra("data"));
		assertEquals(activity.getClass().getName(), restarted.getStringExtra("className"));

		// Once entry 2 is removed, nothing is pending, so task removal starts nothing.
		NotificationActivity.instance().removeNotification(activity, 2);
		service.onTaskRemoved(null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void stickyRestartResendsTheStoredList() {
		createService(LIST);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// A null intent is what onStartCommand gets when Android restarts a sticky service. The
		// service then resends the stored list and class name as a new start.
		Robolectric.buildService(NotificationService.class).create().get().onStartCommand(null, 0, 1);
		Intent resent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LIST, resent.getStringExtra("data"));
		assertEquals(activity.getClass().getName(), resent.getStringExtra("className"));
	}

	@Test
	public void stickyRestartWithNothingStoredResendsNothing() {
		// Nothing is stored here, so neither the null-intent start nor task removal may start
		// anything, and destroyService still stops cleanly.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		service.get().onStartCommand(null, 0, 1);
		service.get().onTaskRemoved(null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		destroyService(service);
	}
}
