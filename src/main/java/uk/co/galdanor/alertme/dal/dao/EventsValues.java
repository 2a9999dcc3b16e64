/*
 * Serializable wrapper around an array of ContentValues activities, where mergeActivities combines
 * two wrappers into a new one.
 */
package uk.co.galdanor.alertme.dal.dao;

import android.content.ContentValues;

import java.io.Serializable;

public class EventsValues implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ContentValues[] activities;	
	
	public EventsValues(ContentValues[] activities) {
		this.activities = activities;
	}

	public ContentValues[] getActivities() {
		return activities;
	}
	
	public EventsValues mergeActivities(EventsValues cv){
				
		// The result holds this object's activities first, then cv's, and neither input is
		// changed. For example, 3 and 2 activities give a new array of 5.
		ContentValues[] tmpActivities = new ContentValues[this.activities.length + cv.activities.length];
		System.arraycopy(activities, 0, tmpActivities, 0, activities.length);
		System.arraycopy(cv.activities, 0, tmpActivities, activities.length, cv.activities.length);

		return new EventsValues(tmpActivities);
			
	}
	
}
