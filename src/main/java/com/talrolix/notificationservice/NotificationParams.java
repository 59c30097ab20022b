/*
 * Serializable holder for one notification's settings; NotificationService.parse fills its public
 * fields from the 14 fields of one list entry, and the service reads them when building and
 * posting the notification.
 */
package com.talrolix.notificationservice;

import java.io.Serializable;

public class NotificationParams implements Serializable {
	public boolean sound;
	public boolean lights;
	public int notificationID;
	public boolean vibration;
	public String smallIcon;
	public String largeIcon;
	public String contentText;
	public String contentTitle;
	public int ledARGB;
	public int ledOnMS;
	public int ledOffMS;
	public String tickerText;
	public int color;
	/**
	 * Seconds to wait before posting; parse reads it from the entry's second field, right after
	 * the id.
	 */
	public int delayInSeconds;

	void NotificationParams(int notificationID, boolean vibration,
			String tickerText, String contentTitle, String contentText,
			int delayInSeconds, String smallIcon , String largeIcon , boolean sound, boolean lights, int ledARGB, int ledOffMS, int ledOnMS, int color) {

		this.notificationID = notificationID;
		this.vibration = vibration;
		this.tickerText = tickerText;
		this.contentText = contentText;
		this.contentTitle = contentTitle;
		this.delayInSeconds = delayInSeconds;
		this.smallIcon = smallIcon;
		this.largeIcon = largeIcon;
		this.sound = sound;
		this.lights = lights;
		this.ledARGB = ledARGB;
		this.ledOffMS = ledOffMS;
		this.ledOnMS = ledOnMS;
		this.color = color;
	}

}
