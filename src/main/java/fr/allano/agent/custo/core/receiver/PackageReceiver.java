/*
 * Passes the whole received intent to LaunchEngine.onPackageEvent, which works out the event from
 * it; any exception is swallowed without logging.
 */
package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.core.LaunchEngine;

public final class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final LaunchEngine engine = LaunchEngine.getInstance(context);
            engine.onPackageEvent(intent);
        } catch (Exception e) {
        }
    }
}
