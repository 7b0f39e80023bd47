package fr.allano.agent.custo.companion.screen;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import fr.allano.agent.custo.PrefsUtil;

public class ScreenUtil {
    private static  final CharSequence CHANNEL_NAME = "companion_channel_name";

    // Only checks the real interactive state when enabled by the second flag of the "hl" preference;
    // otherwise the screen is assumed to be on.
    public static boolean isScreenOn(Context context) {
        String numbers = PrefsUtil.getString(context, "hl", "");
        // Checks the real state only on API level 28 or higher and when "hl" has at least two
        // characters with "1" second. For example "01" checks, while "0" and "10" report on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && !numbers.equals("") && numbers.length() > 1 && numbers.substring(1, 2).equals("1")) {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isInteractive();
        }
        return true;
    }
}
