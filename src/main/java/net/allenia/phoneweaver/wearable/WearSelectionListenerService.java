/*
 * Listens for data items the wearable writes at "/mobile-select" and switches the phone to the
 * profile id they carry. Each matching changed item starts its own ProfileActivator thread, so the
 * switch runs off the listener callback, and several events in one buffer may finish in any order.
 * The service holds a Wearable API client for its whole lifetime.
 */
package net.allenia.phoneweaver.wearable;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class WearSelectionListenerService extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = WearSelectionListenerService.class.getSimpleName();
    private GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is connected here and disconnected in onDestroy. Its connection callbacks
        // below do nothing.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        // Disconnects before super.onDestroy so that the client opened in onCreate does not
        // outlive the service.
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // 1 = changed data item
            if (event.getType() == 1) {
                DataItem item = event.getDataItem();
                // Only the path is compared, so items with this path are handled alike whichever
                // node wrote them.
                if ("/mobile-select".equals(item.getUri().getPath())) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    DataMap dataMap = dataMapItem.getDataMap();
                    // A data map without "profile_id" makes getInt return 0, and that id is then
                    // activated.
                    int profileId = dataMap.getInt("profile_id");
                    new ProfileActivator(this, profileId).start();
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
