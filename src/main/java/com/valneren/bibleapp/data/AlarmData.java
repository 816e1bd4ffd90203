/*
 * Holds one alarm's id, hour, minute and status flags; a new alarm starts dismissed and removed,
 * not snoozed or repeating.
 */
package com.valneren.bibleapp.data;

public class AlarmData {
	
	public int alarmId;
	public int alarmHour;
	public int alarmMinute;
	public boolean isSnoozed;
	public boolean isRepeat;
	public boolean isDismissed;
	public boolean isRemoved;
 	
	public AlarmData() {
		super();
		isSnoozed=false;
		isRepeat=false;
		isDismissed=true;
		isRemoved=true;
	}

	
	
	
	
}
