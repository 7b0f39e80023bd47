package fr.allano.agent.custo.crypto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class HomeScreenDetector {

    private HomeScreenDetector() {
    }

    /**
     * True when the top task belongs to the default home app.
     */
    public static boolean isHomeRunning(Context context) {
        try {
            ResolveInfo home = context.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            return home != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && tasks.get(0).topActivity.getPackageName().equals(home.activityInfo.packageName);
        } catch (Exception e) {
            return false;
        }
    }
}
