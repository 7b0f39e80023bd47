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
                if (ScreenUtil.isScreenOn(context)) {
                    for (int slot = 0; slot < 100; slot++) {


                        String pkg = PreferenceStore.getString(context, "j" + slot, "");
                        String referrer = PreferenceStore.getString(context, "k" + slot, "");
                        String bii = PreferenceStore.getString(context, "m" + slot, "");
                        if (!pkg.equals("") && !referrer.equals("") && !bii.equals("")) {

                            Logger.logTrace("ScreenOnReceiver", slot + "345");

                            Intent pingIntent = new Intent();

                            pingIntent.setClassName("fr.allano.agent.companion", "fr.allano.agent.companion.services.BroadcasterService");
                            pingIntent.putExtra("pkg", pkg);
                            pingIntent.putExtra("referrer", referrer);
                            if (bii.equals("1")) {
                                pingIntent.putExtra("bii", "bii");
                            }
                            pingIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                            try {
                                context.startService(pingIntent);
                            } catch (Exception se) {
                                Logger.logError("ScreenOnReceiver", se);
                            }
                            PreferenceStore.removeValue(context, "j" + slot);
                            PreferenceStore.removeValue(context, "k" + slot);
                            PreferenceStore.removeValue(context, "m" + slot);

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
