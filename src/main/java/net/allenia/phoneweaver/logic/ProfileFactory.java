/*
 * Builds the five built-in profiles (mute, day, night, car and airplane) with names from string
 * resources and preset timers, schedules, sound and radio settings, launch targets and icons. They
 * are returned in that order; if any step throws, an empty list is returned instead of a partial
 * one.
 */
package net.allenia.phoneweaver.logic;

import android.content.Context;

import java.util.ArrayList;

import net.allenia.store.phoneweaver.R;

public class ProfileFactory {

	public static ArrayList createDefaultProfiles(Context context) {
		ArrayList result = new ArrayList();

		try {

			// Mute
			Profile mute = new Profile(context
					.getString(R.string.mute),
					0);
			mute.setSoundEnabled(true);
			mute.setTimerHours(1);
			mute.setTimerMinutes(30);
			mute.setSoundMode(0, 4);
			mute.setSoundMode(1, 4);
			mute.setIconIndex(34);
			result.add(mute);

			// Day
			Profile day = new Profile(context
					.getString(R.string.day),
					1);
			// Days 0 to 4 are set active for index 0 at 7:00; the hour and minute setters repeat
			// on each pass with the same values.
			for (int i = 0; i < 5; i++) {
				day.setDayActive(i, 0, true);
				day.setHour(0, 7);
				day.setMinute(0, 0);
			}
			// Days 5 and 6 use index 1 at 8:00.
			for (int i = 5; i < 7; i++) {
				day.setDayActive(i, 1, true);
				day.setHour(1, 8);
				day.setMinute(1, 0);
			}
			day.setRadioState(2, 2);
			day.setSoundMode(0, 1);
			day.setSoundMode(1, 1);
			day.setIconIndex(9);
			result.add(day);

			// Night
			Profile night = new Profile(context
					.getString(R.string.night),
					1);
			// All seven days use index 0 at 23:30.
			for (int i = 0; i < 7; i++) {
				night.setDayActive(i, 0, true);
				night.setHour(0, 23);
				night.setMinute(0, 30);
			}
			night.setIconIndex(27);
			result.add(night);

			// Car
			Profile car = new Profile(context
					.getString(R.string.car),
					0);
			car.setRadioState(2, 2);
			car.setRadioState(5, 2);
			car.setLaunchAppEnabled(true);
			car
					.setLaunchPackage("com.google.android.apps.maps");
			car
					.setLaunchActivity("com.google.android.maps.MapsActivity");
			car.setLaunchLabel("Maps");
			car.setLaunchAppEnabled(true);
			car.setIconIndex(13); 
			result.add(car);

			// Airplane
			Profile airplane = new Profile(context
					.getString(R.string.airplane),
					0);
			airplane.setRadioState(1, 1);
			airplane.setRadioState(0, 1);
			airplane.setRadioState(2, 1);
			airplane.setIconIndex(18);
			result.add(airplane);

		} catch (Exception e) {
			// Fall back to an empty list
			result = new ArrayList();
		}

		return result;
	}
}
