package net.allenia.phoneweaver.wearable;

import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

/**
 * Logs a failed put of the profile list. A successful put is silent. Either way the sender's
 * client is disconnected.
 */
class ProfileListResultCallback implements ResultCallback {
    final WearProfileListSender sender;

    ProfileListResultCallback(WearProfileListSender sender) {
        this.sender = sender;
    }

    @Override public void onResult(Result result) {
        // The cast assumes the result comes from putDataItem.
        onResult((DataApi.DataItemResult) result);
    }

    public void onResult(DataApi.DataItemResult dataItemResult) {
        if (!dataItemResult.getStatus().isSuccess()) {
            Log.e(sender.TAG, "updateWearebleProfileList(): Failed to set the data, "
                    + "status: " + dataItemResult.getStatus().getStatusCode());
        }
        // the list is sent, so this sender's client is done
        sender.apiClient.disconnect();
    }
}
