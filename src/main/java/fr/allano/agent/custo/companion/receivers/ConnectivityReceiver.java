package fr.allano.agent.custo.companion.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.companion.network.CompanionUtil;
import fr.allano.agent.custo.companion.network.Logger;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;

/**
 * Registered by CompanionUtil.setConnectivityListening(true): once connected, starts again each
 * intent kept offline in the "i" slots, then stops listening.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logTrace("ConnectivityReceiver", "onReceive");
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null && NetworkUtil.isConnected(context)) {
                for (int slot = 0; slot < 100; slot++) {
                    String uri = PreferenceStore.getString(context, "i" + slot, "");
                    if (!uri.equals("")) {
                        try {
                            context.startService(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME));
                        } catch (Exception se) {
                            Logger.logError("ConnectivityReceiver", se);
                        }
                        PreferenceStore.removeValue(context, "i" + slot);
                    }
                }
                CompanionUtil.setConnectivityListening(context, false);
            }
        } catch (Exception e) {
            Logger.logError("CR", e);
        }
    }
}
