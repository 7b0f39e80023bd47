/*
 * Forwards any broadcast it receives to LaunchEngine.checkAppUpdated and silently drops any
 * exception raised on the way.
 */
package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.core.LaunchEngine;

public class AUReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            LaunchEngine.getInstance(context).checkAppUpdated();
        } catch (Exception e) { }
    }
}
