/*
 * Records the result of a package installer session callback in static fields of PackageInstaller.
 * When the status asks for user action, the nested confirmation intent is stored and
 * mPendingUserAction is set. In every case that does not throw, uninstallCallBack is then set to
 * true, after the stored intent.
 */
package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.core.installer.PackageInstaller;

public final class UninstallCallBackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            CustoLogger.logNotice("UninstallCallBackReceiver", "onReceive()");
            // A missing status extra reads as 0, which the platform defines as STATUS_SUCCESS, so
            // it never counts as pending user action.
            CustoLogger.logNotice("UninstallCallBackReceiver", "STATUS : " + intent.getIntExtra("android.content.pm.extra.STATUS", 0));
            if (intent.getIntExtra("android.content.pm.extra.STATUS", 0) == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                PackageInstaller.pendingUserActionIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
                PackageInstaller.mPendingUserAction = true;
            }
            CustoLogger.logNotice("UninstallCallBackReceiver", "MESSAGE : " + intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"));

            CustoLogger.logNotice("UninstallCallBackReceiver", "uninstallCallBack=true");
            // Set last, so by the time this flag is true any pending-action intent has already
            // been stored; an exception earlier skips it and only logs the message.
            PackageInstaller.uninstallCallBack = true;
        } catch (Exception e) {
            CustoLogger.logNotice("UninstallCallBackReceiver", e.getMessage());
        }
    }
}
