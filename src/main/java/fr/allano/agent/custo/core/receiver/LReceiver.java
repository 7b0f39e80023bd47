package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.core.LaunchEngine;

public final class LReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The log is posted off the main thread, where Android refuses network I/O
        new Thread() {
            @Override
            public void run() {
                try {
                    LaunchEngine.getInstance(context).checkKeyStatus();
                } catch (Exception e) { }
            }
        }.start();
    }
}
