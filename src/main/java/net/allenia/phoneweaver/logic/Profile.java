/*
 * Holds one phone profile's settings and activation triggers as plain fields, read through getters
 * and written through setters, many of which check a range and throw an Exception carrying a code
 * string. Many fields are used under two sets of names: the later accessors reuse the generic
 * storage, so days also holds calendar ids, selectedNames holds locations, customWeekList holds
 * call filters, and the extra fields describe an app to launch. Each new profile takes the next id
 * from a static counter that resetIds restarts. mergeInto lays this profile's set values over a
 * base profile, and copySettings clones every setting through Java serialization.
 */
package net.allenia.phoneweaver.logic;

import java.util.ArrayList;

/**
 * Serializable so that copySettings can clone a profile; every instance field is a primitive, a
 * String, a primitive array or an ArrayList of String, Boolean or Integer, and all of these
 * serialize.
 */
public final class Profile implements java.io.Serializable
{
	// ID 관리용 정적 변수
	private static int nextId = 0;
	
	// 프로파일 기본 정보
	private int id;
	/**
	 * name and id are the only two fields that copySettings leaves as they are on the target
	 * profile.
	 */
	private String name;
	private String label;
	private boolean active;
	/**
	 * 0 to 4 when set through setType; the constructor stores its argument without that check.
	 * Only type 0 lets timed and the week slots count.
	 */
	private int type;
	
	/**
	 * Limited to 0 to 2 by setCallMode.
	 */
	private int callMode;
	/**
	 * hasContact matches with String.equals, so a stored phone string must match the queried one
	 * character for character.
	 */
	private ArrayList<String> contacts;
	
	/**
	 * add does not check for duplicates, and lookups use exact String.equals.
	 */
	private ArrayList<String> blockedNumbers;
	
	/**
	 * hasAllowedNumbers tests only that this list is not empty, not what it holds.
	 */
	private ArrayList<String> allowedNumbers;
	
	private boolean autoSwitch;
	
	/**
	 * modes, modeFlags and modeTexts are read together by index 0 or 1; the sound accessors treat
	 * them as sound mode, ringtone flag and ringtone URI. In mergeInto, a mode of 0 or a flag of
	 * false is taken from the base profile.
	 */
	private int[] modes;
	private boolean[] modeFlags;
	private String[] modeTexts;
	private int wifiMode;
	private int bluetoothMode;
	private int dataMode;
	private int gpsMode;
	/**
	 * Six volume percents that matter only where enabled holds true at the same index; setPercent
	 * checks the index but not the value.
	 */
	private int[] percents;
	private boolean[] enabled;
	/**
	 * Seven radio states, each 0, 1 or 2 as setState enforces; mergeInto replaces a 0 with the
	 * base profile's value.
	 */
	private int[] states;
	/**
	 * Read back as whether the notification volume is separate; setVolumesMixed stores the
	 * inverse, and mergeInto copies it without any fallback.
	 */
	private boolean notificationsOn;
	/**
	 * 0 leaves brightness alone, 1 sets it by hand and 2 makes it automatic, as hasBrightness and
	 * isAutoBrightness read it.
	 */
	private int lightMode;
	private int soundMode;
	private boolean customWeek;
	/**
	 * Also the call filter list, with customWeek as its on switch.
	 */
	private ArrayList<Boolean> customWeekList;
	private boolean wifiOn;
	private boolean bluetoothOn;
	private boolean fixedVolume;
	private boolean fixedVolumeOn;
	private int volumeLevel;
	/**
	 * Kept to 0 to 3600 by setDelaySeconds, and also returned as the screen timeout.
	 */
	private int delaySeconds;
	/**
	 * Never null, because the constructor sets it to empty and setRingerName ignores null;
	 * mergeInto depends on this when it calls equals on it.
	 */
	private String ringerName;
	/**
	 * The launch-app settings: extraEnabled switches them on, extraText1 to extraText3 hold the
	 * package, activity and label, and extraFlag closes the app on exit.
	 */
	private boolean extraEnabled;
	private boolean extraFlag;
	private String extraText1;
	private String extraText2;
	private String extraText3;
	/**
	 * Starts at 33; setFadeLevel accepts any value, and mergeInto does not carry this field over.
	 */
	private int fadeLevel;
	
	private boolean ringerEnabled;
	private boolean silent;
	private int soundType;
	private int vibrateType;
	private int notifyType;
	private int brightness;
	private int wallpaperType;
	private int displayMode;
	private String ringtone;
	private String soundUri;
	
	/**
	 * Also the location list returned by getLocations.
	 */
	private ArrayList<String> selectedNames;
	/**
	 * Together with startMinute, this also holds the manual timer's length; getStartTime folds the
	 * pair into minutes after midnight.
	 */
	private int startHour;
	private int startMinute;
	private boolean hidden;
	private int endHour;
	private int endMinute;
	private int[] hours;
	private int[] minutes;
	private boolean timed;
	/**
	 * 7 days by 4 slots; hours and minutes hold one time per slot index, and all seven days share
	 * those times.
	 */
	private boolean[][] slotFlags;
	/**
	 * Also holds the calendar ids; hasDay and addDay box the int, so they look for the value
	 * itself, not a position in the list.
	 */
	private ArrayList<Integer> days;

	// Values that the fields above do not hold.
	private int icon;
	// Set once a timer is given (starter profile, trigger tab or popup); the start hour and minute
	// alone cannot tell, as a new profile starts them at 0:01.
	private boolean timerSet;
	private boolean canOverride;
	private boolean locked;
	private boolean carMode;
	private boolean nightMode;
	/**
	 * These mode and state ints have setters with no range check, and mergeInto does not carry any
	 * of them over.
	 */
	private int answerMode;
	private int speakerMode;
	private int syncMode;
	private int rotationMode;
	private int lockScreenMode;
	private int repeatAlarms;
	/**
	 * Deserialization fills every field from the stream and does not run these initializers.
	 */
	private String wallpaper = "";
	private int calendarState;
	private String calendarSubject = "";
	private String calendarLocation = "";
	private int powerState;
	private int headsetState;
	private int dockState;
	// 100 means the battery level is no trigger.
	private int batteryLevel = 100;
	private String nfcTag = "";
	/**
	 * Returned as is by getWifiSsids, and bluetoothDevices by getBluetoothAddresses; callers get
	 * the live list.
	 */
	private ArrayList<String> wifiNetworks = new ArrayList<String>();
	private ArrayList<String> bluetoothDevices = new ArrayList<String>();
	private ArrayList<String> timeFilters = new ArrayList<String>();
	
	// 생성자
	public Profile(String name, int type)
	{
		// 이름과 프로파일 타입을 설정한다.
		this.name = name;
		// Stored without the 0 to 4 check that setType applies.
		this.type = type;
		
		// A new profile is active, with both the ringer and silent switched on, and has no timer
		// running.
		active = true;
		ringerEnabled = true;
		silent = true;
		timed = false;
		startHour = 0;
		startMinute = 1;
		hidden = false;
		endHour = 0;
		endMinute = 0;
		
		// Java already zeroes new arrays, so the loops below only restate false and 0 for the slot
		// flags and slot times.
		slotFlags = new boolean[7][4];
		hours = new int[4];
		minutes = new int[4];
		modes = new int[2];
		modeFlags = new boolean[2];
		modeTexts = new String[2];
		enabled = new boolean[6];
		percents = new int[6];
		states = new int[7];
		for(int i=0 ; i<7 ; i++)
			for(int j=0 ; j<4 ; j++)
				slotFlags[i][j] = false;
		for(int i=0 ; i<4 ; i++)
		{
			hours[i] = 0;
			minutes[i] = 0;
		}
		
		// 레퍼런스 변수 생성
		selectedNames = new ArrayList<String>();
		days = new ArrayList<Integer>();
		ringtone = "";
		soundUri = "";
		// 2 is the top of the 0 to 2 range that setDisplayMode allows.
		displayMode = 2;
		autoSwitch = false;
		soundType = 0;
		vibrateType = 0;
		notifyType = 0;
		// 100 is the top of the 0 to 100 range that setBrightness allows.
		brightness = 100;
		wallpaperType = 0;
		contacts = new ArrayList<String>();
		callMode = 0;
		blockedNumbers = new ArrayList<String>();
		allowedNumbers = new ArrayList<String>();
		
		// 기본값 설정
		label = "";
		autoSwitch = false;
		// Sound modes start at mode 0 with flag false and an empty ringtone, so mergeInto takes
		// all three from the base profile.
		for(int i=0 ; i<2 ; i++)
		{
			modes[i] = 0;
			modeFlags[i] = false;
			modeTexts[i] = "";
		}
		wifiMode = 0;
		bluetoothMode = 0;
		dataMode = 0;
		gpsMode = 0;
		notificationsOn = true;
		// Volumes start disabled at 50 percent, and radios start at 0.
		for(int i=0 ; i<6 ; i++)
		{
			enabled[i] = false;
			percents[i] = 50;
		}
		for(int i=0 ; i<7 ; i++)
			states[i] = 0;
		lightMode = 0;
		soundMode = 0;
		customWeek = false;
		customWeekList = new ArrayList<Boolean>();
		wifiOn = false;
		bluetoothOn = false;
		extraEnabled = false;
		extraFlag = false;
		extraText1 = "";
		extraText2 = "";
		extraText3 = "";
		// Not range-checked anywhere, unlike volumeLevel.
		fadeLevel = 33;
		fixedVolume = false;
		fixedVolumeOn = false;
		// 50 is the middle of the 0 to 100 range that setVolumeLevel allows.
		volumeLevel = 50;
		delaySeconds = 0;
		ringerName = "";
		
		// 프로파일 ID를 등록한다.
		id = nextId;
		nextId++;
	}
	
	// ID 초기화
	public static void resetIds()
	{
		// Only affects profiles built after this call; ids already given out stay as they are.
		nextId = 0;
	}

	public String getLabel()
	{
		return label;
	}

	public int getSoundMode()
	{
		return soundMode;
	}

	public boolean isCustomWeek()
	{
		return customWeek;
	}

	public ArrayList<Boolean> getCustomWeekList()
	{
		return customWeekList;
	}

	public boolean isWifiOn()
	{
		return wifiOn;
	}

	public boolean isBluetoothOn()
	{
		return bluetoothOn;
	}

	public boolean isExtraEnabled()
	{
		return extraEnabled;
	}

	public boolean isExtraFlag()
	{
		return extraFlag;
	}

	public String getExtraText1()
	{
		return extraText1;
	}

	public String getExtraText2()
	{
		return extraText2;
	}

	public String getExtraText3()
	{
		return extraText3;
	}

	public int getFadeLevel()
	{
		return fadeLevel;
	}

	public boolean isFixedVolume()
	{
		return fixedVolume;
	}

	public boolean isFixedVolumeOn()
	{
		return fixedVolumeOn;
	}

	public int getVolumeLevel()
	{
		return volumeLevel;
	}

	public int getDelaySeconds()
	{
		return delaySeconds;
	}

	public String getRingerName()
	{
		return ringerName;
	}

	/**
	 * Slot index 0 to 3, with no check here; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getHour(int index)
	{
		return hours[index];
	}

	public String getName()
	{
		return name;
	}

	// 값이 지정되지 않은 항목은 originalProfile의 값으로 채워 specialProfile에 설정한다.
	public Profile mergeInto(Profile originalProfile, Profile specialProfile)
	{
		// Any setter can throw. The empty catch then ends the merge at the first failure, and
		// specialProfile is still returned, filled only up to that point.
		try
		{
			for(int i=0 ; i<2 ; i++)
			{
				if(modes[i] == 0)
					specialProfile.setMode(i, originalProfile.getMode(i));
				else
					specialProfile.setMode(i, modes[i]);
				// The ringtone text moves together with its flag, so the flag and the text for one
				// index always come from the same profile.
				if(modeFlags[i] == false)
				{
					specialProfile.setModeFlag(i, originalProfile.isModeFlag(i));
					specialProfile.setModeText(i, originalProfile.getModeText(i));
				}
				else
				{
					specialProfile.setModeFlag(i, modeFlags[i]);
					specialProfile.setModeText(i, modeTexts[i]);
				}
			}
			if(wifiMode == 0)
				specialProfile.setWifiMode(originalProfile.getWifiMode());
			else
				specialProfile.setWifiMode(wifiMode);
			if(bluetoothMode == 0)
				specialProfile.setBluetoothMode(originalProfile.getBluetoothMode());
			else
				specialProfile.setBluetoothMode(bluetoothMode);
			if(dataMode == 0)
				specialProfile.setDataMode(originalProfile.getDataMode());
			else
				specialProfile.setDataMode(dataMode);
			if(gpsMode == 0)
				specialProfile.setGpsMode(originalProfile.getGpsMode());
			else
				specialProfile.setGpsMode(gpsMode);
			// Copied with no fallback, so false here is passed on as a real value.
			specialProfile.setNotificationsOn(notificationsOn);
			// A disabled volume takes both its flag and its percent from the base. An enabled one
			// forces true and uses this profile's percent; for example, enabled[1] true with
			// percents[1] 80 gives specialProfile a ring volume of 80, whatever the base holds.
			for(int i=0 ; i<6 ; i++)
			{
				if(enabled[i] == false)
				{
					specialProfile.setEnabled(i, originalProfile.isEnabled(i));
					specialProfile.setPercent(i, originalProfile.getPercent(i));
				}
				else
				{
					specialProfile.setEnabled(i, true);
					specialProfile.setPercent(i, percents[i]);
				}
			}
			for(int i=0 ; i<7 ; i++)
			{
				if(states[i] == 0)
					specialProfile.setState(i, originalProfile.getState(i));
				else
					specialProfile.setState(i, states[i]);
			}
			if(lightMode == 0)
				specialProfile.setLightMode(originalProfile.getLightMode());
			else
				specialProfile.setLightMode(lightMode);
			if(soundMode == 0)
				specialProfile.setSoundMode(originalProfile.getSoundMode());
			else
				specialProfile.setSoundMode(soundMode);
			// Only a true switch is passed on, and its entries are appended to specialProfile's
			// list without clearing it first. When the switch is false here, specialProfile keeps
			// its own switch and list.
			if(customWeek == true)
			{
				specialProfile.setCustomWeek(true);
				for(int i=0; i<customWeekList.size() ; i++)
				{
					specialProfile.addCustomWeekDay(customWeekList.get(i));
				}
			}
			// Wi-Fi and Bluetooth on-flags are copied as they are, with no fallback to
			// originalProfile.
			specialProfile.setWifiOn(wifiOn);
			specialProfile.setBluetoothOn(bluetoothOn);
			// When extraEnabled is false here, nothing is copied, not even from originalProfile,
			// so specialProfile keeps its own launch-app fields.
			if(extraEnabled == true)
			{
				specialProfile.setExtraEnabled(true);
				specialProfile.setExtraFlag(extraFlag);
				specialProfile.setExtraText1(extraText1);
				specialProfile.setExtraText2(extraText2);
				specialProfile.setExtraText3(extraText3);
			}
			// The three fixed-volume fields move as one group: they come from this profile when
			// fixedVolume is set here, and otherwise all three come from originalProfile.
			if(fixedVolume == false)
			{
				specialProfile.setFixedVolume(originalProfile.isFixedVolume());
				specialProfile.setFixedVolumeOn(originalProfile.isFixedVolumeOn());
				specialProfile.setVolumeLevel(originalProfile.getVolumeLevel());
			}
			else
			{
				specialProfile.setFixedVolume(true);
				specialProfile.setFixedVolumeOn(fixedVolumeOn);
				specialProfile.setVolumeLevel(volumeLevel);
			}
			// setDelaySeconds may throw here if either value is outside 0 to 3600, and that ends
			// the merge.
			if(delaySeconds == 0)
				specialProfile.setDelaySeconds(originalProfile.getDelaySeconds());
			else
				specialProfile.setDelaySeconds(delaySeconds);
			if(ringerName.equals(""))
				specialProfile.setRingerName(originalProfile.getRingerName());
			else
				specialProfile.setRingerName(ringerName);
		}
		catch(Exception e)
		{
		}
		// The same object that was passed in, now changed.
		return specialProfile;
	}

	/**
	 * Both indexes are checked before the write, so a rejected call leaves the grid as it was.
	 */
	public void setSlotFlag(int dayOfWeek, int slot, boolean value) throws Exception
	{
		if(dayOfWeek < 0 || dayOfWeek >= 7)
			throw new Exception("PHW107");
		if(slot < 0 || slot >= 4)
			throw new Exception("PHW107");
		slotFlags[dayOfWeek][slot] = value;
	}

	public void setModeText(int index, String text) throws Exception
	{
		if(index < 0 || index >= 2)
			throw new Exception("PHW115");
		modeTexts[index] = text;
	}

	public void setModeFlag(int index, boolean value) throws Exception
	{
		if(index < 0 || index >= 2)
			throw new Exception("PHW114");
		modeFlags[index] = value;
	}

	public void setActive(boolean state)
	{
		active = state;
	}

	/**
	 * No range check, unlike setSlotFlag; isScheduled reads the same grid.
	 */
	public boolean getSlotFlag(int dayOfWeek, int slot)
	{
		return slotFlags[dayOfWeek][slot];
	}

	public boolean hasSelectedName(String name)
	{
		return selectedNames.contains(name);
	}

	// 타입 0이고 timed가 켜진 경우에만 슬롯 플래그를 검사한다.
	public boolean hasAnySlotFlag()
	{
		// Example: with type 0, timed true and only slotFlags[4][2] true, this returns true; with
		// type 1 and the same flags, it returns false before the grid is scanned.
		if(type != 0)
			return false;
		if(timed == false)
			return false;
		for(int i=0; i<7 ; i++)
			for(int j=0 ; j<4 ; j++)
				if(slotFlags[i][j] == true)
					return true;
		return false;
	}

	public void clearSelectedNames()
	{
		selectedNames.clear();
	}

	public void clearDays()
	{
		days.clear();
	}

	public void clearContacts()
	{
		contacts.clear();
	}

	public void clearBlockedNumbers()
	{
		blockedNumbers.clear();
	}

	public void clearAllowedNumbers()
	{
		allowedNumbers.clear();
	}

	public void clearCustomWeek()
	{
		customWeekList.clear();
	}

	public int getId()
	{
		return id;
	}

	public int getMinute(int index)
	{
		return minutes[index];
	}

	public void setHour(int index, int hour) throws Exception
	{
		// Hours 0 to 24 and minutes 0 to 60 are accepted inclusively; any rejected call throws
		// before the array changes.
		if(hour < 0 || hour > 24 || index < 0 || index >= 4)
			throw new Exception("PHW108");
		hours[index] = hour;
	}

	public void setEnabled(int index, boolean value) throws Exception
	{
		if(index < 0 || index >= 6)
			throw new Exception("PHW117");
		enabled[index] = value;
	}

	public void setRingerEnabled(boolean state)
	{
		ringerEnabled = state;
	}

	public boolean hasContact(String phone)
	{
		return contacts.contains(phone);
	}

	// Activation type: 0 manual, 1 time, 2 location, 3 agenda, 4 connection.
	public int getType()
	{
		return type;
	}

	public void setMinute(int index, int minute) throws Exception
	{
		if(minute < 0 || minute > 60 || index < 0 || index >= 4)
			throw new Exception("PHW109");
		minutes[index] = minute;
	}

	public void setSilent(boolean value)
	{
		silent = value;
	}

	public boolean hasDay(int dayOfWeek)
	{
		return days.contains(dayOfWeek);
	}

	public boolean hasBlockedNumber(String number)
	{
		return blockedNumbers.contains(number);
	}

	public int getMode(int index)
	{
		return modes[index];
	}

	public void setMode(int index, int value) throws Exception
	{
		if(index < 0 || index >= 2)
			throw new Exception("PHW113");
		modes[index] = value;
	}

	public void setTimed(boolean value)
	{
		timed = value;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean hasAllowedNumber(String number)
	{
		return allowedNumbers.contains(number);
	}

	public void setPercent(int index, int percent) throws Exception
	{
		if(index < 0 || index >= 6)
			throw new Exception("PHW118");
		percents[index] = percent;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setHidden(boolean value)
	{
		hidden = value;
	}

	public boolean isRingerEnabled()
	{
		return ringerEnabled;
	}

	public boolean isModeFlag(int index)
	{
		return modeFlags[index];
	}

	public String getModeText(int index)
	{
		return modeTexts[index];
	}

	public void setState(int index, int state) throws Exception
	{
		// The index must be 0 to 6 and the state 0 to 2, matching the radio indexes and values
		// described further down.
		if(index < 0 || index >= 7 || state < 0 || state >= 3)
			throw new Exception("PHW119");
		states[index] = state;
	}

	public void addSelectedName(String name)
	{
		selectedNames.add(name);
	}

	public void setAutoSwitch(boolean state)
	{
		autoSwitch = state;
	}

	public boolean isSilent()
	{
		return silent;
	}

	public void removeSelectedName(String name)
	{
		selectedNames.remove(name);
	}

	public void setNotificationsOn(boolean state)
	{
		notificationsOn = state;
	}

	// 타입 0인 프로파일에서만 timed가 적용된다.
	// Still true once HardwareManager has set the end alarm and cleared the timer, so that the
	// next change clears the timed state.
	public boolean isTimed()
	{
		return timed && getType() == 0;
	}

	public boolean isEnabled(int index)
	{
		return enabled[index];
	}

	public int getStartHour()
	{
		return startHour;
	}

	public int getPercent(int index)
	{
		return percents[index];
	}

	public void setRingtone(String ringtone)
	{
		this.ringtone = ringtone;
	}

	public void setCustomWeek(boolean state)
	{
		customWeek = state;
	}

	public int getStartMinute()
	{
		return startMinute;
	}

	public int getState(int index)
	{
		return states[index];
	}

	public void setSoundUri(String soundUri)
	{
		this.soundUri = soundUri;
	}

	public void addCustomWeekDay(boolean value)
	{
		customWeekList.add(Boolean.valueOf(value));
	}

	public void setType(int type) throws Exception
	{
		// Matches the five activation types described at getType.
		if(type < 0 || type >= 5)
			throw new Exception("PHW102");
		this.type = type;
	}

	public void setWifiOn(boolean value)
	{
		wifiOn = value;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public int getEndHour()
	{
		return endHour;
	}

	public void setStartHour(int hour) throws Exception
	{
		// Accepts 0 to 24 inclusively, so a timer or start time of 24 hours can be stored.
		if(hour < 0 || hour > 24)
			throw new Exception("PHW103");
		startHour = hour;
	}

	public void addBlockedNumber(String number)
	{
		blockedNumbers.add(number);
	}

	public void setBluetoothOn(boolean state)
	{
		bluetoothOn = state;
	}

	public int getEndMinute()
	{
		return endMinute;
	}

	public void setStartMinute(int minute) throws Exception
	{
		if(minute < 0 || minute > 60)
			throw new Exception("PHW104");
		startMinute = minute;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void addContact(String phone)
	{
		contacts.add(phone);
	}

	public ArrayList<String> getSelectedNames()
	{
		return selectedNames;
	}

	public void setEndHour(int hour) throws Exception
	{
		if(hour < 0 || hour > 24)
			throw new Exception("PHW05");
		endHour = hour;
	}

	public void addAllowedNumber(String number)
	{
		allowedNumbers.add(number);
	}

	public void setExtraFlag(boolean state)
	{
		extraFlag = state;
	}

	public void setExtraText1(String text)
	{
		extraText1 = text;
	}

	public void setEndMinute(int minute) throws Exception
	{
		if(minute < 0 || minute > 60)
			throw new Exception("PHW106");
		endMinute = minute;
	}

	public ArrayList<Integer> getDays()
	{
		return days;
	}

	public void setFixedVolume(boolean state)
	{
		fixedVolume = state;
	}

	public void setExtraEnabled(boolean state)
	{
		extraEnabled = state;
	}

	public void addDay(int dayOfWeek)
	{
		this.days.add(dayOfWeek);
	}

	public void setExtraText2(String text)
	{
		extraText2 = text;
	}

	public void setFixedVolumeOn(boolean state)
	{
		fixedVolumeOn = state;
	}

	public boolean hasDays()
	{
		return days.size() != 0;
	}

	public String getRingtone()
	{
		return ringtone;
	}

	public void setDisplayMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW126");
		this.displayMode = mode;
	}

	public void setExtraText3(String text)
	{
		extraText3 = text;
	}

	public String getSoundUri()
	{
		return soundUri;
	}

	public void setSoundType(int type) throws Exception
	{
		if(type < 0 || type >= 5)
			throw new Exception("PHW110");
		soundType = type;
	}

	public void setRingerName(String ringerName)
	{
		// A null argument is ignored and the previous name is kept.
		if(ringerName != null)
			this.ringerName = ringerName;
	}

	public int getVibrateType()
	{
		return vibrateType;
	}

	public void setVibrateType(int type) throws Exception
	{
		if(type < 0 || type >= 5)
			throw new Exception("PHW111");
		vibrateType = type;
	}

	public int getSoundType()
	{
		return soundType;
	}

	public void setNotifyType(int type) throws Exception
	{
		if(type < 0 || type >= 5)
			throw new Exception("PHW112");
		notifyType = type;
	}

	public int getDisplayMode()
	{
		return displayMode;
	}

	public void setBrightness(int value) throws Exception
	{
		// Brightness and volumeLevel are both checked against 0 to 100 inclusive.
		if(value < 0 || value > 100)
			throw new Exception("PHW125");
		brightness = value;
	}

	public int getNotifyType()
	{
		return notifyType;
	}

	public void setWallpaperType(int type) throws Exception
	{
		if(type < 0 || type >= 3)
			throw new Exception("PHW127");
		wallpaperType = type;
	}

	public int getBrightness()
	{
		return brightness;
	}

	public void setCallMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW128");
		callMode = mode;
	}

	public int getWallpaperType()
	{
		return wallpaperType;
	}

	public void setWifiMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW116");
		wifiMode = mode;
	}

	public ArrayList<String> getContacts()
	{
		return contacts;
	}

	public void setBluetoothMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW117");
		bluetoothMode = mode;
	}

	public int getCallMode()
	{
		return callMode;
	}

	public void setDataMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW118");
		dataMode = mode;
	}

	public ArrayList<String> getBlockedNumbers()
	{
		return blockedNumbers;
	}

	public void setGpsMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW119");
		gpsMode = mode;
	}

	public ArrayList<String> getAllowedNumbers()
	{
		return allowedNumbers;
	}

	public void setSoundMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW121");
		soundMode = mode;
	}

	public void setFadeLevel(int level)
	{
		fadeLevel = level;
	}

	public boolean hasAllowedNumbers()
	{
		return allowedNumbers.size() != 0;
	}

	public void setVolumeLevel(int level) throws Exception
	{
		if(level < 0 || level > 100)
			throw new Exception("PHW122");
		volumeLevel = level;
	}

	public boolean isAutoSwitch()
	{
		return autoSwitch;
	}

	public void setDelaySeconds(int time) throws Exception
	{
		// One hour is the most accepted; this value also serves as the screen timeout.
		if(time < 0 || time > 3600)
			throw new Exception("PHW123");
		delaySeconds = time;
	}

	public int getWifiMode()
	{
		return wifiMode;
	}

	public int getBluetoothMode()
	{
		return bluetoothMode;
	}

	public int getDataMode()
	{
		return dataMode;
	}

	public int getGpsMode()
	{
		return gpsMode;
	}

	public boolean isNotificationsOn()
	{
		return notificationsOn;
	}

	public int getLightMode()
	{
		return lightMode;
	}

	public void setLightMode(int mode) throws Exception
	{
		if(mode < 0 || mode >= 3)
			throw new Exception("PHW120");
		lightMode = mode;
	}
	// The id is the profile's place in ProfileManager's list.
	void setId(int id)
	{
		// Package-private, so only classes in this package can renumber a profile.
		this.id = id;
	}

	public boolean isEnabled()
	{
		// Reads active, like isActive; isEnabled(int), by contrast, reads a volume flag.
		return active;
	}

	public void setEnabled(boolean state)
	{
		active = state;
	}

	public boolean isVisible()
	{
		// The inverse of hidden; setVisible writes it back inverted, so the two stay in step.
		return !hidden;
	}

	public void setVisible(boolean value)
	{
		hidden = !value;
	}

	// The icon is an index into IconLoader's sets, not a resource id.
	public int getIcon()
	{
		return icon;
	}

	public void setIconIndex(int index)
	{
		// No range check; the index is stored as given.
		icon = index;
	}

	public boolean canOverride()
	{
		return canOverride;
	}

	public void setCanOverride(boolean value)
	{
		canOverride = value;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean value)
	{
		locked = value;
	}

	// The manual timer: timed switches it on, and the start hour and minute hold how long it runs.
	// A timer is kept even while it is off, as the time the lock and timer popup offers.
	public boolean hasTimer()
	{
		return timerSet;
	}

	public boolean isManualTimedEnabled()
	{
		// Returns the raw flag, whereas isTimed also requires type 0; for example, timed true with
		// type 2 gives true here and false from isTimed.
		return timed;
	}

	public int getTimerHours()
	{
		return startHour;
	}

	public int getTimerMinutes()
	{
		return startMinute;
	}

	public void setTimerHours(int hour) throws Exception
	{
		// timerSet is set only after the range check passes, so setTimerHours(25) throws and
		// leaves hasTimer as it was.
		setStartHour(hour);
		timerSet = true;
	}

	public void setTimerMinutes(int minute) throws Exception
	{
		setStartMinute(minute);
		timerSet = true;
	}

	// A manual profile with week slots, on hold until a slot starts, runs until the time that
	// ProfileManager works out from them.
	public boolean hasStartTime()
	{
		// The same test as hasAnySlotFlag, so it is false for any profile that is not type 0 or
		// not timed.
		return hasAnySlotFlag();
	}

	public int getStartTime()
	{
		// Minutes after midnight: 7:30 gives 450, the default 0:01 gives 1, and the allowed 24:60
		// gives 1500.
		return startHour * 60 + startMinute;
	}

	public int getEndTime()
	{
		// Computed the same way, so 0:00 gives 0.
		return endHour * 60 + endMinute;
	}

	// Week slots: a flag per weekday (Monday 0) and slot, with the slot's hour and minute.
	public boolean isScheduled(int dayOfWeek, int slot)
	{
		return slotFlags[dayOfWeek][slot];
	}

	public void setDayActive(int dayOfWeek, int slot, boolean value) throws Exception
	{
		setSlotFlag(dayOfWeek, slot, value);
	}

	// Time filters: the time profiles whose times limit this one.
	public ArrayList<String> getTimeFilters()
	{
		return timeFilters;
	}

	public boolean hasTimeFilters()
	{
		return !timeFilters.isEmpty();
	}

	public void clearTimeFilters()
	{
		timeFilters.clear();
	}

	public void addTimeFilter(String name)
	{
		timeFilters.add(name);
	}

	public ArrayList<String> getLocations()
	{
		// The same list that getSelectedNames returns, so a change through either one shows in
		// both.
		return selectedNames;
	}

	public void clearLocations()
	{
		selectedNames.clear();
	}

	public void addLocation(String name)
	{
		addSelectedName(name);
	}

	// Radios, by index 0 Wi-Fi, 1 Bluetooth, 2 phone, 3 data, 4 MMS, 5 GPS, 6 WiMAX: 0 unchanged,
	// 1 off, 2 on.
	public int getRadioState(int index)
	{
		// The same array as getState, so mergeInto's rule of taking 0 from the base applies to
		// radios too.
		return states[index];
	}

	public void setRadioState(int index, int state) throws Exception
	{
		setState(index, state);
	}

	// Volumes, by index 0 media, 1 ring, 2 voice, 3 notification, 4 system, 5 alarm.
	public boolean hasVolume(int index)
	{
		return enabled[index];
	}

	public int getVolume(int index)
	{
		return percents[index];
	}

	// Sound modes, 0 ring and 1 notification, and their ringtones.
	public int getSoundMode(int index)
	{
		// Not the same field as getSoundMode(), which reads the single soundMode int.
		return modes[index];
	}

	public void setSoundMode(int index, int value) throws Exception
	{
		setMode(index, value);
	}

	public void setSoundEnabled(boolean state)
	{
		// Writes ringerEnabled, exactly as setRingerEnabled does.
		ringerEnabled = state;
	}

	public boolean isNotificationVolumeSeparate()
	{
		return notificationsOn;
	}

	// What the sound tab sets: ringtones and whether they change, volumes and whether they
	// change, mixed volumes and repeated notifications.
	public void setRingtone(int index, String uri) throws Exception
	{
		setModeText(index, uri);
	}

	public void setRingtoneEnabled(int index, boolean value) throws Exception
	{
		setModeFlag(index, value);
	}

	public void setVolumeEnabled(int index, boolean value) throws Exception
	{
		setEnabled(index, value);
	}

	public void setVolume(int index, int percent) throws Exception
	{
		setPercent(index, percent);
	}

	public void setVolumesMixed(boolean mixed)
	{
		// With mixed true, notificationsOn becomes false, and isNotificationVolumeSeparate then
		// returns false.
		notificationsOn = !mixed;
	}

	// Repeated notifications: 0 unchanged, 1 off, 2 on.
	public void setRepeatAlarms(int mode)
	{
		repeatAlarms = mode;
	}

	public boolean hasRingtone(int index)
	{
		return modeFlags[index];
	}

	public String getRingtone(int index)
	{
		return modeTexts[index];
	}

	// Screen
	public boolean hasBrightness()
	{
		// Any lightMode other than 0 counts as brightness set, and 2 means automatic.
		return lightMode != 0;
	}

	public boolean isAutoBrightness()
	{
		return lightMode == 2;
	}

	public int getScreenTimeout()
	{
		// Since this reads delaySeconds, mergeInto's rule of taking 0 from the base applies to the
		// screen timeout.
		return delaySeconds;
	}

	public String getWallpaperPath()
	{
		return wallpaper;
	}

	public void setWallpaper(String path)
	{
		wallpaper = path;
	}

	// The app to launch: extraEnabled, package, activity, label, and closing it on exit.
	public boolean hasLaunchApp()
	{
		// The same flag mergeInto checks before it copies any of the launch-app fields.
		return extraEnabled;
	}

	public void setLaunchAppEnabled(boolean state)
	{
		extraEnabled = state;
	}

	public String getLaunchPackage()
	{
		return extraText1;
	}

	public void setLaunchPackage(String text)
	{
		extraText1 = text;
	}

	public String getLaunchActivity()
	{
		return extraText2;
	}

	public void setLaunchActivity(String text)
	{
		extraText2 = text;
	}

	public String getLaunchLabel()
	{
		return extraText3;
	}

	public void setLaunchLabel(String text)
	{
		extraText3 = text;
	}

	public boolean isCloseOnExit()
	{
		return extraFlag;
	}

	public void setCloseOnExit(boolean state)
	{
		extraFlag = state;
	}

	// Calls: auto-answer, speakerphone and the call filters.
	public int getAnswerMode()
	{
		return answerMode;
	}

	public void setAnswerMode(int mode)
	{
		answerMode = mode;
	}

	public int getSpeakerMode()
	{
		return speakerMode;
	}

	public void setSpeakerMode(int mode)
	{
		speakerMode = mode;
	}

	public boolean hasCallFilters()
	{
		// Backed by customWeek, so mergeInto passes the filters on only when this switch is true.
		return customWeek;
	}

	public void setCallFilterEnabled(boolean state)
	{
		customWeek = state;
	}

	public ArrayList<Boolean> getCallFilters()
	{
		return customWeekList;
	}

	public void addCallFilter(boolean value)
	{
		// The Boolean is autoboxed, just as addCustomWeekDay adds it.
		customWeekList.add(value);
	}

	public void clearCallFilters()
	{
		customWeekList.clear();
	}

	public int getRepeatAlarms()
	{
		return repeatAlarms;
	}

	// Other settings: sync, rotation, lock screen, car and night mode.

	public int getSyncMode()
	{
		return syncMode;
	}

	public void setSyncMode(int mode)
	{
		syncMode = mode;
	}

	public int getRotationMode()
	{
		return rotationMode;
	}

	public void setRotationMode(int mode)
	{
		rotationMode = mode;
	}

	public int getLockScreenMode()
	{
		return lockScreenMode;
	}

	public void setLockScreenMode(int mode)
	{
		lockScreenMode = mode;
	}

	public boolean isCarMode()
	{
		return carMode;
	}

	public void setCarMode(boolean state)
	{
		carMode = state;
	}

	public boolean isNightMode()
	{
		return nightMode;
	}

	public void setNightMode(boolean state)
	{
		nightMode = state;
	}

	// Triggers
	public ArrayList<Integer> getCalendarIds()
	{
		// The same list that hasDay and addDay use.
		return days;
	}

	public boolean hasCalendars()
	{
		return hasDays();
	}

	public void clearCalendars()
	{
		days.clear();
	}

	public void addCalendar(int id)
	{
		addDay(id);
	}

	public int getCalendarState()
	{
		return calendarState;
	}

	public void setCalendarState(int state)
	{
		calendarState = state;
	}

	public String getCalendarSubject()
	{
		return calendarSubject;
	}

	public void setCalendarSubject(String text)
	{
		calendarSubject = text;
	}

	public String getCalendarLocation()
	{
		return calendarLocation;
	}

	public void setCalendarLocation(String text)
	{
		calendarLocation = text;
	}

	public int getPowerState()
	{
		return powerState;
	}

	public void setPowerState(int state)
	{
		powerState = state;
	}

	public int getHeadsetState()
	{
		return headsetState;
	}

	public void setHeadsetState(int state)
	{
		headsetState = state;
	}

	public int getDockState()
	{
		return dockState;
	}

	public void setDockState(int state)
	{
		dockState = state;
	}

	public int getBatteryLevel()
	{
		// setBatteryLevel does no range check.
		return batteryLevel;
	}

	public void setBatteryLevel(int level)
	{
		batteryLevel = level;
	}

	public String getNfcTag()
	{
		return nfcTag;
	}

	public void setNfcTag(String tag)
	{
		nfcTag = tag;
	}

	public ArrayList<String> getWifiSsids()
	{
		return wifiNetworks;
	}

	public void clearWifiNetworks()
	{
		wifiNetworks.clear();
	}

	public void addWifiNetwork(String ssid)
	{
		wifiNetworks.add(ssid);
	}

	public ArrayList<String> getBluetoothAddresses()
	{
		return bluetoothDevices;
	}

	public void clearBluetoothDevices()
	{
		bluetoothDevices.clear();
	}

	public void addBluetoothDevice(String address)
	{
		bluetoothDevices.add(address);
	}

	// Every setting of originalProfile goes into newProfile, which keeps its own id and name. The
	// settings pass through a serialized copy, so the two profiles share no list or array.
	public void copySettings(Profile originalProfile, Profile newProfile)
	{
		try
		{
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
			// Writing the whole object out and reading it back gives fresh arrays and lists, which
			// the loop below hands to newProfile.
			out.writeObject(originalProfile);
			out.close();
			Object copy = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
			// getDeclaredFields includes the private fields. Skipping static fields leaves the id
			// counter untouched, and label, type, icon and timerSet are overwritten along with
			// everything else except id and name.
			for(java.lang.reflect.Field field : Profile.class.getDeclaredFields())
				if(!java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getName().equals("id") && !field.getName().equals("name"))
					field.set(newProfile, field.get(copy));
		}
		catch(Exception e)
		{
			// A failure while copying fields leaves any fields already set on newProfile, and
			// every error is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
