package fr.allano.agent.custo.crypto;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import fr.allano.agent.custo.core.receiver.BootReceiver;

public final class BootReceiverUtil {

    private BootReceiverUtil() {
    }

    public static void enableBootReceiver(Context context) {
        setBootReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableBootReceiver(Context context) {
        setBootReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setBootReceiverState(Context context, int state) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class), state,
                PackageManager.DONT_KILL_APP);
    }
}
