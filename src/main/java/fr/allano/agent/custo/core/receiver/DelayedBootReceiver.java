package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.core.LaunchEngine;

public final class DelayedBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LaunchEngine.getInstance(context).start();
        } catch (Exception e) { }
    }
}
