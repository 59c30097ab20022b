/*
 * Persists the notification list and activity class name carried by any broadcast with a "data"
 * extra, and on boot restarts NotificationService with that saved list, if one is stored. Each
 * list is a ";"-separated string: a count, then that many entries of 14 fields, with the id first
 * and the delay in seconds second. On boot, delays are recomputed from the stored RebootTime. The
 * list is then written back without overdue entries and TimePoint is reset. Finally the service is
 * started with the recomputed list, overdue entries included.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyRebootReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of each onReceive and used by restartNotificationService to start the
	 * service.
	 */
	public Context context;

	/**
	 * True when more than Delay seconds have passed since previousTime, in milliseconds; with
	 * previousTime 0 the gap is the whole epoch time, so every entry counts as due.
	 */
	private boolean ShouldBeShownAfterReboot(long previousTime, String Delay) {
		return System.currentTimeMillis() - previousTime > 1000
				* Long.parseLong(Delay);
	}

	private boolean ifDeviceReboot(Intent intent) {

		return intent.getAction().equals("android.intent.action.BOOT_COMPLETED");

	}

	private boolean ifReciverRealData(Intent intent) {
		return intent.getStringExtra("data") != null;

	}

	private boolean ifnewData(String data) {

		return data != null;
	}

	private void restartNotificationService(SharedPreferences pref) {

		// "RebootTime" is stored by ShutdownReceiver when the device shuts down; it is 0 when no
		// shutdown was seen.
		long rebootTime = pref.getLong("RebootTime", 0);

		String newData = updateData(pref.getString("data", ""), rebootTime);

		SharedPreferences.Editor editor = pref.edit();

		// TimePoint is the base that NotificationService.onTaskRemoved measures elapsed time from,
		// so resetting it makes the reduced delays saved below count from this boot.
		editor.remove("TimePoint");
		editor.putLong("TimePoint", System.currentTimeMillis());

		// Overdue notifications are still sent to the service (shown at once) but not stored again
		editor.putString("data", saveWithoutZeroTimeNotifications(newData));

		editor.commit();

		if (ifnewData(newData)) {
			Intent i = new Intent(context, NotificationService.class);
			i.putExtra("data", newData);
			i.putExtra("className", pref.getString("className", ""));
			context.startService(i);
		}

	}

	/**
	 * Keeps only entries whose delay field (second of the 14) is above zero; returns the empty
	 * list "0;" when none remain.
	 */
	private String saveWithoutZeroTimeNotifications(String data) {

		int paramCount = 14;
		String[] array = data.split(";");
		int notificationsCount = Integer.parseInt(array[0]);
		String newData = "";
		int notificationsCountWithTimeMoreThanZero = 0;

		// j starts at 1 to skip the count and advances 14 fields per entry; a count larger than
		// the entries present makes the field reads run past the array.
		for (int i = 0, j = 1; i < notificationsCount; i++, j = j + paramCount) {

			if (Long.parseLong(array[j + 1]) > 0) {
				newData = newData + array[j] + ";";
				newData = newData + array[j + 1] + ";";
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

		return Integer.toString(notificationsCountWithTimeMoreThanZero) + ";"
				+ newData;
	}

	private void storeNotificationData(Intent intent, SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();

		// Overwrites any earlier list with the latest one sent, for example by
		// NotificationActivity.createService.
		editor.putString("data", intent.getStringExtra("data"));
		editor.putString("className", intent.getStringExtra("className"));

		editor.commit();
	}

	private String updateData(String data, long previousTime) {

		int paramCount = 14;
		String[] array = data.split(";");
		int notificationsCount = Integer.parseInt(array[0]);
		String newData = "";
		int updatedNotificationsCount = 0;

		for (int i = 0, j = 1; i < notificationsCount; i++, j = j + paramCount) {

			newData = newData + array[j] + ";";
			// Due entries get delay 0 so the service posts them at once.
			if (ShouldBeShownAfterReboot(previousTime, array[j + 1])) {
				newData = newData + Long.toString(0) + ";";
			} else {

				// Otherwise the elapsed whole seconds are subtracted: delay 300 with 90500 ms
				// since rebootTime gives 300 - 90 = 210.
				long time = Long.parseLong(array[j + 1])
						- (System.currentTimeMillis() - previousTime) / 1000;

				newData = newData + Long.toString(time) + ";";
			}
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
			updatedNotificationsCount++;
		}

		return Integer.toString(updatedNotificationsCount) + ";"
				+ newData;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
	

	        // Any broadcast with a data extra replaces the stored list and class name, whatever
	        // its action.
	        if (ifReciverRealData(intent)) {
	        	storeNotificationData(intent, pref);	        	
	        } 
	          
	        // Restarts only on the boot action and only when a list has been stored.
	        if (ifDeviceReboot(intent) && ifnewData(pref.getString("data", null))) {
	        	restartNotificationService(pref);
			}

	}

}
