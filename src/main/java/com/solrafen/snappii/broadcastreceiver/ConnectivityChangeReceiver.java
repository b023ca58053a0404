package com.solrafen.snappii.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.view.DataPreloadManager;
import com.solrafen.snappii.utils.Utils;

/**
 * Sends the queued submissions once the network is back and the app is not in offline mode.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every connectivity broadcast, so the service may be started many times; offline
        // mode blocks sending even with a network.
        if (Utils.isConnected() && !DataPreloadManager.getInstance().isOffline()) {
            context.startService(new Intent(context, OfflineSubmitService.class)
                    .setAction(OfflineSubmitService.getOfflineSubmitIntentAction(context)));
        }
    }
}
