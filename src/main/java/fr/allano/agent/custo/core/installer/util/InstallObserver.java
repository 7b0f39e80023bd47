/*
 * Receives the platform's install result callback for one package and passes a success flag to the
 * PILock that the installing thread waits on. On failure, the code is turned into a readable
 * label, then logged and sent to analytics as an install failure. Any cached APK recorded for the
 * package is then deleted, and only after that is the lock released with false. On success, the
 * callback polls until the package manager reports the package before releasing the lock with
 * true. The waiting side therefore never sees success for a package that is not yet visible.
 */
package fr.allano.agent.custo.core.installer.util;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.crypto.FileUtil;

import java.io.File;

public final class InstallObserver extends IPackageInstallObserver.Stub {

	private static final String TAG = "InstallObserver";
	/**
	 * This is the poll interval in milliseconds, which is the unit Thread.sleep takes.
	 */
	private static final int INSTALL_WAITER_CHECK_INTERVAL = 10;
	/**
	 * These are the result codes delivered in returnCode. Only 1 means success, and every negative
	 * code declared here has a label in logFailReason.
	 */
	private static final int INSTALL_SUCCEEDED = 1;
	private static final int INSTALL_FAILED_NO_SHARED_USER = -6;
	private static final int INSTALL_FAILED_NEWER_SDK = -14;
	private static final int INSTALL_FAILED_TEST_ONLY = -15;
	private static final int INSTALL_FAILED_DUPLICATE_PACKAGE = -5;
	private static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
	// Fail error codes :
	private static final int INSTALL_PARSE_FAILED_NOT_APK = -100;
	private static final int INSTALL_FAILED_INVALID_APK = -2;
	private static final int INSTALL_FAILED_INVALID_URI = -3;
	private static final int INSTALL_FAILED_REPLACE_COULDNT_DELETE = -10;
	private static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
	private static final int INSTALL_FAILED_DEXOPT = -11;
	private static final int INSTALL_FAILED_OLDER_SDK = -12;
	private static final int INSTALL_FAILED_CONFLICTING_PROVIDER = -13;
	private static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7;
	private static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = -9;
	private static final int INSTALL_PARSE_FAILED_BAD_MANIFEST = -101;
	private static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = -8;
	private static final int INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = -102;
	private static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103;
	private static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;
	private static final int INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING = -105;
	private static final int INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME = -106;
	private static final int INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID = -107;
	private static final int INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = -108;
	private static final int INSTALL_PARSE_FAILED_MANIFEST_EMPTY = -109;
	private static final int INSTALL_FAILED_INTERNAL_ERROR = -110;
	private static final int INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = -16;
	private static final int INSTALL_FAILED_MISSING_FEATURE = -17;
	private static final int INSTALL_FAILED_CONTAINER_ERROR = -18;
	private static final int INSTALL_FAILED_INVALID_INSTALL_LOCATION = -19;
	private static final int INSTALL_FAILED_MEDIA_UNAVAILABLE = -20;
	/**
	 * This context is used for the presence polling and is passed on for analytics on failure.
	 */
	private Context context;
	/**
	 * The lock is supplied by the caller. Each branch of packageInstalled releases it exactly
	 * once, with the outcome.
	 */
	private PILock lock;

	public InstallObserver(final Context context, final PILock lock) {
		this.context = context;
		this.lock = lock;
	}

	@Override
	public void packageInstalled(final String packageName, final int returnCode) {

		// logFailReason catches exceptions from its logging, analytics and deletion steps, so
		// unlock(false) is still reached and the waiter does not sit out its timeout.
		if (returnCode != INSTALL_SUCCEEDED) {
			logFailReason(context, packageName, returnCode);
			this.lock.unlock(false);
		} else {
			CustoLogger.logDebug(TAG,
					"System reported that package " + packageName + " has been successfully deployed, verifying...");
			// Wait until the package is actually visible as installed
			while (!DeviceUtil.isPackageInstalled(context, packageName)) {
				// The loop ends only when the package is reported installed. An interrupt is
				// logged, and polling then resumes.
				try {
					Thread.sleep(INSTALL_WAITER_CHECK_INTERVAL);
				} catch (final InterruptedException e) {
					CustoLogger.logError(TAG, "packageInstalled : Thread Sleep Interrupted");
					CustoLogger.logException(TAG, e);
				}
			}
			CustoLogger.logDebug(TAG, packageName + " deployment is confirmed !");
			this.lock.unlock(true);
		}
	}

	private static void logFailReason(final Context context, final String packageName, final int errorCode) {
		// Codes that match none of the tests keep this label. Each label carries its numeric code,
		// so -4 becomes INSUFFICIENT STORAGE (-4), and that same string is what analytics
		// receives.
		String fail = "UNKNOWN ERROR"; // initialization
		if (INSTALL_FAILED_ALREADY_EXISTS == errorCode) {
			fail = "ALREADY EXISTS (-1)";
		} else if (INSTALL_FAILED_INSUFFICIENT_STORAGE == errorCode) {
			fail = "INSUFFICIENT STORAGE (-4)";
		} else if (INSTALL_FAILED_INVALID_APK == errorCode) {
			fail = "INVALID APK (-2)";
		} else if (INSTALL_FAILED_INVALID_URI == errorCode) {
			fail = "INVALID URI (-3)";
		} else if (INSTALL_FAILED_DUPLICATE_PACKAGE == errorCode) {
			fail = "DUPLICATE PACKAGE (-5)";
		} else if (INSTALL_FAILED_NO_SHARED_USER == errorCode) {
			fail = "NO SHARED USER (-6)";
		} else if (INSTALL_FAILED_UPDATE_INCOMPATIBLE == errorCode) {
			fail = "UPDATE INCOMPATIBLE (-7)";
		} else if (INSTALL_FAILED_SHARED_USER_INCOMPATIBLE == errorCode) {
			fail = "USER INCOMPATIBLE (-8)";
		} else if (INSTALL_FAILED_MISSING_SHARED_LIBRARY == errorCode) {
			fail = "MISSING SHARED LIBRARY (-9)";
		} else if (INSTALL_FAILED_REPLACE_COULDNT_DELETE == errorCode) {
			fail = "REPLACE COULDNT DELETE (-10)";
		} else if (INSTALL_FAILED_DEXOPT == errorCode) {
			fail = "DEXOPT (-11)";
		} else if (INSTALL_FAILED_OLDER_SDK == errorCode) {
			fail = "OLDER_SDK (-12)";
		} else if (INSTALL_FAILED_CONFLICTING_PROVIDER == errorCode) {
			fail = "CONFLICTING PROVIDER (-13)";
		} else if (INSTALL_FAILED_NEWER_SDK == errorCode) {
			fail = "NEWER SDK (-14)";
		} else if (INSTALL_FAILED_TEST_ONLY == errorCode) {
			fail = "TEST ONLY (-15)";
		} else if (INSTALL_FAILED_CPU_ABI_INCOMPATIBLE == errorCode) {
			fail = "CPU ABI INCOMPATIBLE (-16)";
		} else if (INSTALL_FAILED_MISSING_FEATURE == errorCode) {
			fail = "MISSING FEATURE (-17)";
		} else if (INSTALL_FAILED_CONTAINER_ERROR == errorCode) {
			fail = "CONTAINER ERROR (-18)";
		} else if (INSTALL_FAILED_INVALID_INSTALL_LOCATION == errorCode) {
			fail = "INVALID INSTALL LOCATION (-19)";
		} else if (INSTALL_FAILED_MEDIA_UNAVAILABLE == errorCode) {
			fail = "MEDIA UNAVAILABLE (-20)";
		} else if (INSTALL_PARSE_FAILED_BAD_MANIFEST == errorCode) {
			fail = "BAD MANIFEST (-101)";
		} else if (INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION == errorCode) {
			fail = "UNEXPECTED EXCEPTION (-102)";
		} else if (INSTALL_PARSE_FAILED_NO_CERTIFICATES == errorCode) {
			fail = "NO CERTIFICATES (-103)";
		} else if (INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES == errorCode) {
			fail = "INCONSISTENT CERTIFICATES (-104)";
		} else if (INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING == errorCode) {
			fail = "CERTIFICATE ENCODING (-105)";
		} else if (INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME == errorCode) {
			fail = "BAD PACKAGE NAME (-106)";
		} else if (INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID == errorCode) {
			fail = "BAD SHARE USER ID (-107)";
		} else if (INSTALL_PARSE_FAILED_MANIFEST_MALFORMED == errorCode) {
			fail = "MANIFEST MALFORMED (-108)";
		} else if (INSTALL_PARSE_FAILED_MANIFEST_EMPTY == errorCode) {
			fail = "MANIFEST EMPTY (-109)";
		} else if (INSTALL_FAILED_INTERNAL_ERROR == errorCode) {
			fail = "INTERNAL ERROR (-110)";
		} else if (INSTALL_PARSE_FAILED_NOT_APK == errorCode) {
			fail = "NOT APK (-100)";
		}
		try {
			CustoLogger.logError(TAG, "System reported package " + packageName + " install failed with error : " + fail);
			CustoLogger.logNotice(TAG, "Trying to delete existing package");

			// Analytics : log install failure
			AnalyticsTracker.getInstance(context).sendInstallFailureHit(packageName, fail);

			// The leftover APK is deleted only when a non-empty URL is recorded for this package.
			if (PendingApps.pendingAppURL(packageName).length() > 0) {
				// The cached file is located by passing the recorded URL through
				// AgentUtil.tempApkName inside FileUtil.getCacheDir(). The boolean returned by
				// delete is not checked.
				new File(FileUtil.getCacheDir(), AgentUtil.tempApkName(PendingApps.pendingAppURL(packageName))).delete();
			}
		} catch (final Exception e) {
			// Any failure in logging, analytics or file deletion is logged and swallowed here, and
			// control returns to packageInstalled.
			CustoLogger.logError(TAG, "System reported Error : ");
			CustoLogger.logException(TAG, e);
		}

	}
}
