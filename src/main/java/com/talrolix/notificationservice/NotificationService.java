/*
 * Schedules and posts notifications from a list string delivered in a start intent. onStartCommand
 * resolves the activity opened on tap, parses the list into NotificationParams, and schedules one
 * task per entry on a single-thread scheduled executor after the entry's delay. Each task builds a
 * notification for the running API level, applies sound, lights and vibration, and posts it under
 * the entry's id. Each start records TimePoint in shared preferences. When the app's task is
 * removed, the stored list is reduced by the time elapsed since then and the service restarts
 * itself with what is still pending. A sticky restart with no intent resends the stored list, and
 * onDestroy cancels all notifications and stops the scheduler.
 */
package com.talrolix.notificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lornetor.crawl.io.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class NotificationService extends Service {

	NotificationManager nm;
	private int paramCount = 14;
	/**
	 * Replaced by a fresh executor on every start that carries data, after the old one is shut
	 * down.
	 */
	ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Holds only the future of the last entry scheduled.
	 */
	ScheduledFuture<?> scheduledTask;
	private String TAG_WARNING = "File not found";
	private String TAG_ERROR = "Class not found";

	/**
	 * After a sticky restart with a null intent, resends the stored list, if one is stored.
	 */
	private void AgainStartServiceAfterRebootIfIntentWasNull() {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);		
			
			if ((pref.getString("data", null)) != null) {
				Intent i = new Intent(this, NotificationService.class);
				i.putExtra("data", pref.getString("data", ""));
				i.putExtra("className", pref.getString("className", ""));
				this.startService(i);
			}
		
	}

	/**
	 * Used from API 16 up; ticker text is not set on this path, and sound, lights and vibration
	 * are added afterwards by setNotificationOptions.
	 */
	private Notification CreateNotificationForSdkVersionHigherThan15(Context context, NotificationParams param, PendingIntent pI, Resources res, long time){
		@SuppressWarnings("deprecation")
		Notification.Builder mNotification = new Notification.Builder(context);
		mNotification.setContentIntent(pI);
		mNotification.setContentTitle(param.contentTitle);
		mNotification.setContentText(param.contentText);
		mNotification.setWhen(time);
		mNotification.setSmallIcon(setImage(context, param, res));
		mNotification.setLargeIcon(setBitmap(context, param, res));
		
		if (ifBuildSdkVersionHigherThan20()) {
		// Notification.Builder.setColor is available only from API 21, hence the guard.
		mNotification.setColor(param.color);
		}
		
		return mNotification.build();
	}

	private Notification CreateNotificationForSdkVersionLowerThan16(Context context, NotificationParams param, PendingIntent pI, Resources res, long time){
		Notification notification = new Notification(setImage(context, param, res), param.tickerText, time);	
		// Pre-16 path through the deprecated constructor and setLatestEventInfo, the only path
		// that shows ticker text.
		notification.setLatestEventInfo(this, param.contentTitle, param.contentText, pI);
		return notification;
	}
	
	private boolean ifBitmapFileFound(Bitmap bitm) {
		return bitm != null;

	}

	private boolean ifBuildSdkVersionHigherThan20() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private boolean ifBuildSdkVersionLowerThan16() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}

	private boolean ifImageFileFound(int i) {
		return i != 0;

	}

	private boolean ifLargeIconSet(NotificationParams param) {

		// largeIcon is the raw field text, so an empty field means no large icon.
		return param.largeIcon.length() > 0;
	}

	private boolean ifSetLights(NotificationParams param) {
		return param.lights;
	}

	private boolean ifSetSound(NotificationParams param) {
		return param.sound;
	}

	private boolean ifSetVibration(NotificationParams param) {
		return param.vibration;
	}

	private boolean ifSmallIconSet(NotificationParams param) {

		return param.smallIcon.length() > 0;
	}


	private NotificationParams[] parse(String data) {

		String[] array = data.split(";");
		int notificationsCount = Integer.parseInt(array[0]);
		NotificationParams[] params = new NotificationParams[notificationsCount];

		for (int i = 0, j = 1; i < notificationsCount; i++, j = j + paramCount) {

			params[i] = new NotificationParams();

			params[i].notificationID = Integer.parseInt(array[j]);
			params[i].delayInSeconds = Integer.parseInt(array[j + 1]);
			params[i].tickerText = array[j + 2];
			params[i].contentTitle = array[j + 3];
			params[i].contentText = array[j + 4];
			params[i].vibration = Boolean.valueOf(array[j + 5]);
			params[i].smallIcon = array[j + 6];
			params[i].largeIcon = array[j + 7];
			params[i].sound = Boolean.valueOf(array[j + 8]);
			params[i].lights = Boolean.valueOf(array[j + 9]);
			params[i].ledARGB =  Integer.parseInt(array[j + 10]);
			params[i].ledOffMS = Integer.parseInt(array[j + 11]);
			params[i].ledOnMS = Integer.parseInt(array[j + 12]);
			params[i].color = Integer.parseInt(array[j + 13]);
		}
		return params;
	}

	/**
	 * Returns null both when no large icon is named and when the named drawable cannot be decoded;
	 * the builder then shows none.
	 */
	private Bitmap setBitmap(Context context, NotificationParams param,
			Resources res) {
		if (ifLargeIconSet(param)) {
			Bitmap bitm = BitmapFactory.decodeResource(res,
					res.getIdentifier((param.largeIcon), "drawable",
							context.getPackageName()));
			if (ifBitmapFileFound(bitm)) {
				return bitm;
			} else {
				Log.w(TAG_WARNING, "File " + param.largeIcon
						+ " for bitmap not found, no larege image will be set");
				return null;
			}
		}
		return null;
	}

	/**
	 * Resolves the small icon by drawable name. On API 21 and up it first tries the name with "_n"
	 * appended, then the plain name, and otherwise falls back to R.drawable.app_icon. Example:
	 * smallIcon "bell" on API 21 looks up "bell_n", then "bell"; an empty field goes straight to
	 * app_icon.
	 */
	private int setImage(Context context, NotificationParams param, Resources res) {
		int identificator = 0 ;
		if (ifSmallIconSet(param)) {
			if (ifBuildSdkVersionHigherThan20()) {
			identificator = res.getIdentifier((param.smallIcon + "_n"), "drawable",
					context.getPackageName());
			}
			// getIdentifier returns 0 when no such drawable exists, and identificator is still 0
			// below API 21.
			if (!ifImageFileFound(identificator)) {
				identificator = res.getIdentifier((param.smallIcon), "drawable",
						context.getPackageName());
			}

			if (ifImageFileFound(identificator)) {
				return identificator;
			} else {
				if (ifBuildSdkVersionHigherThan20()) {
				Log.w(TAG_WARNING, "File " + param.smallIcon
					+ "_n for small icon not found , set default icon");
				} else {
				Log.w(TAG_WARNING, "File " + param.smallIcon
						+ " for small icon not found , set default icon");	
				}
				return R.drawable.app_icon;
			}
		} else {
			return R.drawable.app_icon;
		}

	}

	private void setLights(Notification mNotification, NotificationParams param){
		
		mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		mNotification.ledARGB = param.ledARGB;
		mNotification.ledOffMS = param.ledOffMS;
		mNotification.ledOnMS = param.ledOnMS;
	
	}


	private Notification setNotificationOptions(Notification mNotification,
			NotificationParams param) {
		// Clears defaults so that only vibration, if asked for, uses a system default; sound uses
		// the default notification ringtone URI, and lights use the entry's colour and timings.
		mNotification.defaults = 0;
		if (ifSetSound(param)) {
			mNotification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		if (ifSetLights(param)) {
			setLights(mNotification, param);

		}

		if (ifSetVibration(param)) {
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// Auto-cancel removes the notification once it is tapped.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		return mNotification;
	}
	
	/**
	 * Records when the current list was scheduled; onTaskRemoved measures elapsed time from it.
	 */
	private void setTimePoint() {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("TimePoint");
		editor.putLong("TimePoint", System.currentTimeMillis());
		editor.commit();
		
	}
	
	/**
	 * Keeps only entries still pending, with each delay reduced by the elapsed whole seconds, and
	 * returns null when none are pending. Example: TimePoint 100 s ago with delays 30 and 300
	 * drops the first and keeps the second as 200. A missing TimePoint reads as 0, so every entry
	 * is dropped.
	 */
	private String updateData(String data, long previousTime) {

		String[] array = data.split(";");
		int notificationsCount = Integer.parseInt(array[0]);
		String newData = "";
		int notificationsCountWithTimeMoreThanZero = 0;
		
		for (int i = 0, j = 1; i < notificationsCount; i++, j = j + paramCount) {
			
			if (System.currentTimeMillis() - previousTime < 1000
					* Long.parseLong(array[j + 1])) {

				newData = newData + array[j] + ";";
				
				long time = Long.parseLong(array[j + 1])
						- (System.currentTimeMillis() - previousTime) / 1000;
				
				newData = newData + Long.toString(time) + ";";
				newData = newData + array[j + 2] + ";";
				newData = newData + array[j + 3] + ";";
				newData = newData + array[j + 4] + ";";
				newData = newData + array[j + 5] + ";";
				newData = newData + array[j + 6] + ";";
				newData = newData + array[j + 7] + ";";
				newData = newData + array[j + 8] + ";";
				newData = newData + array[j + 9] + ";";
				newData = newData + array[j + 10] + ";";
				newData = newData + array[j + 11] + ";";
				newData = newData + array[j + 12] + ";";
				newData = newData + array[j + 13] + ";";	
				notificationsCountWithTimeMoreThanZero++;
			}
		}
		
		if (notificationsCountWithTimeMoreThanZero == 0) {
			return null;
		}
		
		return Integer.toString(notificationsCountWithTimeMoreThanZero) + ";" + newData;		
	}

	@Override
	public IBinder onBind(Intent intent) {	
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
		// scheduledTask is set only after a non-null start intent with at least one entry, so it
		// may be null here.
		nm.cancelAll();
		// shutdownNow stops all pending tasks, not only scheduledTask.
		scheduler.shutdownNow();
		if (scheduledTask != null) scheduledTask.cancel(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		super.onCreate();

		if (intent != null){
		
			final NotificationParams[] nParams;
			
			final Context context = getApplicationContext();
			final Resources res = context.getResources();
			
						
			Class<?> activityClass = null;
			
			
			try {
				// A missing class leaves activityClass null; the Intent is then built with no target,
				// so a tap opens nothing.
				activityClass = Class.forName(intent.getStringExtra("className"));
			} catch (ClassNotFoundException e) {
				Log.e(TAG_ERROR, "Class " + intent.getStringExtra("className") + " not found");
				e.printStackTrace();
			}
			
			final Intent tapIntent = activityClass == null ? new Intent() : new Intent(context, activityClass);
			
			String data = intent.getStringExtra("data");
			// A start without data schedules nothing and leaves the current scheduler and
			// TimePoint as they are.
			if (data == null) return START_STICKY;
			// A new list replaces what an earlier start scheduled.
			scheduler.shutdownNow();
			scheduler = Executors.newSingleThreadScheduledExecutor();
			nParams = parse(data);
			for (int i = 0; i < nParams.length; i++) {
			
			// Copies the loop index into a final so the anonymous Runnable can capture it.
			final int j = i;
			
			
			// A delay of 0, as sent for overdue entries after boot, posts at once; entries sharing
			// an id replace each other when posted.
			scheduledTask = scheduler.schedule(new Runnable() {

				
				public void run() {
					
					// The timestamp is taken when the task fires, not when it was scheduled.
					final long when = System.currentTimeMillis();

					 
					final PendingIntent pI = PendingIntent.getActivity(context, 0, tapIntent, 0);
					
                    Notification mNotification;
					
					if (ifBuildSdkVersionLowerThan16()) {
				        mNotification = CreateNotificationForSdkVersionLowerThan16(context, nParams[j], pI, res , when);
					} else {
					    mNotification = CreateNotificationForSdkVersionHigherThan15(context, nParams[j], pI, res , when);
					}

					mNotification = setNotificationOptions(mNotification, nParams[j]);
					nm.notify(nParams[j].notificationID, mNotification);

				}
			}, nParams[i].delayInSeconds, TimeUnit.SECONDS);

			 
			} 
			
			// Written after scheduling, so onTaskRemoved counts the delays from this start.
			setTimePoint();		
			
	}
	
	if (intent == null){
		// The stored list is resent with its stored delays, which are then counted again from the
		// new start.
		AgainStartServiceAfterRebootIfIntentWasNull();
	}
				
	return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			
		long previousTime = pref.getLong("TimePoint", 0);
		// Falls back to "0;" so an empty store parses to zero entries and no restart happens.
		String newData = updateData(pref.getString("data", "0;"), previousTime);
		
		// A restart goes through onStartCommand, which replaces the current scheduler and rewrites
		// TimePoint.
		if (newData != null) {
			Intent i = new Intent(this, NotificationService.class);
			i.putExtra("data", newData);
			i.putExtra("className", pref.getString("className", ""));			
			startService(i);
						
		}
	
	}

}
