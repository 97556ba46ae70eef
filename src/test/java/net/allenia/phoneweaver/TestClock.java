package net.allenia.phoneweaver;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Sets the default time zone so that the local time now reads hour:minute. */
public final class TestClock {
	private TestClock() {
	}

	/** Returns the local weekday, Monday 0 to Sunday 6, as the app counts it. */
	public static int setLocalTime(int hour, int minute) {
		long now = System.currentTimeMillis();
		long dayMs = 24L * 3600 * 1000;
		long offset = ((hour * 60L + minute) * 60000 - now % dayMs + 1000) % dayMs;
		if (offset >= dayMs / 2)
			offset -= dayMs;
		if (offset < -dayMs / 2)
			offset += dayMs;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
		return day == -1 ? 6 : day;
	}
}
