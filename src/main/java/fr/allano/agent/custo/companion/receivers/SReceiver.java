package fr.allano.agent.custo.companion.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.companion.network.Logger;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;

public class SReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logTrace("SReceiver","called");
		PreferenceStore.setBoolean(context, "sis", false);
		if (NetworkUtil.isConnected(context)) {

			Logger.logTrace("SReceiver","sending");
		}
	}
}
