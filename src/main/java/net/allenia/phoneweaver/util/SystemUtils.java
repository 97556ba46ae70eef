/*
 * Static helpers for Bluetooth lookups, the app's log folder on external storage, the current time
 * in the device's format, and checking whether a process is in the foreground. Most of them
 * swallow errors and return a neutral value instead of throwing.
 */
package net.allenia.phoneweaver.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class SystemUtils {
	/**
	 * Returns the device class for addr, or 0 when the address is invalid, the adapter is null or
	 * the lookup fails.
	 */
	public static int getDeviceClass(String addr, BluetoothAdapter btAdapter) {
		int deviceClass = 0;
		try {
			BluetoothDevice device = btAdapter.getRemoteDevice(addr);
			deviceClass = device.getBluetoothClass().getDeviceClass();
		} catch (Exception e) {
		}

		return deviceClass;
	}

	/**
	 * Creates the folder under the external storage root when it is missing and returns its path.
	 * Failures surface as a generic Exception, which callers such as loadBackupFiles catch.
	 */
	public static String getLogDirectory() throws Exception {
		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			(new File(path, "PhoneWeaver")).mkdirs();
			path += "/PhoneWeaver";
			return path;
		} catch (Exception e) {
			throw new Exception("ERROR 210");
		}
	}
	
	public static String getTimeFormat(Context context) {
		return android.text.format.DateFormat.getTimeFormat(context)
				.format(new Date());
	}

	/**
	 * Returns one name/address table per paired device, or null rather than an empty list when
	 * nothing is paired.
	 */
	public static ArrayList<Hashtable<String, String>> listBondedDevices(
			BluetoothAdapter btAdapter) {
		ArrayList<Hashtable<String, String>> list = null;
		Set<BluetoothDevice> pairedDevicesList = btAdapter.getBondedDevices();
		if (!pairedDevicesList.isEmpty()) {
			list = new ArrayList<Hashtable<String, String>>();

			for (BluetoothDevice device : pairedDevicesList) {
				Hashtable<String, String> pairDetail = new Hashtable<String, String>();
				pairDetail.put("name", device.getName());
				pairDetail.put("address", device.getAddress());

				list.add(pairDetail);
			}
		}

		return list;
	}

	/**
	 * True only when a process with exactly this name is foreground or visible; a null process
	 * list or any other failure gives false.
	 */
	public static boolean isProcessRunning(String process, ActivityManager am) {
		try {
			List<ActivityManager.RunningAppProcessInfo> procInfos = am
					.getRunningAppProcesses();
			int m = procInfos.size();
			for (int n = 0; n < m; n++) {
				if (procInfos.get(n).processName.equals(process)) {
					int importance = procInfos.get(n).importance;
					if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							|| importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}

		return false;
	}
}
