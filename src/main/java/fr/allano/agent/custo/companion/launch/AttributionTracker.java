package fr.allano.agent.custo.companion.launch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import fr.allano.agent.custo.companion.network.CompanionUtil;
import fr.allano.agent.custo.companion.network.Logger;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.companion.network.SiteIdResolver;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;
import fr.allano.agent.custo.companion.receivers.SReceiver;
import fr.allano.agent.custo.companion.screen.ScreenUtil;
import fr.allano.agent.custo.companion.tracking.AnalyticsTracker;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Follows an app's click URL to the referrer it leads to, and hands the referrer to the companion's
 * BroadcasterService.
 */
public class AttributionTracker {

    private final Context context;
    private final String pkg;
    private final String referrerUrl;
    private final String confUrl;
    private final String intentUri;
    private final boolean bii;

    public AttributionTracker(Context context, String pkg, String referrerUrl, String confUrl, String intentUri, boolean bii) {
        this.context = context;
        this.pkg = pkg;
        this.referrerUrl = referrerUrl;
        this.confUrl = confUrl;
        this.intentUri = intentUri;
        this.bii = bii;
    }

    /**
     * Sets "sis" and a one-shot alarm, a day later, to SReceiver, which clears it.
     */
    public static void scheduleStatsAlarm(Context context) {
        PreferenceStore.setBoolean(context, "sis", true);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, SReceiver.class), 0);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, pi);
    }

    public void track() {
        try {
            if (!NetworkUtil.isConnected(context)) {
                // Hors ligne : l'intent est rejoué par ConnectivityReceiver au retour du réseau
                PreferenceStore.setString(context, "i" + CompanionUtil.findFreeSlotI(context), intentUri);
                CompanionUtil.setConnectivityListening(context, true);
                return;
            }
            String url = CompanionUtil.buildUrl(context, referrerUrl, PreferenceStore.getString(context, "aaid", ""),
                    SiteIdResolver.resolveSiteId(context));
            int tries = PreferenceStore.getInt(context, "rc", 3);
            int delay = PreferenceStore.getInt(context, "rd", 2);
            String referrer = null;
            for (int t = 0; t < tries && referrer == null; t++) {
                if (t > 0) {
                    Thread.sleep(delay * 1000L);
                }
                referrer = followToReferrer(url, PreferenceStore.getInt(context, "rdep", 5));
            }
            AnalyticsTracker.getInstance(context).trackReferrer(pkg, referrer != null ? referrer : "NoReferrer");
            request(confUrl);
            if (referrer != null) {
                handOver(referrer);
            }
        } catch (Exception e) {
            Logger.logError("AT", e);
        }
    }

    /**
     * Requests the URL one hop at a time, at most maxHops, until a hop carries a referrer query
     * value; null when none does.
     */
    private String followToReferrer(String url, int maxHops) {
        try {
            for (int hop = 0; hop < maxHops && url != null; hop++) {
                String referrer = Uri.parse(url).getQueryParameter("referrer");
                if (referrer != null && !referrer.isEmpty()) {
                    return referrer;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                url = location == null ? null : new URI(url).resolve(location).toString();
            }
        } catch (Exception e) {
            Logger.logError("ATR", e);
        }
        return null;
    }

    private void request(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            Logger.logError("ATC", e);
        }
    }

    /**
     * At once when the screen is on, as ScreenOnReceiver does; else kept in the j/k/m slots for the
     * next screen-on.
     */
    private void handOver(String referrer) {
        if (ScreenUtil.isScreenOn(context)) {
            Intent pingIntent = new Intent();
            pingIntent.setClassName("fr.allano.agent.companion", "fr.allano.agent.companion.services.BroadcasterService");
            pingIntent.putExtra("pkg", pkg);
            pingIntent.putExtra("referrer", referrer);
            if (bii) {
                pingIntent.putExtra("bii", "bii");
            }
            pingIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.startService(pingIntent);
            AnalyticsTracker.getInstance(context).trackIntent(pkg, referrer);
        } else {
            int slot = CompanionUtil.findFreeSlotJ(context);
            PreferenceStore.setString(context, "j" + slot, pkg);
            PreferenceStore.setString(context, "k" + slot, referrer);
            PreferenceStore.setString(context, "m" + slot, bii ? "1" : "0");
            CompanionUtil.setScreenListening(context, true);
        }
    }
}
