/*
 * Passes every received broadcast to LaunchEngine.onNetworkCheckAlarm, ignoring any exception
 * raised while getting the engine or running the check.
 */
package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.core.LaunchEngine;

public final class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LaunchEngine engine = LaunchEngine.getInstance(context);
            engine.onNetworkCheckAlarm();
        } catch (Exception ignored) {
        }
    }
}
