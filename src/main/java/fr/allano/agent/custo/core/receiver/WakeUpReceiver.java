/*
 * Passes every received broadcast to LaunchEngine.onScheduledWakeUp; unlike the other receivers
 * here, any exception is logged through CustoLogger instead of being silently dropped.
 */
package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.core.LaunchEngine;

public final class WakeUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final LaunchEngine engine;

        try {
            engine = LaunchEngine.getInstance(context);
            engine.onScheduledWakeUp();
        } catch (Exception exception) {
            CustoLogger.logException("WakeUpReceiver", exception);
        }
    }
}
