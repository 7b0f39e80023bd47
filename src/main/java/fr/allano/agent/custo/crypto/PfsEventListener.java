package fr.allano.agent.custo.crypto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.byt.pfsproxy.PfsProxyListener;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.core.LaunchEngine;
import fr.allano.agent.custo.core.receiver.PfsProxyReceiver;
import fr.allano.agent.custo.data.response.AddressParser;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Answers of the PFS proxy: once authenticated the address is asked for (request 17), its zip code
 * is stored as cp and the launch goes on; a refusal or a failed request lets it go on without.
 */
public final class PfsEventListener implements PfsProxyListener {

    private final Context context;

    public PfsEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAuthenticated(int mode, boolean success) {
        if (success) {
            DeviceUtil.fetchAddress(context);
        } else {
            CustoLogger.logDebug("PfsEventListener", "Authenticate : refused");
            goOn();
        }
    }

    @Override
    public void onResponse(int requestId, int status, String body) {
        if (requestId != 17) {
            return;
        }
        try {
            if (status == HttpURLConnection.HTTP_OK) {
                DeviceUtil.setCp(context, new AddressParser().parseZipCode(new JSONObject(body)));
            }
        } catch (Exception e) {
            CustoLogger.logDebug("PfsEventListener", "parseZipCode : Exception");
        }
        goOn();
    }

    private void goOn() {
        // Même PendingIntent que DeviceUtil.authenticate (code 1) pour annuler son alarme
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, PfsProxyReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
        LaunchEngine.getInstance(context).startIfConnected(PrefsUtil.getInt(context, "newLaunchState", 1));
    }
}
