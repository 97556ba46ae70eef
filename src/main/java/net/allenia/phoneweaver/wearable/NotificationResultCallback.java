package net.allenia.phoneweaver.wearable;

import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

/**
 * Logs a failed put from WearableNotifier. A successful put is silent. Either way the notifier's
 * client is disconnected.
 */
class NotificationResultCallback implements ResultCallback {
    final WearableNotifier notifier;

    NotificationResultCallback(WearableNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onResult(Result result) {
        // The raw Result is cast, so it must be the DataItemResult returned by putDataItem.
        onResult((DataApi.DataItemResult) result);
    }

    public void onResult(DataApi.DataItemResult dataItemResult) {
        if (!dataItemResult.getStatus().isSuccess()) {
            Log.e(notifier.TAG, "buildWearableOnlyNotification(): Failed to set the data, "
                    + "status: " + dataItemResult.getStatus().getStatusCode());
        }
        // the one item is sent, so this notifier's client is done
        notifier.apiClient.disconnect();
    }
}
