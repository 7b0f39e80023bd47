/*
 * Fills a shared m instance with a fixed set of tagged fields and calls its b() for each tracked
 * event. getInstance creates the single instance lazily from an application context. The
 * constructor also loads the advertising id from the "aaid" preference or starts AdIdTask to fetch
 * it. AdIdTask reads the id off the main thread, saves real ids, and puts the result or a fallback
 * label into adId when it completes. Each track method reads the "mode" preference and the bearer
 * at call time, so every event reflects the state at that moment.
 */
package fr.allano.agent.custo.companion.tracking;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.a.a.m;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.companion.network.Logger;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;

public class AnalyticsTracker {
    /**
     * Created by the first getInstance call that yields a context, then shared; it stays null
     * while no context is available.
     */
    private static AnalyticsTracker analyticsTracker = null;
    private final int timeoutMs = 3550;
    private final int retryCount = 5;
    private final boolean enabled = true;
    /**
     * Holds either a real advertising id or a label set on failure, such as "exception2" or
     * "limited".
     */
    private String adId = "";
    private Context context;
    private m tracker;

    private AnalyticsTracker(Context context) {
        this.context = context;
        // timeoutMs and retryCount go to m's constructor, and c() is called on it before any field
        // is set.
        this.tracker = new m(timeoutMs, retryCount, context);
        this.tracker.c();
        if (TextUtils.isEmpty(this.adId)) {
            try {
                this.adId = PreferenceStore.getString(context, "aaid", "");
                if (TextUtils.isEmpty(this.adId)) {
                    // Runs only when no id was saved earlier. The fetch is asynchronous, so adId
                    // stays empty until AdIdTask completes.
                    fetchAdvertisingId();
                }
            } catch (Exception e) {
                this.adId = "exception3";
            }
        }
    }

    /**
     * May return null: a null context makes getApplicationContext throw, the catch swallows it,
     * and no instance has been created yet. Callers must check the result before use.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (analyticsTracker == null) {
            try {
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = MainApplication.getAppContext();
                    if (appContext == null) {
                        appContext = MainApplication.getAppContext();
                    }
                }
                if (appContext != null) {
                    analyticsTracker = new AnalyticsTracker(appContext);
                }
            } catch (Exception e) {
            }
        }
        return analyticsTracker;
    }

    /**
     * Every track method sets the same fields and then calls b(), holding this tracker so that
     * hits from two threads do not mix; they differ only in the UNIVERS
     * value and which argument goes to PAGECATEGORIE. MODE_BOOT and PARCOURS both carry the "mode"
     * preference, which is empty when unset.
     */
    public synchronized void trackPage(String page) {
        String mode = PreferenceStore.getString(this.context, "mode", "");
        String model = Build.MODEL;
        // getBearer runs for every event, so the bearer is current, and "EXCEPTION" is sent when
        // no network is active.
        String bearer = NetworkUtil.getBearer(this.context);
        this.tracker.a("#SITE#", "B.Custo");
        this.tracker.a("#UNIVERS#", "boot_compagnon");
        this.tracker.a("#PARCOURS#", mode);
        this.tracker.a("#PAGECATEGORIE#", page);
        this.tracker.a("#PAGE#", page);
        this.tracker.a("#XT_SITE_ID#", "595300");
        this.tracker.a("#ENV#", "PROD");
        this.tracker.a("#MODE_BOOT#", mode);
        this.tracker.a("#BEARER#", bearer);
        this.tracker.a("#OS#", "Android");
        this.tracker.a("#VERSION_TCK#", "1");
        this.tracker.b();
    }

    public synchronized void trackUrl(String page) {
        String mode = PreferenceStore.getString(this.context, "mode", "");
        String model = Build.MODEL;
        String bearer = NetworkUtil.getBearer(this.context);
        this.tracker.a("#SITE#", "B.Custo");
        this.tracker.a("#UNIVERS#", "url_compagnon");
        this.tracker.a("#PARCOURS#", mode);
        this.tracker.a("#PAGECATEGORIE#", page);
        this.tracker.a("#PAGE#", page);
        this.tracker.a("#XT_SITE_ID#", "595300");
        this.tracker.a("#ENV#", "PROD");
        this.tracker.a("#MODE_BOOT#", mode);
        this.tracker.a("#BEARER#", bearer);
        this.tracker.a("#OS#", "Android");
        this.tracker.a("#VERSION_TCK#", "1");
        this.tracker.b();
    }

    public synchronized void trackError(String category, String page) {
        String mode = PreferenceStore.getString(this.context, "mode", "");
        String model = Build.MODEL;
        String bearer = NetworkUtil.getBearer(this.context);
        this.tracker.a("#SITE#", "B.Custo");
        this.tracker.a("#UNIVERS#", "erreur_compagnon");
        this.tracker.a("#PARCOURS#", mode);
        this.tracker.a("#PAGECATEGORIE#", category);
        this.tracker.a("#PAGE#", page);
        this.tracker.a("#XT_SITE_ID#", "595300");
        this.tracker.a("#ENV#", "PROD");
        this.tracker.a("#MODE_BOOT#", mode);
        this.tracker.a("#BEARER#", bearer);
        this.tracker.a("#OS#", "Android");
        this.tracker.a("#VERSION_TCK#", "1");
        this.tracker.b();
    }

    public synchronized void trackReferrer(String category, String page) {
        String mode = PreferenceStore.getString(this.context, "mode", "");
        String model = Build.MODEL;
        String bearer = NetworkUtil.getBearer(this.context);
        this.tracker.a("#SITE#", "B.Custo");
        this.tracker.a("#UNIVERS#", "referrer_compagnon");
        this.tracker.a("#PARCOURS#", mode);
        this.tracker.a("#PAGECATEGORIE#", category);
        this.tracker.a("#PAGE#", page);
        this.tracker.a("#XT_SITE_ID#", "595300");
        this.tracker.a("#ENV#", "PROD");
        this.tracker.a("#MODE_BOOT#", mode);
        this.tracker.a("#BEARER#", bearer);
        this.tracker.a("#OS#", "Android");
        this.tracker.a("#VERSION_TCK#", "1");
        this.tracker.b();
    }

    public synchronized void trackIntent(String category, String page) {
        String mode = PreferenceStore.getString(this.context, "mode", "");
        String model = Build.MODEL;
        String bearer = NetworkUtil.getBearer(this.context);
        this.tracker.a("#SITE#", "B.Custo");
        this.tracker.a("#UNIVERS#", "intent_compagnon");
        this.tracker.a("#PARCOURS#", mode);
        this.tracker.a("#PAGECATEGORIE#", category);
        this.tracker.a("#PAGE#", page);
        this.tracker.a("#XT_SITE_ID#", "595300");
        this.tracker.a("#ENV#", "PROD");
        this.tracker.a("#MODE_BOOT#", mode);
        this.tracker.a("#BEARER#", bearer);
        this.tracker.a("#OS#", "Android");
        this.tracker.a("#VERSION_TCK#", "1");
        this.tracker.b();
    }

    /**
     * AsyncTask.execute must be called on the main thread. If it throws, adId is set to
     * "exception2" instead.
     */
    public void fetchAdvertisingId() {
        try {
            new AdIdTask().execute(new Void[0]);
        } catch (Exception e) {
            this.adId = "exception2";
        }
    }

    /**
     * An inner (non-static) class, so each task reaches its AnalyticsTracker to store the result
     * and to report errors.
     */
    public class AdIdTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return fetchId(params);
        }

        @Override
        protected void onPostExecute(String id) {
            // onPostExecute runs on the main thread, so adId is written there and not from the
            // background thread.
            storeAdId(id);
        }

        /**
         * Runs on the background thread, as AdvertisingIdClient.getAdvertisingIdInfo must not be
         * called on the main thread.
         */
        protected String fetchId(Void... params) {
            String id;
            try {
                Context context = MainApplication.getAppContext();
                if (context != null) {
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (advertisingIdInfo != null) {
                        id = advertisingIdInfo.getId();
                        boolean isLimitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
                        Logger.logTrace("GAA", "I : " + id + " LIM : " + isLimitAdTrackingEnabled);
                        if (isLimitAdTrackingEnabled) {
                            Logger.logTrace("GAA", "AA use is Limited by User");
                            // With limit-ad-tracking on, the real id is discarded and "limited" is
                            // returned instead.
                            id = "limited";
                        } else if (TextUtils.isEmpty(id)) {
                            Logger.logTrace("GAA", "AA is Null");
                            id = "notfound1";
                        }
                        // The length check keeps fallback labels out of the preference: "limited"
                        // has 7 characters and "notfound1" has 9, while an id in the usual
                        // 36-character UUID form passes.
                        if (!TextUtils.isEmpty(id) && id.length() > 12) {
                            PreferenceStore.setString(context, "aaid", id);
                        }
                    } else {
                        id = "notfound2";
                    }
                } else {
                    id = "notfound3";
                }
            } catch (Exception e) {
                id = "exception1";
                // The error event is sent from the background thread. trackError is synchronized,
                // so its fields cannot mix with another event's.
                AnalyticsTracker.this.trackError("companion", "GetAAIDError");
            }
            return id;
        }

        protected void storeAdId(String id) {
            AnalyticsTracker.this.adId = id;
        }
    }
}
