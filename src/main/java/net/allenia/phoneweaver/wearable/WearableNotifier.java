/*
 * Pushes one notification-style data item to the wearable at "/watch-only". It carries a title, an
 * icon resource id, and the time text from SystemUtils as its content. The constructor stores the
 * title and icon and starts connecting. onConnected does the single put, and
 * NotificationResultCallback disconnects the client when the put completes. If connecting fails,
 * the error is logged and nothing is sent.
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

import java.util.Date;

import net.allenia.phoneweaver.util.SystemUtils;

public class WearableNotifier implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    static final String TAG = WearableNotifier.class.getSimpleName();
    private String title;
    private int iconResId;
    GoogleApiClient apiClient;
    private Context context;

    public WearableNotifier(Context context, String title, int iconResId) {
        this.context = context;
        this.title = title;
        this.iconResId = iconResId;
        apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        String time = SystemUtils.getTimeFormat(context);
        sendNotification(title, time, "/watch-only", iconResId);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "Failed to connect to Google API Client");
    }

    private void sendNotification(String title, String content, String notificationPath, int profIconResId) {
        // The connection is rechecked here. When it is down, the item is dropped and only an error
        // is logged.
        if (apiClient.isConnected()) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create(notificationPath);
            putDataMapReq.getDataMap().putString("content", content);
            putDataMapReq.getDataMap().putString("title", title);
            putDataMapReq.getDataMap().putInt("icon", profIconResId);
            // The millisecond timestamp makes every put differ from the last one, even for the
            // same title and icon.
            putDataMapReq.getDataMap().putLong("time", new Date().getTime());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, putDataReq)
                    .setResultCallback(new NotificationResultCallback(this));
        } else {
            Log.e(TAG, "buildWearableOnlyNotification(): no Google API Client connection");
        }
    }

}
