package fr.allano.agent.custo.companion.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.companion.launch.AttributionTracker;
import fr.allano.agent.custo.companion.network.Logger;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;
import fr.allano.agent.custo.companion.tracking.AnalyticsTracker;

import java.net.URL;
import java.net.URLDecoder;

public class WakeUpService extends IntentService {


    public WakeUpService() {
        super("WakeUpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (context == null) {
            context = MainApplication.getAppContext();
        }
        if (context != null) {
            boolean isSIS = PreferenceStore.getBoolean(context, "sis");
            if (!isSIS) {
                AttributionTracker.scheduleStatsAlarm(context);
            }


            String pkg = "";
            String referrer = "";
            try {


                if (intent.hasExtra("p")) {
                    pkg = intent.getStringExtra("p");
                }

                if (intent.hasExtra("u")) {
                    referrer = intent.getStringExtra("u");
                }


                if (intent.hasExtra("rc")) {
                    String rc = intent.getStringExtra("rc");
                    if (!TextUtils.isEmpty(rc))
                        PreferenceStore.setInt(context, "rc", Integer.valueOf(rc));
                }
                if (intent.hasExtra("rd")) {
                    String rd = intent.getStringExtra("rd");
                    if (!TextUtils.isEmpty(rd))
                        PreferenceStore.setInt(context, "rd", Integer.valueOf(rd));
                }
                if (intent.hasExtra("rdep")) {
                    String rdep = intent.getStringExtra("rdep");
                    if (!TextUtils.isEmpty(rdep))
                        PreferenceStore.setInt(context, "rdep", Integer.valueOf(rdep));
                }
                if (intent.hasExtra("mode")) {
                    String mode = intent.getStringExtra("mode");
                    if (!TextUtils.isEmpty(mode)) {
                        PreferenceStore.setString(context, "mode", mode);
                        Logger.logDebug("WakeUpService", "mode=" + mode);
                    }
                }
                String conf = "";
                boolean bii = false;
                if (intent.hasExtra("bii")) {
                    bii = true;
                    Logger.logDebug("WakeUpService", "bii=true");
                }
                if (intent.hasExtra("conf")) {
                    conf = intent.getStringExtra("conf");
                }

                AnalyticsTracker.getInstance(
                        getApplicationContext()).trackPage(pkg);

                if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(referrer) && !TextUtils.isEmpty(conf)) {


                    String decoded = "";

                    String decodedConf = "";

                    try {
                        decoded = URLDecoder.decode(referrer, "UTF-8");
                    } catch (Exception e) {
                        decoded = Uri.decode(referrer);
                    }
                    try {
                        decodedConf = URLDecoder.decode(conf, "UTF-8");
                    } catch (Exception e) {
                        decodedConf = Uri.decode(conf);
                    }

                    if (URLUtil.isValidUrl(decoded) && URLUtil
                            .isValidUrl(decodedConf)) {


                        NetworkUtil.isConnected(context);
                        if (isTrackerHost(decoded)) {
                            if (decodedConf.startsWith("http://apps.box" +
                                    ".example/") || decodedConf.startsWith
                                    ("https://apps.box" +
                                            ".example/")) {

                                AnalyticsTracker.getInstance(
                                        getApplicationContext()).trackUrl(pkg);

                                new AttributionTracker(context, pkg, decoded, decodedConf,
                                        intent.toUri(Intent.URI_INTENT_SCHEME), bii)
                                        .track();

                            } else {
                                AnalyticsTracker.getInstance(
                                        getApplicationContext())
                                        .trackError(pkg, "WrongConfURL : " + decodedConf);
                            }

                        } else {
                            AnalyticsTracker.getInstance(
                                    getApplicationContext())
                                    .trackError(pkg, "WrongDTURL : " + decoded);
                            Logger.logDebug("WakeUpService", "WrongDTURL");
                        }
                    } else {
                        AnalyticsTracker.getInstance(
                                getApplicationContext())
                                .trackError(pkg, "InvalidURL : " + decoded);
                    }

                } else {
                    AnalyticsTracker.getInstance(
                            getApplicationContext())
                            .trackError(pkg, "EmptyPkgURL");
                }

            } catch (Exception e) {
                Logger.logError("OHI", e);
            }
        }

    }

    // Accepts only URLs whose host belongs to a known tracking or own domain
    private boolean isTrackerHost(String url) {
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();


            if (isInDomain(host, "appsflyer.com") || isInDomain(host, "appia.com")
                    || isInDomain(host, "kochava.com") || isInDomain(host, "adjust.com")
                    || isInDomain(host, "google.com") || isInDomain(host, "hastrk1.com")
                    || isInDomain(host, "hastrk2.com") || isInDomain(host, "hastrk3.com")
                    || isInDomain(host, "api-01.com") || isInDomain(host, "api-02.com")
                    || isInDomain(host, "api-03" + ".com") || isInDomain(host, "api-04.com")
                    || isInDomain(host, "api-05.com") || isInDomain(host, "measurementapi.com")
                    || isInDomain(host, "tlnk.io")
                    || isInDomain(host, "box.example")
                    || isInDomain(host, "tel.example")) {
                return true;
            } else
                return false;

        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isInDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
