package fr.allano.agent.custo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.allano.agent.custo.crypto.AgentUtil;

/**
 * Wrappers over the default shared preferences. Each resolves a null context through
 * MainApplication, then AgentUtil. Each swallows every exception, so setters may silently write
 * nothing and getters may return the default.
 */
public final class PrefsUtil {
    public PrefsUtil() {
        super();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean(key, value);
                // apply updates memory at once and writes to disk in the background, so a crash
                // right after may lose the value.
                editor.apply();
            }
        }
        catch(Exception e) {
        }
    }

    public static void setInt(Context context, String key, int value) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt(key, value);
                editor.apply();
            }
        }
        catch(Exception e) {
        }
    }

    public static void setLong(Context context, String key, long value) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putLong(key, value);
                editor.apply();
            }
        }
        catch(Exception e) {
        }
    }

    public static void setString(Context context, String key, String value) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(key, value);
                editor.apply();
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Returns false when the key is missing, no context resolves or the read fails.
     */
    public static boolean getBoolean(Context context, String key) {
        boolean returnVal = false;
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                returnVal = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
            }
        }
        catch(Exception e) {
        }

        return returnVal;
    }

    /**
     * errRet is returned for a missing key, no context, or a read error such as the key holding
     * another type.
     */
    public static int getInt(Context context, String key, int errRet) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                errRet = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, errRet);
            }
        }
        catch(Exception e) {
        }

        return errRet;
    }

    /**
     * errRet is returned for a missing key, no context, or a read error.
     */
    public static long getLong(Context context, String key, long errRet) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                errRet = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, errRet);
            }
        }
        catch(Exception e) {
        }

        return errRet;
    }

    /**
     * errRet is returned for a missing key, no context, or a read error. A stored null value also
     * comes back as null.
     */
    public static String getString(Context context, String key, String errRet) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                errRet = PreferenceManager.getDefaultSharedPreferences(context).getString(key, errRet);
            }
        }
        catch(Exception e) {
        }

        return errRet;
    }
}
