package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//this class handles device shutdown scenarios
public class ShutdownReceiver extends BroadcastReceiver {
	
	public Context context;
	
	//if device is shutting down
    private boolean ifDeviceShutdown(Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))    
       		return true;
        else
        	return false;
    }
    
    private boolean ifnewData(final String data) {
    	if(data != null)
    		return true;
    	else
    		return false;
    }
    
	//recompute the remaining time of each stored alarm and drop the expired ones
    private String updateData(final String data, final long previousTime) {
    	if(data == null || data.isEmpty()) //nothing stored yet
    		return null;
    	
    	String[] dataCompenents = data.split(";");
    	
    	int noOfNotifications = Integer.parseInt(dataCompenents[0]); //first component gives the number of remaining notifications
    	int currentNoOfNotifications = 0;
    	String updatedData = "";
    	int j = 1;
    	for(int i = 0; i < noOfNotifications; i++) {
    		// The stored value is the alarm's remaining seconds at the moment "TimePoint" was
    		// saved, so subtracting the elapsed milliseconds since then tells whether it is still
    		// pending, e.g. 600 s stored and 200000 ms elapsed leaves 400 s.
    		if((System.currentTimeMillis() - previousTime) < (1000 * Long.parseLong(dataCompenents[j + 1]))) { //if alarm has still not expired
    			updatedData += dataCompenents[j] + ";";
    			updatedData += Long.toString(Long.parseLong(dataCompenents[j + 1]) - ((System.currentTimeMillis() - previousTime) / 1000)) + ";"; //seconds remaining until alarm goes off
    			updatedData += dataCompenents[j + 2] + ";";
    			updatedData += dataCompenents[j + 3] + ";";
    			updatedData += dataCompenents[j + 4] + ";";
    			updatedData += dataCompenents[j + 5] + ";";
    			updatedData += dataCompenents[j + 6] + ";";
    			updatedData += dataCompenents[j + 7] + ";";
    			updatedData += dataCompenents[j + 8] + ";";
    			updatedData += dataCompenents[j + 9] + ";";
    			updatedData += dataCompenents[j + 10] + ";";
    			updatedData += dataCompenents[j + 11] + ";";
    			updatedData += dataCompenents[j + 12] + ";";
    			updatedData += dataCompenents[j + 13] + ";";
    			currentNoOfNotifications += 1;
    		}
    		// The stride must match the 14 fields written per alarm, or every later alarm is read
    		// from the wrong offset; skipped alarms still advance j.
    		j += 14; //14 components per alarm
    	}
    	
    	// The count is rebuilt from kept alarms only, so the header always matches the records
    	// that follow, and it is "0;" when all have expired.
    	return Integer.toString(currentNoOfNotifications) + ";" + updatedData;
    }
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
		this.context = context;
		
    	if(ifDeviceShutdown(intent)) { //if device is shutting down
    		
    		//get the data preference
    		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    		// With no "TimePoint" saved this is 0, so the elapsed time is the whole epoch time and
    		// no alarm counts as pending.
    		final long previousTime = preferences.getLong("TimePoint", 0);
    		final String data = updateData(preferences.getString("data", ""), previousTime); //update data
    		
    		//store data in the shared preferences
    		final SharedPreferences.Editor editor = preferences.edit();
    		// A null result means nothing was stored, so the old value is left alone instead of
    		// being overwritten.
    		if(ifnewData(data)) {
    			editor.remove("data");
    			editor.putString("data", data);
    		}
    		//store shutdown time in shared preferences
    		editor.remove("RebootTime");
    		editor.putLong("RebootTime", System.currentTimeMillis());
    		// commit writes synchronously, so the data is saved before the device powers off.
    		editor.commit();
    	}
    }
}
