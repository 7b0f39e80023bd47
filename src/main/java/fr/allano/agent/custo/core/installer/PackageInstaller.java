/*
 * Installs and uninstalls packages through the platform's session-based PackageInstaller, using
 * one shared instance built on an application context. To install, the APK is copied into a
 * session, which is committed with a broadcast IntentSender aimed at InstallCallBackReceiver.
 * installPackage and uninstallPackage then poll the static callback flags every 500 ms for up to
 * five minutes. After that they judge the outcome by querying the device's package state.
 * installCusto only commits and returns. Each flag is reset before its request is sent, so an
 * earlier callback cannot end a new wait.
 */
package fr.allano.agent.custo.core.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.core.installer.util.PILock;
import fr.allano.agent.custo.core.receiver.InstallCallBackReceiver;
import fr.allano.agent.custo.core.receiver.UninstallCallBackReceiver;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class PackageInstaller {

    private Method install;
    private Method uninstall;
    private PackageManager pm;
    private Context context;

    private static final String PM_INSTALL_METHOD = "installPackage";
    private static final String PM_UNINSTALL_METHOD = "deletePackage";
    private static final int INSTALL_REPLACE_EXISTING = 2;

    /**
     * Created lazily by getInstance and left null if no context could be found, so a later call
     * tries again.
     */
    private static PackageInstaller instance;

    private static final String TAG = "PackageInstaller";

    // Flags set by the install / uninstall callback receivers
    public static volatile boolean installCallBack = false;
    public static volatile boolean uninstallCallBack = false;
    /**
     * Cleared at the start of uninstallPackage and read after its wait, together with
     * pendingUserActionIntent.
     */
    public static volatile boolean mPendingUserAction= false;
    /**
     * Started by uninstallPackage when a user confirmation is pending and the caller allows it.
     */
    public static Intent pendingUserActionIntent = null;


    public static PackageInstaller getInstance(Context context) {
        if(instance == null) {
            try {
                // The application context is preferred so the long-lived singleton keeps no
                // reference to a shorter-lived component context.
                Context contextInstance=context.getApplicationContext();
                if(contextInstance==null) contextInstance=MainApplication.getAppContext();
                if(contextInstance==null) contextInstance=AgentUtil.getCurrentApplication();

                // If all three sources give null, or one of them throws, no instance is created
                // and this call returns null.
                if (contextInstance != null) {
                    instance = new PackageInstaller(contextInstance);
                }
            }
            catch(Exception e) {
                CustoLogger.logError(TAG, "PkInstaller Exception");
                CustoLogger.logException(TAG, e);
            }
        }
        return instance;
    }

    private PackageInstaller(Context context) {
        pm = context.getPackageManager();
        this.context = context;
    }

    /**
     * Installation de l'application via une session du PackageInstaller.
     * @param filePath le chemin du fichier apk
     * @param packageName le nom du package
     * @return true si l'installation s'est bien passée
     */
    public boolean installPackage(final String filePath, String packageName) {
        PILock lock = new PILock();

        Uri packageURI = Uri.fromFile(new File(filePath));
        InputStream in = null;
        OutputStream out = null;
        android.content.pm.PackageInstaller.Session session = null;
        try {
            in = new FileInputStream(new File(filePath));
            final android.content.pm.PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            // A full-install session replaces the whole package, and setAppPackageName ties the
            // session to the expected package name.
            final android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);

            final int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            // Offset 0 and length -1 open the session file for a stream of unknown size.
            out = session.openWrite("custo", 0, -1);
            // Copies the APK in 64 KiB chunks until read signals end of file with -1.
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // The written bytes are flushed to storage before the session is committed.
            session.fsync(out);
            in.close();
            out.close();

            installCallBack = false;
            // Read before commit because success later needs a strictly higher version code: with
            // 10 before and 10 after, the method returns false.
            int versionBefore = DeviceUtil.getPackageVersionCode(context, packageName);
            session.commit(createIntentSender(context, sessionId));

            final long startTime = SystemClock.elapsedRealtime();

            // Wait up to 5 minutes for the install callback
            while ((installCallBack==false) && (SystemClock.elapsedRealtime()<startTime+(1000*60*5))) {
                // At 500 ms per poll, the five-minute window allows about 600 polls.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    CustoLogger.logError(TAG, "packageInstaller : Thread Sleep Interrupted");
                    CustoLogger.logException(TAG, e);
                    // Restores the interrupt status so the caller can still see it, then stops
                    // waiting and falls through to the state check.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The result comes from device state, not from the flag, so a timeout and an early
            // callback are judged the same way. The log text names five minutes in both cases.
            if (!DeviceUtil.isPackageInstalled(context, packageName) || DeviceUtil.getPackageVersionCode(context, packageName)<=versionBefore)  {
                CustoLogger.logError(TAG, packageName + " Install NOK after 5 minutes");
                return false;
            }
            CustoLogger.logTrace(TAG, packageName + " Install OK");
        } catch (IOException e) {
            CustoLogger.logError(TAG, "Install App Invocation or Lock Exception");
            CustoLogger.logException(TAG, e);
            closeQuietly(in, out, session);
            return false;

        }
        return true;
    }

    private static IntentSender createIntentSender(Context context, int sessionId) {
        // Using sessionId as the request code gives each session its own PendingIntent.
        return PendingIntent.getBroadcast(context, sessionId, new Intent(context, InstallCallBackReceiver.class), 0).getIntentSender();
    }

    private static IntentSender createUninstallIntentSender(Context context) {
        // Uses the fixed request code 0, so every uninstall shares the same PendingIntent.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, UninstallCallBackReceiver.class), 0).getIntentSender();
    }

    // Releases what a failed APK copy left open: both streams, and the session, which is abandoned.
    private static void closeQuietly(InputStream in, OutputStream out, android.content.pm.PackageInstaller.Session session) {
        // Errors while closing the streams are ignored. The session is abandoned anyway because
        // that step sits outside this try.
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException e) {
        }
        if (session != null) session.abandon();
    }

    /**
     * Runs the same copy and commit as installPackage, but it neither resets nor waits for the
     * callback flag and returns nothing. A failure is only logged.
     */
    public void installCusto(final String filePath) {
        PILock lock = new PILock();
        Uri packageURI = Uri.fromFile(new File(filePath));
        InputStream in = null;
        OutputStream out = null;
        android.content.pm.PackageInstaller.Session session = null;

        try {
            in = new FileInputStream(new File(filePath));
            final android.content.pm.PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            final android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The package name is fixed to this agent's own package instead of being passed in.
            params.setAppPackageName("fr.allano.agent.custo");

            final int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            out = session.openWrite("custo", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            session.fsync(out);
            in.close();
            out.close();
            session.commit(createIntentSender(context, sessionId));

        } catch (IOException e) {
            CustoLogger.logError(TAG, "Install Custo Invocation or Lock Exception");
            CustoLogger.logException(TAG, e);
            closeQuietly(in, out, session);
        }
    }

    /**
     * Désinstallation de l'application via le PackageInstaller.
     * @param packageName le nom du package
     * @param mIsIconWaitEndWizard indique si l'application est une icône qui attend la fin du wizard
     * @return true si la désinstallation s'est bien passée
     */
    public boolean uninstallPackage(String packageName, boolean mIsIconWaitEndWizard) {
        // Both flags are cleared before the request is sent, so only a callback for this request
        // can end the wait.
        uninstallCallBack=false;
        mPendingUserAction=false;
        context.getPackageManager().getPackageInstaller().uninstall(packageName, createUninstallIntentSender(context));
        final long startTime = SystemClock.elapsedRealtime();
        // Wait up to 5 minutes for the uninstall callback
        while ((uninstallCallBack==false) && SystemClock.elapsedRealtime()<startTime+(1000*60*5)) {
            // Polls every 500 ms, as installPackage does, for up to five minutes.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                CustoLogger.logError(TAG, "packageInstaller : Thread Sleep Interrupted");
                CustoLogger.logException(TAG, e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The confirmation screen is shown only after the wait ends. The state check follows at
        // once, so an uninstall still awaiting the user reports false.
        try {
            // The system asked for a user confirmation: show it
            if (mPendingUserAction && mIsIconWaitEndWizard)
                context.startActivity(pendingUserActionIntent);
        } catch (Exception e) {
            // Any failure to start the confirmation activity is logged at trace level and ignored.
            CustoLogger.logTrace(TAG, packageName + " : startActivity(pendingUserActionIntent) Exception : " + e.getMessage());
        }

        // Success means only that the package is absent afterwards, which also holds if it was
        // already gone before the request.
        if (DeviceUtil.isPackageInstalled(this.context, packageName)) {
            CustoLogger.logTrace(TAG, packageName + " Uninstall NOK");
            return false;
        }
        else {
            CustoLogger.logError(TAG, packageName + " Uninstall OK");
            return true;
        }

    }

}
