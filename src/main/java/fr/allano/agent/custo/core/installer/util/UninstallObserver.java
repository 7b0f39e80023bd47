/*
 * Receives the system's package-deletion result over Binder and releases the PILock given at
 * construction with the outcome. A failure code is logged with its description and releases the
 * lock with false. A success is not trusted at once: the package is polled every 10 ms through
 * DeviceUtil.isPackageInstalled, and the lock is released with true only once the package is
 * reported gone.
 */
package fr.allano.agent.custo.core.installer.util;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.crypto.DeviceUtil;

public final class UninstallObserver extends IPackageDeleteObserver.Stub {
    /**
     * Deletion result codes from the system observer callback; only DELETE_SUCCEEDED is treated as
     * success, every other value is a failure.
     */
    private static final int DELETE_FAILED_DEVICE_POLICY_MANAGER = -2;
    private static final int DELETE_FAILED_INTERNAL_ERROR = -1;
    private static final int DELETE_FAILED_USER_RESTRICTED = -3;
    private static final int DELETE_SUCCEEDED = 1;
    private static final String TAG = "UninstallObserver";
    /**
     * Polling delay in milliseconds between installed-package checks.
     */
    private static final int UNINSTALL_WAITER_CHECK_INTERVAL = 10;
    private Context context;
    private PILock lock;

    public UninstallObserver(Context context, PILock lock) {
        this.context = context;
        this.lock = lock;
    }

    /**
     * Maps the three known failure codes to readable text; any other non-success value, such as 0,
     * is logged as UNKNOWN ERROR.
     */
    private static void logFailReason(String packageName, int errorCode) {
        String desc;
        switch (errorCode) {
            default:
                desc = "UNKNOWN ERROR";
                break;
            case DELETE_FAILED_INTERNAL_ERROR:
                desc = "INTERNAL ERROR (-1)";
                break;
            case DELETE_FAILED_DEVICE_POLICY_MANAGER:
                desc = "DEVICE POLICY MANAGER (-2)";
                break;
            case DELETE_FAILED_USER_RESTRICTED:
                desc = "USER RESTRICTED (-3)";
                break;
        }
        CustoLogger.logError(TAG, "System reported package " + packageName + " uninstall failed with error : " + desc);
    }

    @Override
    public void packageDeleted(String packageName, int status) {
        if (status != DELETE_SUCCEEDED) {
            logFailReason(packageName, status);
            lock.unlock(false);
        } else {
            CustoLogger.logDebug(TAG, "System reported that package " + packageName + " has been successfully removed, verifying...");
            // Polls with no retry limit, so unlock(true) runs only after the package check reports
            // the package absent.
            while (DeviceUtil.isPackageInstalled(context, packageName)) {
                try {
                    // An interruption is only logged; the loop keeps polling rather than giving
                    // up.
                    Thread.sleep(UNINSTALL_WAITER_CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    CustoLogger.logError(TAG, "packageDeleted : Thread Sleep Interrupted");
                    CustoLogger.logException(TAG, e);
                }
            }
            CustoLogger.logDebug(TAG, packageName + " uninstall is confirmed !");
            lock.unlock(true);
        }
    }
}
