package fr.allano.agent.custo.companion.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.companion.network.CompanionUtil;
import fr.allano.agent.custo.companion.network.Logger;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;
import fr.allano.agent.custo.companion.screen.ScreenUtil;

public final class ScreenOnReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.logTrace("ScreenOnReceiver", "onReceive");
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }


            if (context != null) {
                boolean val = ScreenUtil.isScreenOn(context);


                if (val) {
                    for (int up = 0; up < 100; up++) {


                        String pkg = PreferenceStore.getString(context, "j" + up, "");
                        String referrer = PreferenceStore.getString(context, "k" + up, "");
                        String bii = PreferenceStore.getString(context, "m" + up, "");
                        if (!pkg.equals("") && !referrer.equals("") && !bii.equals("")) {

                            Logger.logTrace("ScreenOnReceiver", up + "345");

                            Intent mPingIntent = new Intent();

                            mPingIntent.setClassName("fr.allano.agent.companion", "fr.allano.agent.companion.services.BroadcasterService");
                            mPingIntent.putExtra("pkg", pkg);
                            mPingIntent.putExtra("referrer", referrer);
                            if (bii.equals("1")) {
                                mPingIntent.putExtra("bii", "bii");
                            }
                            mPingIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                            try {
                                context.startService(mPingIntent);
                            } catch (Exception se) {
                                Logger.logError("ScreenOnReceiver", se);
                            }
                            PreferenceStore.removeValue(context, "j" + up);
                            PreferenceStore.removeValue(context, "k" + up);
                            PreferenceStore.removeValue(context, "m" + up);

                        }
                    }

                    try {
                        CompanionUtil.setScreenListening(context, false);
                    } catch (Exception ose) {
                        Logger.logError("NR-Disable-In", ose);
                    }

                }

            } else {
                Logger.logTrace("NR", "Context is Null");

            }
        } catch (Exception e) {
            Logger.logError("NR", e);
        }

    }
}
