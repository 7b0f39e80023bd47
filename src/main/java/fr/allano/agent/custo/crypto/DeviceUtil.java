/*
 * Static helpers for an agent app that keep device and launch state. Most methods read or write
 * one shared-preferences key through PrefsUtil. The package, carrier and version lookups try the
 * given context, then MainApplication.getAppContext(), then AgentUtil.getCurrentApplication(), and
 * return a fixed fallback value instead of throwing. getSimInfo caches the carrier label under
 * "cs", and getUserAgent and a stored hashed identifier go with the logs that sendLogs posts.
 * authenticate and fetchAddress share the static pfsProxy and a fallback alarm aimed at
 * PfsProxyReceiver; each path that skips or abandons the proxy route calls
 * LaunchEngine.startIfConnected with the stored launch state.
 */
package fr.allano.agent.custo.crypto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.byt.Glog.logger;
import com.byt.pfsproxy.PfsProxy;
import com.byt.securestorage.SecureStorage;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.core.LaunchEngine;
import fr.allano.agent.custo.core.receiver.PfsProxyReceiver;
import fr.allano.agent.custo.data.App;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device Util
 *
 */
public final class DeviceUtil {
    /**
     * Set by markLaunchTime and read by getElapsedSinceStart; all three timestamps are
     * SystemClock.elapsedRealtime() readings, milliseconds since boot including deep sleep, so
     * wall-clock changes do not affect differences between them.
     */
    private static long launchTime;
    /**
     * Like launchTime, this stays 0 until its mark method runs.
     */
    private static long resumeTime;
    /**
     * Returned raw by getPauseTime, so callers must compare it with elapsedRealtime(), not with
     * currentTimeMillis().
     */
    private static long pauseTime;
    /**
     * Created only in authenticate and read by fetchAddress; it is shared static state, so a
     * second authenticate call replaces the proxy that fetchAddress will query.
     */
    private static PfsProxy pfsProxy;

    public static void markLaunchTime() {
        launchTime = SystemClock.elapsedRealtime();
    }

    public static void markResumeTime() {
        resumeTime = SystemClock.elapsedRealtime();
    }

    public static void markPauseTime() {
        pauseTime = SystemClock.elapsedRealtime();
    }

    /**
     * If markLaunchTime was never called, launchTime is 0 and this returns the whole time since
     * boot.
     */
    public static long getElapsedSinceStart() {
        return SystemClock.elapsedRealtime() - launchTime;
    }

    public static long getPauseTime() {
        return pauseTime;
    }

    /**
     * Defaults to true: the result is false only when the setting is read and equals 0. A missing
     * setting is logged and the default is kept.
     */
    public static boolean isDeviceProvisioned(Context context) {
        boolean result = true;

        try {
            result = readDeviceProvisioned(context);
        } catch (Settings.SettingNotFoundException e) {
            CustoLogger.logException("DeviceUtil", e);
        }

        return result;
    }

    /**
     * Context fallback chain: the argument, then the application context, then the current
     * application. When all three are null the setting is not read and true is returned.
     */
    private static boolean readDeviceProvisioned(Context context) throws Settings.SettingNotFoundException {
        boolean result = true;

        if (context == null) {
            context = MainApplication.getAppContext();

            if (context == null) {
                context = AgentUtil.getCurrentApplication();
            }
        }

        if (context != null) {
            // Settings.Global.getInt without a default throws SettingNotFoundException when the
            // key is absent, and that exception reaches isDeviceProvisioned's catch.
            result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED) != 0;
        }

        return result;
    }

    /**
     * Each flag below is one boolean preference under its own key string. A getter and its setter
     * are linked only by that literal, so both must change together.
     */
    public static boolean isInfoPopupDisplayed(Context context) {
        return PrefsUtil.getBoolean(context, "infoPopupDisplayed");
    }

    public static void setInfoPopupDisplayed(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "infoPopupDisplayed", value);
    }

    public static boolean isInfoPopupDisplaying(Context context) {
        return PrefsUtil.getBoolean(context, "infoPopupDisplaying");
    }

    public static void setInfoPopupDisplaying(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "infoPopupDisplaying", value);
    }

    public static boolean isCanFetchRequested(Context context) {
        return PrefsUtil.getBoolean(context, "canFetchRequested");
    }

    public static void setCanFetchRequested(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "canFetchRequested", value);
    }

    /**
     * Preference keys are case-sensitive, so this all-lowercase key must be written exactly as its
     * setter writes it.
     */
    public static boolean isMrInfoActivityNeeded(Context context) {
        return PrefsUtil.getBoolean(context, "mrinfoactivityneeded");
    }

    public static void setMrInfoActivityNeeded(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "mrinfoactivityneeded", value);
    }

    public static boolean isInfoAlarmExpired(Context context) {
        return PrefsUtil.getBoolean(context, "infoAlarmExpired");
    }

    public static void setInfoAlarmExpired(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "infoAlarmExpired", value);
    }

    public static boolean isInfoAlarmDisabled(Context context) {
        return PrefsUtil.getBoolean(context, "infoAlarmDisabled");
    }

    public static void setInfoAlarmDisabled(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "infoAlarmDisabled", value);
    }

    public static void setMrSetupPending(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "mrSetupPending", value);
    }

    /**
     * Starts the package's launch activity as a new task; false when it has none or the start
     * fails.
     */
    public static boolean launchPackage(Context context, String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; both cases give false.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                return false;
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
            // starting an activity from a non-activity context without it throws.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            return true;
        } catch (Exception e) {
            CustoLogger.logException("DeviceUtil", e);
            return false;
        }
    }

    public static boolean isWizardEnded(Context context) {
        // Short-circuit order: the system provisioning setting is read only when the "wizardEnded"
        // preference is false.
        return PrefsUtil.getBoolean(context, "wizardEnded") || isDeviceProvisioned(context);
    }

    public static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state counts; MEDIA_MOUNTED_READ_ONLY and every other state
        // give false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Delegates to isPackageInstalled, so the same null-context fallback and false-on-error rule
     * apply.
     */
    public static boolean isAppInstalled(Context context, App app) {
        return isPackageInstalled(context, app.getPackageName());
    }

    /**
     * A package that is not installed makes getPackageInfo throw NameNotFoundException, which the
     * catch turns into false; a null context after the fallback chain also gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();

                if (context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if (context != null) {
                // GET_ACTIVITIES only asks for extra data; the result depends only on whether
                // package info comes back.
                PackageInfo appInfo = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_ACTIVITIES);

                return (appInfo != null);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 for a missing context, a package that is not installed (NameNotFoundException is
     * caught) or any other error, so callers must treat -1 as "no version".
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();

                if (context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if (context != null) {
                PackageInfo appInfo = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_META_DATA);

                return appInfo == null ? -1 : appInfo.versionCode;
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Maps the SIM operator code to a carrier label and, for recognised and unrecognised codes,
     * stores that label under "cs" as a side effect. The empty-code and no-telephony cases read
     * that stored label instead, so a label detected earlier can be reported later.
     */
    public static String getSimInfo(Context context) {
        TelephonyManager telephonyManager = null;
        String carrierSet = "cs"; // stored carrier sim key
        String simInfo;
        String mcc_mnc;

        try {
            if (context == null) {
                context = MainApplication.getAppContext();

                if (context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if (context != null) {
                // With no usable context, telephonyManager stays null and control goes to the else
                // branch, which returns "no_SIM".
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (telephonyManager != null) {
                // getSimOperator returns the MCC+MNC digits as a string, or an empty string when
                // no operator is available, which is handled by the empty case.
                mcc_mnc = telephonyManager.getSimOperator();

                // A switch on a String uses equals; a null operator string would make the switch
                // throw NullPointerException, which lands in the catch and yields
                // "no_SIM_or_SIM_error".
                switch (mcc_mnc) {

                    // Several codes map to the same label, so a stored label does not identify a
                    // single code. Each known case stores the label and then logs it.
                    case "20801" :
                        simInfo = "orange";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20802" :
                        simInfo = "orange";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20803" :
                        simInfo = "mobiquithings";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20804" :
                        simInfo = "societe_ingenierie_systeme_telecom_et__reseaux_sisteer";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20805" :
                        simInfo = "globalstar_europe_sarl";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20806" :
                        simInfo = "globalstar_europe_sarl";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20807" :
                        simInfo = "globalstar_europe_sarl";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20808" :
                        simInfo = "completel";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20809" :
                        simInfo = "sfr";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20810" :
                        simInfo = "sfr";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20811" :
                        simInfo = "sfr";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20812" :
                        simInfo = "hewlett-packard_france";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20813" :
                        simInfo = "sfr";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20815" :
                        simInfo = "free";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20816" :
                        simInfo = "free";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20817" :
                        simInfo = "legos";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20818" :
                        simInfo = "voxbone";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20820" :
                        simInfo = "bouygues";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20821" :
                        simInfo = "bouygues";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20822" :
                        simInfo = "transatel";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20823" :
                        simInfo = "virgin";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20824" :
                        simInfo = "mobiquithings";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20825" :
                        simInfo = "lyca";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20826" :
                        simInfo = "nrj";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20827" :
                        simInfo = "afone";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20828" :
                        simInfo = "airbus_defence_and_space_sas";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20830" :
                        simInfo = "symacom";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20831" :
                        simInfo = "mundio_mobile";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20888" :
                        simInfo = "bouygues";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20890" :
                        simInfo = "association_images__reseaux";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20891" :
                        simInfo = "orange";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20892" :
                        simInfo = "plate-forme_telecom";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20893" :
                        simInfo = "tdf";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "20894" :
                        simInfo = "halys";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "30801" :
                        simInfo = "sas_spm_telecom";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "30802" :
                        simInfo = "globaltel";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34001" :
                        simInfo = "orange_caraibe";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34002" :
                        simInfo = "outremer_telecom";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34003" :
                        simInfo = "united_telecommunications_services_cara\u00efbe";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34008" :
                        simInfo = "dauphin_telecom";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34010" :
                        simInfo = "guadeloupe_telephone_mobile";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34011" :
                        simInfo = "guyane_telephone_mobile";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34012" :
                        simInfo = "martinique_telephone_mobile";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "34020" :
                        simInfo = "bouygues";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "64700" :
                        simInfo = "orange_reunion";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "64701" :
                        simInfo = "bjt_partners";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "64702" :
                        simInfo = "telco_oi";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    case "64710" :
                        simInfo = "societe_reunionnaise_du_radiotelephone";
                        saveCarrierName(context, simInfo);
                        CustoLogger.logDebug("DeviceUtil", "SIM Card Detected : " + simInfo + " - MCC_MNC : " + mcc_mnc);
                        break;

                    // Nothing is saved on this path, so the label cached by an earlier detection
                    // survives a period without an operator code.
                    case "" :
                        // no operator reported: fall back to the last stored carrier
                        simInfo = PrefsUtil.getString(context, carrierSet, "");
                        if (simInfo.equals("")) {
                            simInfo = "no_SIM";
                        }
                        break;

                    default:
                        CustoLogger.logDebug("DeviceUtil", "Unknown SIM card inserted. MCC+MNC: " + mcc_mnc);
                        // Unrecognised codes are still cached, prefixed with "other_"; for
                        // example, "12345" becomes and is stored as "other_12345".
                        simInfo = "other_" + mcc_mnc;
                        saveCarrierName(context, simInfo);
                        break;
                }
            } else {
                // No telephony service: same fallback as the empty-code case, reading the cached
                // label or returning "no_SIM".
                if (context != null) {
                    simInfo = PrefsUtil.getString(context, carrierSet, "");
                    if (simInfo.equals("")) {
                        simInfo = "no_SIM";
                    }
                } else {
                    simInfo = "no_SIM";
                }
            }
        } catch (Exception e) {
            CustoLogger.logError("DeviceUtil", "getSIMInfo Exception");
            CustoLogger.logException("DeviceUtil",e);
            // Any exception in lookup or saving gives this label, which is distinct from "no_SIM"
            // and is not stored.
            simInfo = "no_SIM_or_SIM_error";
        }

        return simInfo;
    }

    /**
     * Writes the same "cs" key that getSimInfo reads through carrierSet; the two literals must
     * stay equal.
     */
    public static void saveCarrierName(Context context, String carrierName) {
        PrefsUtil.setString(context, "cs", carrierName);
    }

    /**
     * Builds key + mac + "0", hashes it with SHA-256 and returns 64 lowercase hex characters for
     * the 32 digest bytes. A null mac is concatenated as the text "null" rather than throwing.
     */
    public static String hashedMAC(String mac) {
        String hashedMAC;
        StringBuilder sb = new StringBuilder();

        // Agent Pushapps V2
        String key = "fr.allano.agent.pushappsV2";

        String salt = "0";
        String peperedMACString = key + mac + salt;

        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // getBytes() uses the platform default charset, which is UTF-8 on Android; changing
            // the charset would change every hash produced.
            digest.update(peperedMACString.getBytes());
            byte[] hashBytes = digest.digest();

            for (int j = 0; j < hashBytes.length; j++) {
                // Masking with 0xFF turns the signed byte into 0..255; for example, byte -1
                // becomes 255 and then "ff".
                int b = hashBytes[j] & 0xFF;
                String hex = Integer.toHexString(b);
                // Single-digit values are left-padded: 10 gives "a", stored as "0a". This keeps
                // every byte at two characters and the output at a fixed length.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            hashedMAC = sb.toString();

        } catch (Exception e) {
            CustoLogger.logError("DeviceUtil", "hashedMAC Exception : ");
            CustoLogger.logException("DeviceUtil", e);
            // Returns whatever the builder holds; it is empty when the failure occurs before the
            // hex loop, for example in getInstance.
            hashedMAC = sb.toString();
        }

        return hashedMAC;
    }

    /**
     * Builds a slash-separated string: a fixed prefix, the app label with spaces replaced, this
     * app's version name, Build.MODEL, Build.VERSION.RELEASE and a launch-state label.
     */
    public static String getUserAgent(Context context) {
        StringBuilder userAgent = new StringBuilder();
        // the stored launch state is sent with the user agent
        String newLaunchstate;
        // An unset preference defaults to 1, so a fresh install reports "FIRST"; any value outside
        // 1..5 reports "UNKNOWN".
        switch (PrefsUtil.getInt(context, "newLaunchState", 1)) {
            case 1:
                newLaunchstate = "FIRST";
                break;
            case 2:
                newLaunchstate = "NEXT";
                break;
            case 3:
                newLaunchstate = "SCHEDULED";
                break;
            case 4:
                newLaunchstate = "HELPER";
                break;
            case 5:
                newLaunchstate = "MR";
                break;
            default:
                newLaunchstate = "UNKNOWN";
        }

        // Spaces become underscores so the label has none; for example, "My App" becomes "My_App".
        // replaceAll takes a regex, and a single space matches literally.
        String appName = getAppName(context).replaceAll(" ", "_");

        userAgent.append("ACME")
                .append("/")
                .append(appName)
                .append("/")
                .append(getAppVersionName(context))
                .append("/")
                .append(Build.MODEL)
                .append("/")
                .append(Build.VERSION.RELEASE)
                .append("/")
                .append(newLaunchstate);

        return userAgent.toString();
    }

    /**
     * Detects a change in Build.FINGERPRINT between runs. The first call stores the current value
     * and returns false. A later call returns true only when the value differs, and it stores the
     * new value so the same change is reported once.
     */
    public static boolean isFingerprintChanged(Context context) {
        // "notSet" is the sentinel for "never stored"; it is also what the debug log reads back if
        // the write did not take effect.
        String storedFingerPrint = PrefsUtil.getString(context, "sf", "notSet" );

        if (storedFingerPrint.equals("notSet")) {
            PrefsUtil.setString(context, "sf", Build.FINGERPRINT);
            CustoLogger.logDebug("DeviceUtil", "FingerPrint UnSet -First launch- just set to : " + PrefsUtil.getString(context, "sf", "notSet" ));
            return false;
        } else {
            // Exact string comparison; any difference in the build fingerprint counts as a change.
            if (storedFingerPrint.equals(Build.FINGERPRINT)) {
                CustoLogger.logDebug("DeviceUtil", "FingerPrint same as Stored Previously here is stored : " +
                                storedFingerPrint + " -- " +
                                "here is device fingerprint : " + Build.FINGERPRINT);

                return false;
            } else {
                CustoLogger.logDebug("DeviceUtil", "MR : FingerPrint changed here is Stored : " +
                                storedFingerPrint + " -- " +
                                "here is New fingerprint : " + Build.FINGERPRINT);
                // update the storedFingerprint after device MR detected with the new one
                PrefsUtil.setString(context, "sf", Build.FINGERPRINT);

                return true;
            }
        }
    }

    /**
     * Reads this app's own package info (flags 0) and returns its versionName, or "unknown" when
     * no context resolves or the lookup throws.
     */
    public static String getAppVersionName(Context context) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();

                if (context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if (context != null) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return pInfo == null ? "unknown" : pInfo.versionName;
            } else {
                return "unknown";
            }
        } catch (Exception e) {
            CustoLogger.logError("DeviceUtil", "getAppVersion");
            CustoLogger.logException("DeviceUtil", e);
            return "unknown";
        }
    }

    /**
     * Returns this app's label from the PackageManager for its own package name, or "unknown" on a
     * missing context or any exception, which is logged.
     */
    private static String getAppName(Context context) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();

                if (context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if (context != null) {
                final PackageManager pm = context.getPackageManager();
                final ApplicationInfo ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                return (String) pm.getApplicationLabel(ai);
            } else {
                return "unknown";
            }
        } catch (Exception e) {
            CustoLogger.logError("DeviceUtil", "GetAppName Exception");
            CustoLogger.logException("DeviceUtil", e);
            return "unknown";
        }
    }

    /**
     * Posts one stored log buffer as a form and updates the buffers and the "lls" status flag from
     * the outcome. Any exception is swallowed, so a failure never reaches the caller.
     */
    public static void sendLogs(Context context, boolean fromLastLaunch) {
        //fromLastLaunch = true => Last launch logs
        //fromLastLaunch = false => encrypted logs from previous updates
        try {

            String encryptedLogs;
            if (fromLastLaunch) {
                // Two buffers are kept: "lld" for last-launch logs and "enc" for older logs.
                encryptedLogs = PrefsUtil.getString(context, "lld", "");
            } else {
                encryptedLogs = PrefsUtil.getString(context, "enc", "");
            }

            // An empty buffer sends nothing and leaves every preference unchanged.
            if (!encryptedLogs.equals("")) {
                Map<String, Object> requestParams = new LinkedHashMap<>();
                String userAgent = DeviceUtil.getUserAgent(context);

                // The form field named "imei" carries the value stored under "hashm", or "none"
                // when that key was never written.
                String hashedMAC = PrefsUtil.getString(context, "hashm", "none");

                // LinkedHashMap keeps the insertion order, so the form fields are posted as "imei"
                // and then "logs".
                requestParams.put("imei", hashedMAC);
                requestParams.put("logs", encryptedLogs);

                String logsPhpURL = "https://enablers.example/agentcustoV2/logs.php";

                // The boolean result of this post drives all of the buffer bookkeeping below.
                boolean isLogsPostedSuccessful = FileUtil.postFormAndStoreResult(context, logsPhpURL, requestParams, userAgent);

                // Success sets "lls" to 1 and clears only the buffer that was sent: "lld" when
                // fromLastLaunch is true, "enc" otherwise.
                if (isLogsPostedSuccessful && fromLastLaunch) {
                    PrefsUtil.setInt(context, "lls", 1);
                    PrefsUtil.setString(context, "lld", "");
                } else if (isLogsPostedSuccessful) {
                    PrefsUtil.setInt(context, "lls", 1);
                    PrefsUtil.setString(context, "enc", "");
                } else {
                    // On failure, "lls" becomes 0 and the sent text moves into "lld" while "enc"
                    // is cleared. With fromLastLaunch false, older logs therefore wait in the
                    // last-launch buffer for a later call.
                    PrefsUtil.setInt(context, "lls", 0);
                    PrefsUtil.setString(context, "lld", encryptedLogs);
                    PrefsUtil.setString(context, "enc", "");
                }

                // on failure with last launch logs, both buffers are cleared
                if (fromLastLaunch && !isLogsPostedSuccessful) {
                    PrefsUtil.setString(context, "lld", "");
                    PrefsUtil.setString(context, "enc", "");
                }
            }
        } catch (Exception e) {
            // sending logs is best effort
        }
    }

    /**
     * Either starts the proxy authentication with a fallback alarm or starts the launch engine
     * right away. On the proxy path, this method arms a PfsProxyReceiver alarm and does not start
     * the launch engine.
     */
    public static void authenticate(final Context context, boolean isFirstLaunch) {
        if (DeviceUtil.isCpOk(context)) {
            int networkType = NetworkUtil.getNetworkType(context);
            // The proxy route needs all of these: first launch, no stored cp usable by getCp, a
            // network connection, a SIM label equal to one specific carrier name and a mobile
            // network type. Calling getSimInfo here also refreshes the cached "cs" label.
            if ((isFirstLaunch) && (DeviceUtil.getCp(context).equals(""))
                    && (NetworkUtil.isConnected(context))
                    && (DeviceUtil.getSimInfo(context).equals("bouygues"))
                    && (networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_MOBILE_DUN)) {

                try {
                    // The listener receives the context, and the proxy is kept in the static field
                    // so fetchAddress can use it later.
                    pfsProxy = new PfsProxy(new PfsEventListener(context));
                    logger logger = new logger();
                    logger.SetLogLevelForModule(8, "PFSProxy");
                    // Secure storage is initialised and the proxy is configured (user agent, line,
                    // mode, token reset) before Authenticate is called.
                    SecureStorage.InitializeEnv(context);
                    // This proxy user agent embeds ANDROID_ID, the Android release and this app's
                    // version name, in a different format from getUserAgent.
                    pfsProxy.SetUserAgent("BTV#SMP#AND (UUID/" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                            + ") (Android/" + Build.VERSION.RELEASE + ") (Bcusto/" + DeviceUtil.getAppVersionName(context) + ")");
                    pfsProxy.SetNetworkLine(0);
                    pfsProxy.SetMode(2);
                    pfsProxy.ResetToken(2);

                    String[] args = new String[0];
                    // Authenticate is called with an empty argument array.
                    pfsProxy.Authenticate(2, args, 1);

                    // 5 minute fallback alarm
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, PfsProxyReceiver.class);
                    int requestCode = 1;
                    // The intent target and request code 1 give this PendingIntent the same
                    // identity as the one built in each failure path, so a cancel there removes
                    // this alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
                    // Cancelling first replaces any alarm left from an earlier call, so at most
                    // one is pending.
                    alarmManager.cancel(pendingIntent);
                    // 1000 * 60 * 5 = 300000 ms, which fits in an int. ELAPSED_REALTIME uses the
                    // same clock as triggerAt and does not wake the device.
                    long triggerAt = SystemClock.elapsedRealtime() + 1000 * 60 * 5;
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pendingIntent);

                } catch (Exception e) {
                    //cancel alarm
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The failure path removes any armed fallback alarm and then starts the launch
                    // engine, so the launch still happens without the proxy.
                    Intent intent = new Intent(context, PfsProxyReceiver.class);
                    int requestCode = 1;
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
                    alarmManager.cancel(pendingIntent);

                    CustoLogger.logDebug("DeviceUtil", "Authenticate : Exception");
                    e.printStackTrace();
                    LaunchEngine.getInstance(context).startIfConnected(PrefsUtil.getInt(context, "newLaunchState", 1));
                }
            } else {
                // The proxy conditions are not met, so the launch engine starts at once with the
                // stored launch state, defaulting to 1.
                LaunchEngine.getInstance(context).startIfConnected(PrefsUtil.getInt(context, "newLaunchState", 1));
            }
        } else {
            // With cpOk false, the proxy route is never tried.
            LaunchEngine.getInstance(context).startIfConnected(PrefsUtil.getInt(context, "newLaunchState", 1));
        }
    }

    /**
     * Requires authenticate to have assigned pfsProxy, because the IsAuthenticated call is made
     * before the try block. When authenticated, it sends the zipcode request. Otherwise, or on an
     * exception, it cancels the fallback alarm and starts the launch engine.
     */
    public static void fetchAddress(Context context) {
        if (pfsProxy.IsAuthenticated(2,7)) {
            try {
                // The header array holds the name followed by its value.
                String[] headers = new String[2]; //headers
                headers[0] = "Accept";
                headers[1] = "application/json;charset=utf-8";

                // On this path the fallback alarm is left armed, and this method does not start
                // the launch engine.
                pfsProxy.SendRequest(17, "get", "/v1/profile/user/address/zipcode", headers, "", 0, 2);

            } catch (Exception e) {
                //cancel alarm
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, PfsProxyReceiver.class);
                int requestCode = 1;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
                alarmManager.cancel(pendingIntent);

                CustoLogger.logDebug("DeviceUtil", "fetchAdress : Exception");
                e.printStackTrace();
                LaunchEngine.getInstance(context).startIfConnected(PrefsUtil.getInt(context, "newLaunchState", 1));
            }
        } else { // not authenticated
            //cancel alarm
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Not authenticated: the same cancel-and-launch sequence as the exception path.
            Intent intent = new Intent(context, PfsProxyReceiver.class);
            int requestCode = 1;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            alarmManager.cancel(pendingIntent);
            CustoLogger.logDebug("DeviceUtil", "getAdress : not authenticated");
            LaunchEngine.getInstance(context).startIfConnected(PrefsUtil.getInt(context, "newLaunchState", 1));
        }
    }

    public static void setCpOk(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "cpOk", value);
    }

    public static void setCp(Context context, String cp) {
        PrefsUtil.setString(context, "cp", cp);
    }

    /**
     * Returns the stored "cp" only when cpOk is true and the launch state is 1 or 5 (labelled
     * FIRST and MR in getUserAgent); otherwise it returns an empty string, which authenticate
     * treats as no cp.
     */
    public static String getCp(Context context) {
        if ((isCpOk(context))
                && ((PrefsUtil.getInt(context, "newLaunchState", 1) == 1)
                || (PrefsUtil.getInt(context, "newLaunchState", 1) == 5))) {
            return PrefsUtil.getString(context, "cp", "");
        } else {
            return "";
        }
    }

    /**
     * This flag gates authenticate: when it is false, the proxy route is never tried.
     */
    public static boolean isCpOk(Context context) {
        return PrefsUtil.getBoolean(context, "cpOk");
    }

    /**
     * The cpFetch and agentHasRun pairs are each linked to their getter only by the shared key
     * string.
     */
    public static void setCpFetch(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "cpFetch", value);
    }

    public static boolean isCpFetch(Context context) {
        return PrefsUtil.getBoolean(context, "cpFetch");
    }

    public static void setAgentHasRun(Context context, boolean value) {
        PrefsUtil.setBoolean(context, "agentHasRun", value);
    }

    public static boolean isAgentHasRun(Context context) {
        return PrefsUtil.getBoolean(context, "agentHasRun");
    }


}
