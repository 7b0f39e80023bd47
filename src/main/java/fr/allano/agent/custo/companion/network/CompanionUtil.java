/*
 * Builds tracking URLs and manages two runtime broadcast receivers, keeping their state in
 * preferences. buildUrl appends or rewrites a device id, a timestamp, the device model and a site
 * id, in that order. When no site id is passed, it reads the "sid" preference that SiteIdResolver
 * writes. The two slot finders scan numbered preference keys for the first empty one. The
 * listening toggles keep each receiver in a static field and mirror its registration in an int
 * flag in PreferenceStore, so enable and disable calls pair through that shared state.
 */
package fr.allano.agent.custo.companion.network;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;
import fr.allano.agent.custo.companion.receivers.ConnectivityReceiver;
import fr.allano.agent.custo.companion.receivers.ScreenOnReceiver;
import fr.allano.agent.custo.companion.tracking.AnalyticsTracker;

public class CompanionUtil {

    private static ScreenOnReceiver screenOnReceiver;
    private static ConnectivityReceiver connectivityReceiver;

    /**
     * Each step appends to the result of the step before it, so a siteId already in url is
     * rewritten in place while one added here comes last. An empty or null aaid skips the device
     * id step. Every new parameter is joined with "&", so url is expected to carry a query string
     * already.
     */
    public static String buildUrl(Context mContext, String url, String aaid, int siteId) {
        String TAG = "ModU";
        String url2 = url + "";
        if (!TextUtils.isEmpty(aaid)) {
            if (url2.contains("bytel_device_id=")) {
                // Takes "bytel_device_id=" and its value, up to the next parameter, and puts aaid
                // as the value of that parameter.
                String bytelDeviceIdString = url2.substring(url2.indexOf("bytel_device_id="));
                if (bytelDeviceIdString.contains("&")) {
                    bytelDeviceIdString = bytelDeviceIdString.substring(0, bytelDeviceIdString.indexOf("&"));
                }
                Logger.logTrace("ModU", "bytelDeviceIdString : " + bytelDeviceIdString);
                // substring(0, 15) is exactly "bytel_device_id", so only the old value is swapped:
                // "a?bytel_device_id=x1&b=2" with aaid "z9" becomes "a?bytel_device_id=z9&b=2".
                // String.replace changes every occurrence of that parameter text.
                url2 = url2.replace(bytelDeviceIdString, bytelDeviceIdString.substring(0, 15) + "=" + aaid);
            } else {
                // Without a device id parameter, the aaid is added as a new parameter rather than
                // replacing anything.
                url2 = url2 + "&" + "aaid" + "=" + aaid;
            }
            Logger.logTrace("ModU", "AAID : " + url2);
        }
        // The wall-clock time in milliseconds at the moment of the call.
        String url3 = url2 + "&ts" + "=" + String.valueOf(System.currentTimeMillis());
        Logger.logTrace("ModU", "TS : " + url3);
        String URL = url3 + "&model" + "=" + Build.MODEL;
        Logger.logTrace("ModU", "Model : " + URL);
        int effectiveSiteId = 0;
        // A siteId of 0 means use the "sid" preference saved by SiteIdResolver; if that is also 0,
        // 9511 is used.
        if (siteId == 0) {
            effectiveSiteId = PreferenceStore.getInt(mContext, "sid", 0);
        } else {
            effectiveSiteId = siteId;
        }
        Logger.logTrace(TAG, "SiteID : " + effectiveSiteId);
        // Worked example: siteId 0 with a stored sid of 1234 turns "a?siteId=5&x=1" into
        // "a?siteId=1234&x=1", and a URL with no siteId gets "&siteId=1234" at the end.
        if (effectiveSiteId != 0) {
            if (URL.contains("siteId=")) {
                int siteIdStart = URL.indexOf("siteId=");
                // "siteId=" and its value, up to the next parameter or the end of the URL.
                int end = URL.indexOf("&", siteIdStart);
                String siteIdString = URL.substring(siteIdStart, end < 0 ? URL.length() : end);
                Logger.logTrace(TAG, "siteIdString : " + siteIdString);
                URL = URL.replace(siteIdString, "siteId=" + effectiveSiteId);
            } else {
                URL = URL + "&siteId=" + effectiveSiteId;
            }
        } else if (URL.contains("siteId=")) {
            int siteIdStart = URL.indexOf("siteId=");
            int end = URL.indexOf("&", siteIdStart);
            String siteIdString = URL.substring(siteIdStart, end < 0 ? URL.length() : end);
            Logger.logTrace(TAG, "siteIdString : " + siteIdString);
            URL = URL.replace(siteIdString, "siteId=9511");
        } else {
            URL = URL + "&siteId=9511";
        }
        Logger.logTrace(TAG, "URL : " + URL);
        return URL;
    }

    /**
     * Returns the lowest k from 0 to 99 whose "i"+k preference is missing or empty. With i0 and i1
     * set and i2 unset, it returns 2. A full range, a missing context or a failed read also give
     * 0, so 0 alone does not prove that slot 0 is free.
     */
    public static int findFreeSlotI(Context mContext) {
        try {
            if (mContext == null) {
                mContext = MainApplication.getAppContext();
            }
            if (mContext != null) {
                int k = 0;
                while (k < 100) {
                    if (!PreferenceStore.getString(mContext, "i" + k, "").equals("")) {
                        k++;
                    } else {
                        return k;
                    }
                }
                return 0;
            }
            return 0;
        } catch (Exception ex) {
            Logger.logError("FNFS", ex);
            return 0;
        }
    }


    /**
     * Same scan as findFreeSlotI over the "j"+k keys, with the same 0 result for a full range, a
     * missing context or an error.
     */
    public static int findFreeSlotJ(Context mContext) {
        try {
            if (mContext == null) {
                mContext = MainApplication.getAppContext();
            }
            if (mContext != null) {
                int k = 0;
                while (k < 100) {
                    if (!PreferenceStore.getString(mContext, "j" + k, "").equals("")) {
                        k++;
                    } else {
                        return k;
                    }
                }
                return 0;
            }
            return 0;
        } catch (Exception ex) {
            Logger.logError("FNFS", ex);
            return 0;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which the catch turns
     * into false; a found package gives true.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        boolean installed = false;
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                return context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES) != null;
            }
            // Reached only when no context is available: the lookup is reported through the
            // tracker and false is returned.
            AnalyticsTracker.getInstance(context).trackError(packagename, "Context Null");
            return installed;
        } catch (Exception ex) {
            Logger.logError("PI", ex);
            return false;
        }
    }


    /**
     * Registration state is kept in the "bron" flag so repeated calls do not register twice. The
     * receiver itself lives in a static field, which is lost with the process while the flag
     * survives, so a new process registers again.
     */
    public static void setConnectivityListening(Context mContext, boolean enable) {
        try {
            if (enable) {
                // Registers when the stored flag is off or this process holds no receiver.
                // Otherwise the call does nothing, so repeated enables add no second registration.
                if (!isConnectivityRegistered(mContext) || connectivityReceiver == null) {
                    // The flag is written before registering, so it reads as registered even if
                    // registerReceiver then throws.
                    saveConnectivityRegistered(mContext, true);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    intentFilter.setPriority(100);
                    connectivityReceiver = new ConnectivityReceiver();
                    mContext.registerReceiver(connectivityReceiver, intentFilter);
                    return;
                }
                return;
            }
            // Enable and disable must use the same context. unregisterReceiver throws
            // IllegalArgumentException for a receiver not registered on that context, and the
            // catch then skips clearing the field and the flag.
            if (connectivityReceiver != null) {
                mContext.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
            // The flag is cleared even when no receiver was held, so the next enable registers
            // again.
            saveConnectivityRegistered(mContext, false);
        } catch (Exception ex) {
            Logger.logError("ENR", ex);
        }
    }

    /**
     * Same toggle as setConnectivityListening, for SCREEN_ON broadcasts, with its state in the
     * "scon" flag.
     */
    public static void setScreenListening(Context mContext, boolean enable) {
        try {
            if (enable) {
                if (!isScreenRegistered(mContext) || screenOnReceiver == null) {
                    saveScreenRegistered(mContext, true);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.intent.action.SCREEN_ON");
                    intentFilter.setPriority(100);
                    screenOnReceiver = new ScreenOnReceiver();
                    mContext.registerReceiver(screenOnReceiver, intentFilter);
                    return;
                }
                return;
            }
            if (screenOnReceiver != null) {
                mContext.unregisterReceiver(screenOnReceiver);
                screenOnReceiver = null;
            }
            saveScreenRegistered(mContext, false);
        } catch (Exception ex) {
            Logger.logError("ENR", ex);
        }
    }


    /**
     * Counts as registered only when "scon" holds exactly 1; an unset key reads as 0 and so as not
     * registered.
     */
    private static boolean isScreenRegistered(Context context) {
        boolean registered = true;
        Logger.logTrace("FetchUtil", " : " + PreferenceStore.getInt(context, "scon", 0));
        if (PreferenceStore.getInt(context, "scon", 0) != 1) {
            registered = false;
        }
        return registered;
    }

    private static void saveScreenRegistered(Context context, boolean registered) {
        if (registered) {
            PreferenceStore.setInt(context, "scon", 1);
        } else {
            PreferenceStore.setInt(context, "scon", 0);
        }
    }

    /**
     * Same check as isScreenRegistered, against the "bron" flag.
     */
    private static boolean isConnectivityRegistered(Context context) {
        boolean registered = true;
        Logger.logTrace("FetchUtil", " : " + PreferenceStore.getInt(context, "bron", 0));
        if (PreferenceStore.getInt(context, "bron", 0) != 1) {
            registered = false;
        }
        return registered;
    }

    private static void saveConnectivityRegistered(Context context, boolean registered) {
        if (registered) {
            PreferenceStore.setInt(context, "bron", 1);
        } else {
            PreferenceStore.setInt(context, "bron", 0);
        }
    }
}
