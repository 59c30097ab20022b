/*
 * Gives the app one shared entry point for driving notifications: starting NotificationService
 * with a list and activity class name, stopping it, and cancelling shown notifications. Starting
 * also broadcasts the same list and class name to MyRebootReceiver and ShutdownReceiver, so
 * MyRebootReceiver stores it for use after boot. Removing one notification cancels it and also
 * drops its entries from the stored list, using the same ";"-separated 14-field format the service
 * parses. Each public method that takes a Context stores it in the context field before use.
 */
package com.talrolix.notificationservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationActivity {
	Context context;
	static NotificationParams nParam;
	
	/**
	 * Set by every constructor call, so the newest instance is the one instance() returns;
	 * instance() creates one only when none exists.
	 */
	static NotificationActivity INSTANCE = null;

	public NotificationActivity() {
		INSTANCE = this;
	}

	public static NotificationActivity instance() {

		if (INSTANCE == null)
			INSTANCE = new NotificationActivity();
		return INSTANCE;
	}

	
	/**
	 * Relies on context having been set by the caller, removeNotification. With nothing stored,
	 * the default "0;" parses to zero entries and "0;" is saved back. Every entry with a matching
	 * id is dropped, so duplicates all go. Example: "2;" plus entries with ids 5 and 7, removing
	 * 5, saves "1;" plus the id-7 entry.
	 */
	private void removeNotificationFromSharedPreferences(int id) {

		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		String[] array = pref.getString("data", "0;").split(";");
		int notificationsCount = Integer.parseInt(array[0]);
		String newData = "";
		int keptNotificationsCount = 0;
		int paramCount = 14;

		for (int i = 0, j = 1; i < notificationsCount; i++, j = j + paramCount) {
			if (id != Integer.parseInt(array[j])) {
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
				keptNotificationsCount++;
			}
		}
		saveData(Integer.toString(keptNotificationsCount) + ";" + newData, pref);
	}

	private void saveData(String newData, SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("data");
		editor.putString("data", newData);
		editor.commit();
	}

	public void createService(Context context, String data, String className) {
		this.context = context;
		Intent i = new Intent(this.context, NotificationService.class).putExtra("data", data);
		i.putExtra("className", className);
		this.context.startService(i);	
		
		Intent rebootIntent = new Intent(this.context, MyRebootReceiver.class);
		rebootIntent.putExtra("data", data);
		rebootIntent.putExtra("className", className);
		// Explicit component plus a custom action; MyRebootReceiver stores any broadcast carrying
		// a data extra regardless of its action.
		rebootIntent.setAction("com.talrolix.notificationservice.MyRebootReceiver");
		this.context.sendBroadcast(rebootIntent);
		
        Intent shutdownIntent = new Intent(this.context, ShutdownReceiver.class);        
        shutdownIntent.putExtra("data", data);
		shutdownIntent.putExtra("className", className);
		shutdownIntent.setAction("com.talrolix.notificationservice.ShutdownReceiver");
        this.context.sendBroadcast(shutdownIntent);
	}

	public void destroyService(Context context) {
		this.context = context;
		this.context.stopService(new Intent(this.context, NotificationService.class));
	}

	/**
	 * Cancels only what is shown; the stored list and anything already scheduled in the service
	 * are left as they are.
	 */
	public void removeAllPreviousNotifications(Context context) {

		this.context = context;
		NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	public void removeNotification(Context context, int id) {

		this.context = context;
		NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
		removeNotificationFromSharedPreferences(id);
	}
}
