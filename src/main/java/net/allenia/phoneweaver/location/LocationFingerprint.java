/*
 * Serializable record of a place: a label, three coordinates, and lists of Wi-Fi BSSIDs and cell
 * identifiers with no duplicates. collectSignals fills the lists from a live Wi-Fi scan and the
 * neighboring cells, and the add, has and clear methods let callers build or compare fingerprints
 * by hand. Each new instance takes the next value of a shared static counter as its index unless
 * setIndex overrides it.
 */
package net.allenia.phoneweaver.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import java.util.ArrayList;
import java.util.List;

import net.allenia.phoneweaver.hardware.WifiHelper;

public final class LocationFingerprint implements java.io.Serializable {
	/**
	 * Shared by all instances and never reset, so indexes keep rising for the life of the process.
	 */
	private static int instanceCount = 0;

	private ArrayList bssids;
	private ArrayList cellIds;
	private String label;
	private double[] coordinates;
	private int index;
	private boolean wifiWasOn;

	public LocationFingerprint(String label) {
		this.coordinates = new double[3];
		this.label = label;
		for (int i = 0; i < 3; i++) {
			this.coordinates[i] = 0.0;
		}
		index = instanceCount;
		instanceCount++;
		this.bssids = new ArrayList();
		this.cellIds = new ArrayList();
	}

	public String getLabel() {
		return label;
	}

	public void setIndex(int newIndex) {
		index = newIndex;
	}

	public void collectSignals(Context context) {
		try {
			WifiHelper helper = new WifiHelper(context);
			// Records whether Wi-Fi was already on, so a temporary switch-on for the scan can be
			// undone afterwards.
			wifiWasOn = true;
			if (!helper.isWifiEnabled()) {
				wifiWasOn = false;
				helper.setWifi(true);
			}

			List<ScanResult> networks = (List<ScanResult>) helper.scanNetworks();
			for (ScanResult s : networks) {
				addBssid(s.BSSID);
			}

			if (!wifiWasOn) {
				helper.setWifi(false);
			}

			int state = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			// Cells are read only when airplane mode is off; a missing setting counts as off
			// through the default of 0.
			if (state == 0) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();

				String cellId = "";
				for (NeighboringCellInfo info : infos) {
					// Preference order: LAC joined to CID (LAC 12 and CID 345 give "12345"), then
					// the scrambling code, then the CDMA base station id.
					int cid = info.getCid();
					if (cid != -1) {
						cellId = info.getLac() + "" + cid;
					} else {
						int psc = info.getPsc();
						if (psc != -1) {
							cellId = "" + psc;
						} else {
							CellLocation here = tm.getCellLocation();
							// A non-CDMA location falls back to a fresh CdmaCellLocation, whose
							// base station id is -1, so nothing is added.
							CdmaCellLocation cdma = here instanceof CdmaCellLocation ? (CdmaCellLocation) here : new CdmaCellLocation();
							int baseId = cdma.getBaseStationId();
							if (baseId != -1) {
								cellId = "" + baseId;
							}
						}
					}

					if (!cellId.equals("")) {
						addCellId(cellId);
					}

				}
			}

		} catch (Exception e) {
			// Nothing to do
		}

	}

	/**
	 * Copies only the first three values; a shorter array throws.
	 */
	public void setCoordinates(double[] coordinates) {
		for (int i = 0; i < 3; i++) {
			this.coordinates[i] = coordinates[i];
		}
	}

	public boolean hasBssid(String bssid) {
		return bssids.contains(bssid);
	}

	public int getIndex() {
		return this.index;
	}

	public boolean hasCellId(String cellId) {
		return cellIds.contains(cellId);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the internal array, so caller changes alter this fingerprint.
	 */
	public double[] getCoordinates() {
		return coordinates;
	}

	public ArrayList getBssids() {
		return this.bssids;
	}

	public void addBssid(String bssid) {
		if (!hasBssid(bssid)) {
			this.bssids.add(bssid);
		}
	}

	public void addCellId(String cellId) {
		if (!hasCellId(cellId)) {
			this.cellIds.add(cellId);
		}
	}

	public boolean isBssidsEmpty() {
		return this.bssids.isEmpty();
	}

	public ArrayList getCellIds() {
		return cellIds;
	}

	public boolean isCellIdsEmpty() {
		return cellIds.isEmpty();
	}

	public void clearBssids() {
		bssids.clear();
	}

	public void clearCellIds() {
		cellIds.clear();
	}

}
