/*
 * Reads the device's current network state and returns fixed values instead of throwing.
 * getBearer, isConnected and getNetworkType fall back to the application context when given null.
 * All three start from ConnectivityManager's active network, and getBearer also asks
 * TelephonyManager for the mobile radio type. getMacAddress reads a named interface through
 * java.net.
 */
package fr.allano.agent.custo.companion.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;

import fr.allano.agent.custo.MainApplication;

public final class NetworkUtil {
    /**
     * Returns "WIFI", a mobile generation label, "NOTRETRIEVED" for other network types or when
     * there is no context, or "EXCEPTION" on any failure.
     */
    public static String getBearer(Context ctx) {
        try {
            if (ctx == null) {
                ctx = MainApplication.getAppContext();
            }
            if (ctx != null) {
                // A device with no active network makes getActiveNetworkInfo return null; the
                // resulting exception is caught and reported as "EXCEPTION".
                int type = ((ConnectivityManager) ctx.getSystemService("connectivity")).getActiveNetworkInfo().getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                }
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    // "phone" is the value of Context.TELEPHONY_SERVICE, as "connectivity" above
                    // is Context.CONNECTIVITY_SERVICE.
                    int networkType = ((TelephonyManager) ctx.getSystemService("phone")).getNetworkType();
                    // Switch labels match by value, so the default in the middle still catches
                    // only unlisted types. HSPA, for example, yields "NOTLISTED" followed by its
                    // numeric code, and LTE yields "4G".
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            return "INCONNU";
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return "3G";
                        default:
                            return "NOTLISTED" + networkType;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "4G";
                    }
                }
            }
            return "NOTRETRIEVED";
        } catch (Exception e) {
            Logger.logDebug("NetworkUtil", "Error when trying to fetch bearer. NullPointerException caught. Error : " + e);
            Logger.logDebug("NetworkUtil", "Usually this issue is raised because no bearer is available yet. Doesn't need to report");
            return "EXCEPTION";
        }
    }

    /**
     * True only when an active network exists, is connected and is not roaming, so a roaming
     * connection counts as offline. A missing context or any exception gives false.
     */
    public static boolean isConnected(Context context) {
        boolean connected = false;
        try {
            Logger.logDebug("NetworkUtil", "isConnected");
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null) {
                    Logger.logDebug("NetworkUtil", ni.getType() + "-----" + ni.isConnected() + "-----" + ni.isRoaming());
                } else {
                    Logger.logDebug("NetworkUtil", "NetworkInfo NULL");
                }
                // The Logger methods have empty bodies, so none of these log lines affects the
                // result; only the check below does.
                Logger.logInfo("test", "ni is not null : " + (ni != null));
                if (ni != null) Logger.logInfo("test", "ni is Connected : " + ni.isConnected());
                if (ni != null) {
                    Logger.logInfo("test", "ni.toString() : " + ni.toString());
                }
                if (ni != null) {
                    Logger.logInfo("test", "ni.isConnected() = " + ni.isConnected() + " - ni.isRoaming() = " + ni.isRoaming() + " - ni.getDetailedState() = " + ni.getDetailedState());
                } else {
                    Logger.logInfo("test", "ni == null");
                }
                if (ni != null && ni.isConnected() && !ni.isRoaming()) {
                    connected = true;
                }
            } else {
                Logger.logDebug("NetworkUtil", "context null");
            }
        } catch (Exception e) {
            Logger.logError("IC", e);
        }
        return connected;
    }

    /**
     * The active network's ConnectivityManager type, -1 without one.
     */
    public static int getNetworkType(Context context) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            // If the fallback context is also null, this call throws and the catch returns -1, as
            // for no active network.
            NetworkInfo ni = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (ni != null) {
                return ni.getType();
            }
        } catch (Exception e) {
            Logger.logError("NT", e);
        }
        return -1;
    }

    /**
     * The hardware address of the interface as "aa:bb:..", "" when unavailable.
     */
    public static String getMacAddress(Context context, String iface) {
        try {
            // getByName returns null for an unknown interface name, which falls into the same
            // empty-string case as a missing address.
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder address = new StringBuilder();
            for (byte b : mac) {
                if (address.length() > 0) {
                    address.append(':');
                }
                // Formatter prints a negative byte as its unsigned value, so -85 becomes "ab" and
                // the bytes 0x02 and -85 give "02:ab".
                address.append(String.format("%02x", b));
            }
            return address.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
