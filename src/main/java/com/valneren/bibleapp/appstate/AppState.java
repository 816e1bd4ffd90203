/*
 * Lazily created single shared holder for an alarm-tone string array, which stays null until
 * setAlarmTones stores the given reference.
 */
package com.valneren.bibleapp.appstate;

public class AppState {
	private static AppState appState = null;
	private String[] alarmTones = null;

	public String[] getAlarmTones() {
		return alarmTones;
	}

	public void setAlarmTones(String[] alarmTones) {
		this.alarmTones = alarmTones;
	}

	public static AppState getInstance() {
		if (appState == null) {
			appState = new AppState();
		}
		return appState;
	}
}
