/*
 * Typed read, write and remove helpers over the app's default SharedPreferences. These hold the
 * flags, ids and slot entries used across the package, such as "sid", "aaid" and "bron". Every
 * method swaps a null context for MainApplication's context and swallows all exceptions. Writes
 * that cannot run are dropped without notice, and reads return their default.
 */
package fr.allano.agent.custo.companion.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.allano.agent.custo.MainApplication;

public final class PreferenceStore {
    public static void setBoolean(Context context, String key, boolean value) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean(key, value);
                // apply() updates the in-memory copy at once and saves to disk in the background,
                // so a read right after the call returns the new value.
                editor.apply();
            }
        } catch (Exception e) {
        }
    }

    public static void setInt(Context context, String key, int value) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt(key, value);
                editor.apply();
            }
        } catch (Exception e) {
        }
    }

    public static void setString(Context context, String key, String value) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(key, value);
                editor.apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The default is fixed at false, unlike getInt and getString, which take one from the caller.
     */
    public static boolean getBoolean(Context context, String key) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                // A key stored with another type makes getInt throw ClassCastException, and the
                // catch returns defaultValue: a "sid" saved as a string reads back as the default.
                return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
            }
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getString(Context context, String key, String defaultValue) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                // Returns defaultValue when the key is absent. An entry stored as "" comes back as
                // "", which the slot finders treat the same as absent.
                return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
            }
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void removeValue(Context context, String key) {
        try {
            if (context == null) {
                context = MainApplication.getAppContext();
            }
            if (context != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // The removal is applied like the setters, so a later get returns its default.
                editor.remove(key);
                editor.apply();
            }
        } catch (Exception e) {
        }
    }
}
