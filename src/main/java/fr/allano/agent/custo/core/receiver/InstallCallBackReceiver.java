package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.core.installer.PackageInstaller;

public final class InstallCallBackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            CustoLogger.logNotice("InstallCallBackReceiver", "onReceive()");
            CustoLogger.logNotice("InstallCallBackReceiver", "STATUS : " + intent.getIntExtra("android.content.pm.extra.STATUS", 0));
            if (intent.getIntExtra("android.content.pm.extra.STATUS", 0) == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                PackageInstaller.pendingUserActionIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
                PackageInstaller.mPendingUserAction = true;
            }
            CustoLogger.logNotice("InstallCallBackReceiver", "MESSAGE : " + intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"));

            CustoLogger.logNotice("InstallCallBackReceiver", "installCallBack=true");
            PackageInstaller.installCallBack = true;
        } catch (Exception e) {
            CustoLogger.logNotice("InstallCallBackReceiver", e.getMessage());
        }
    }
}
