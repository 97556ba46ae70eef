/*
 * Sends the phone's selectable profiles to a connected wearable as one data item at "/watch-list".
 * The constructor first snapshots the profiles into three index-aligned lists and then starts
 * connecting the client. onConnected triggers the single put, and ProfileListResultCallback
 * disconnects the client once the put finishes. A failed connection is only logged, so nothing is
 * sent and no retry happens.
 */
package net.allenia.phoneweaver.wearable;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Date;

import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;

public class WearProfileListSender implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    static final String TAG = WearableNotifier.class.getSimpleName();
    GoogleApiClient apiClient;
    private Context context;
    private ArrayList profileNames = new ArrayList();
    private ArrayList profileIcons = new ArrayList();
    private ArrayList profileIds  = new ArrayList();

    public WearProfileListSender(Context context) {
        this.context = context;
        ProfileManager pm = new ProfileManager(context);
        addProfiles(pm);
        apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        sendProfileList("/watch-list");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "Failed to connect to Google API Client");
    }

    private void sendProfileList(String notificationPath) {

        // The connection is checked again because the put needs a live client. If the client is
        // not connected, the list is not sent and only an error is logged.
        if (apiClient.isConnected()) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create(notificationPath);
            putDataMapReq.getDataMap().putStringArrayList("profile_names", profileNames);
            putDataMapReq.getDataMap().putIntegerArrayList("profile_icons", profileIcons);
            putDataMapReq.getDataMap().putIntegerArrayList("profile_ids", profileIds);
            // The current time in milliseconds makes each put's payload differ from the previous
            // one, even when the profile list has not changed.
            putDataMapReq.getDataMap().putLong("time", new Date().getTime());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataReq)
                    .setResultCallback(new ProfileListResultCallback(this));
        } else {
            Log.e(TAG, "updateWearebleProfileList(): no Google API Client connection");
        }
    }

    /**
     * Asks for indices 0, 1, 2 and so on until getProfile returns null, so the first missing index
     * ends the scan. Only profiles that are both visible and enabled are kept.
     */
    private void addProfiles(ProfileManager pm) {
        int i = 0;
        Profile profile = pm.getProfile(i);
        while (profile != null) {
            if (profile.isVisible() && profile.isEnabled()) {
                profileNames.add(profile.getName());
                profileIcons.add(profile.getIcon());
                profileIds.add(profile.getId());
            }
            profile = pm.getProfile(++i);
        }
        // Trailing entry for the automatic profile selection
        profileNames.add(context.getString(R.string.phwauto2));
        // The auto entry always comes last, with icon -1 and id -2, and it keeps the three lists
        // the same length.
        profileIcons.add(-1);
        profileIds.add(-2);
    }

}
