/*
 * Decides, for one configured app, whether the agent should install, update, remove, defer or skip
 * it in the current launch type. The launch type is read from the preference newLaunchState, which
 * defaults to 1, by both getOperation and check, so both act on the same stored value during one
 * pass. getOperation picks an operation code, trying update before install and install before
 * remove. checkInstall, checkUpdate and checkUninstall return one of the byte verdicts instead.
 * The private helpers test launch-type flags, version codes, presence on the device and whether a
 * missing dependency is pending, and two of them send analytics hits when they refuse.
 */
package fr.allano.agent.custo.core.installer.util;

import android.content.Context;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.data.App;

public final class Checker {

	/**
	 * Operation codes returned by getOperation. Negative values mean nothing is to be done, and
	 * the two pending codes are the install and update codes times ten.
	 */
	public static final int PROCESS_CONDITION_MISMATCH = -1;
	public static final int PROCESS_CONDITION_CONFLICT = -2;
	public static final int PROCESS_INSTALL = 1;
	public static final int PROCESS_UPDATE = 2;
	public static final int PROCESS_REMOVE = 3;
	public static final int PROCESS_PENDING_INSTALL = 10;
	public static final int PROCESS_PENDING_UPDATE = 20;
	/**
	 * Verdicts returned by the public check methods and the helpers. They are distinct bit values,
	 * but the code here only compares them with == and never combines them.
	 */
	public static final byte REFUSED = 0b0000000;
	public static final byte GRANTED = 0b0000001;
	public static final byte PENDING = 0b0000010;
	public static final byte PENDING_INSTALL = 0b0000100;
	public static final byte GRANTED_INSTALL = 0b0001000;
	private static final String TAG = "Checker";
	/**
	 * These operation names only feed the log messages written by check.
	 */
	private static final String OPERATION_INSTALL = "install";
	private static final String OPERATION_UNINSTALL = "uninstall";
	private static final String OPERATION_UPDATE = "update";

	// Global :
	// ///////////////////////

	public static int getOperation(final Context context, final App app, final boolean shouldIgnoreVersionAndCert) {
		// Ensure that app has permitted launch type in flags (at least chosen
		// launch type flag is true)

		// init Configuration state (launch type, defaults to first launch)
		final int state = PrefsUtil.getInt(context, "newLaunchState", 1);

		// getOperation reads the launch type and dispatches on it: 1 is first launch, 5 is MR
		// launch, and 2, 3 and 4 share one branch. In each branch the app must carry the matching
		// launch flag. The update, install and remove flags are then tried in that order, and the
		// first that yields a decision wins. An app flagged both update and install is therefore
		// judged on install only when the update path gives no result.
		CustoLogger.logDebug(TAG, app.getName() + " checking conditions");
		CustoLogger.logNotice(TAG, app.getName() + " maxTries = " + app.getMaxTries());

		switch (state) {
			case 1: // first launch
				if (!app.isFirst()) {
					CustoLogger.logNotice(TAG, app.getName() + " is consider as not first");
					return PROCESS_CONDITION_MISMATCH;
				}

				CustoLogger.logNotice(TAG, app.getName() + " is first and we are in first launch, processing further checks");

				// In first launch the version check can answer GRANTED_INSTALL or PENDING_INSTALL
				// for an absent app that is also flagged install, and those map to the install
				// codes here. A REFUSED answer falls through to the install flag below.
				if (app.isUpdate()) {
					CustoLogger.logNotice(TAG, app.getName() + " is flagged as update, processing further checks");

					// With shouldIgnoreVersionAndCert set, only the presence of the package
					// decides. A present package grants the update, and an absent one falls
					// through to the install check.
					if (shouldIgnoreVersionAndCert) {

						if (DeviceUtil.isPackageInstalled(context, app.getPackageName())) {
							CustoLogger.logNotice(TAG, "We have been told not to Check other than the presence of package, so granting install");
							return PROCESS_UPDATE;
						} else {
							CustoLogger.logNotice(TAG, "Package is absent, so NOT granting update");
						}

					} else {
						final int updateCheckResult = checkUpdateVersion(context, app);

						if (updateCheckResult == GRANTED) {
							CustoLogger.logNotice(TAG, app.getName() + " can be updated now");
							return PROCESS_UPDATE;
						} else if (updateCheckResult == PENDING) {
							CustoLogger.logNotice(TAG, app.getName() + " can be updated later, set as PENDING");
							return PROCESS_PENDING_UPDATE;
						} else if (updateCheckResult == PENDING_INSTALL) {
							CustoLogger.logNotice(TAG, app.getName() + " can be installed later, set as PENDING");
							return PROCESS_PENDING_INSTALL;
						} else if (updateCheckResult == GRANTED_INSTALL) {
							CustoLogger.logNotice(TAG, app.getName() + " can be installed now");
							return PROCESS_INSTALL;
						}

					}
				}

				if (app.isInstall()) {
					CustoLogger.logNotice(TAG, app.getName() + " is flagged as install, processing further checks");

					// Mirror of the update shortcut above. An absent package grants install at
					// once, and a present one falls through to the remove flag.
					if (shouldIgnoreVersionAndCert) {

						if (!DeviceUtil.isPackageInstalled(context, app.getPackageName())) {
							CustoLogger.logNotice(TAG, "We have been told not to test other things that absence of package, so granting install");
							return PROCESS_INSTALL;
						} else {
							CustoLogger.logNotice(TAG, "Package is present, so NOT granting install");
						}

					} else {
						final int installCheckResult = checkInstallAbsent(context, app);
						if (installCheckResult == GRANTED) {
							CustoLogger.logNotice(TAG, app.getName() + " can be installed now");
							return PROCESS_INSTALL;
						} else if (installCheckResult == PENDING) {
							CustoLogger.logNotice(TAG, app.getName() + " can be installed later, set as PENDING");
							return PROCESS_PENDING_INSTALL;
						}
					}
				}

				// Remove is returned on the flag alone, with no version or presence test in this
				// method.
				if (app.isRemove()) {
					// TODO add check in this case ? For purpose of dependency
					// ?
					return PROCESS_REMOVE;
				}
				return PROCESS_CONDITION_MISMATCH;

			// The MR branch has no shouldIgnoreVersionAndCert shortcut, so version codes are
			// always compared here.
			case 5: // MR launch
				if (!app.isMR()) {
					CustoLogger.logNotice(TAG, app.getName() + " is consider as not MR");
					return PROCESS_CONDITION_MISMATCH;
				}

				CustoLogger.logNotice(TAG, app.getName() + " is MR and we are in MR launch, processing further checks");

				if (app.isInstall()) {
					// Skips install-flagged apps the user removed earlier, unless forced. The
					// stored string holds "package/" entries, and the empty default means nothing
					// counts as removed.
					if (("/" + PrefsUtil.getString(context,
							"uninstalledApps", ""))
							.contains("/" + app.getPackageName() + "/") && !app.isForce()) {
						CustoLogger.logNotice(TAG, app.getName()
								+ " is flagged as install, but has been previously removed by user");
						return PROCESS_CONDITION_MISMATCH;
					}
				}

				// Only GRANTED and PENDING are mapped here. GRANTED_INSTALL, PENDING_INSTALL and
				// REFUSED fall through, so an absent app that is also flagged install is then
				// judged by checkInstallAbsent below.
				if (app.isUpdate()) {
					CustoLogger.logNotice(TAG, app.getName() + " is flagged as update, processing further checks");
					final int updateCheckResult = checkUpdateVersion(context, app);
					if (updateCheckResult == GRANTED) {
						CustoLogger.logNotice(TAG, app.getName() + " can be updated now");
						return PROCESS_UPDATE;
					} else if (updateCheckResult == PENDING) {
						CustoLogger.logNotice(TAG, app.getName() + " can be updated later, set as PENDING");
						return PROCESS_PENDING_UPDATE;
					}
				}

				if (app.isInstall()) {
					CustoLogger.logNotice(TAG, app.getName() + " is flagged as install, processing further checks");
					final int installCheckResult = checkInstallAbsent(context, app);
					if (installCheckResult == GRANTED) {
						CustoLogger.logNotice(TAG, app.getName() + " can be installed now");
						return PROCESS_INSTALL;
					} else if (installCheckResult == PENDING) {
						CustoLogger.logNotice(TAG, app.getName() + " can be installed later, set as PENDING");
						return PROCESS_PENDING_INSTALL;
					}
				}

				if (app.isRemove()) {
					// TODO add check in this case ? For purpose of
					// dependency ?
					return PROCESS_REMOVE;
				}

				return PROCESS_CONDITION_MISMATCH;

			// Next, scheduled and helper launches follow the same steps as the MR branch, but they
			// require the next flag instead.
			case 2: // next launch
			case 3: // scheduled launch
			case 4: // helper launch
				if (!app.isNext()) {
					CustoLogger.logNotice(TAG, app.getName() + " is consider as not next");
					return PROCESS_CONDITION_MISMATCH;
				}
				CustoLogger.logNotice(TAG, app.getName()
						+ " is next and we are in next, scheduled or helper launch, processing further checks");

				if (app.isInstall()) {
					// This is the same removed-by-user filter as in the MR branch, and forced apps
					// are not subject to it.
					if (("/" + PrefsUtil.getString(context,
							"uninstalledApps", ""))
							.contains("/" + app.getPackageName() + "/") && !app.isForce()) {
						CustoLogger.logNotice(TAG, app.getName()
								+ " is flagged as install, but has been previously removed by user");
						return PROCESS_CONDITION_MISMATCH;
					}
				}

				if (app.isUpdate()) {
					CustoLogger.logNotice(TAG, app.getName() + " is flagged as update, processing further checks");
					final int updateCheckResult = checkUpdateVersion(context, app);
					if (updateCheckResult == GRANTED) {
						CustoLogger.logNotice(TAG, app.getName() + " can be updated now");
						return PROCESS_UPDATE;
					} else if (updateCheckResult == PENDING) {
						CustoLogger.logNotice(TAG, app.getName() + " can be updated later, set as PENDING");
						return PROCESS_PENDING_UPDATE;
					}
				}

				if (app.isInstall()) {
					CustoLogger.logNotice(TAG, app.getName() + " is flagged as install, processing further checks");
					final int installCheckResult = checkInstallAbsent(context, app);
					if (installCheckResult == GRANTED) {
						CustoLogger.logNotice(TAG, app.getName() + " can be installed now");
						return PROCESS_INSTALL;
					} else if (installCheckResult == PENDING) {
						CustoLogger.logNotice(TAG, app.getName() + " can be installed later, set as PENDING");
						return PROCESS_PENDING_INSTALL;
					}
				}

				if (app.isRemove()) {
					// TODO add check in this case ? For purpose of
					// dependency ?
					return PROCESS_REMOVE;
				}

				return PROCESS_CONDITION_MISMATCH;

			// Any other stored state, including 0 or negative values, never leads to an operation.
			default:
				return PROCESS_CONDITION_MISMATCH;
		}

	}

	/**
	 * Only the dependency and launch-type rules of check apply here. Whether the app is already
	 * present is not tested.
	 */
	public static int checkInstall(final Context context, final App app) {
		return check(context, app, OPERATION_INSTALL);
	}

	/**
	 * The version and presence gate runs first, so check and its logs are reached only for an
	 * installed app that passes it.
	 */
	public static int checkUninstall(final Context context, final App app) {
		if (checkUninstallVersion(context, app)) {
			return check(context, app, OPERATION_UNINSTALL);
		} else {
			return REFUSED;
		}
	}

	public static int checkUpdate(final Context context, final App app, final boolean shouldIgnoreVersionAndCert) {
		// Both checks run before shouldIgnoreVersionAndCert is looked at. Their log lines and any
		// analytics hit from checkUpdateVersion therefore happen even when the result then rests
		// on presence alone.
		final int generalCheckResult = check(context, app, OPERATION_UPDATE);
		final int versionCheckResult = checkUpdateVersion(context, app);
		if (shouldIgnoreVersionAndCert) {

			if (DeviceUtil.isPackageInstalled(context, app.getPackageName())) {
				CustoLogger.logNotice(TAG, "We have been told not to test other things than presence of package, so granting install");
				return GRANTED;
			} else {
				CustoLogger.logNotice(TAG, "Package is absent, so NOT granting update");
				return REFUSED;
			}

		} else {

			// The order of these tests matters. Two GRANTED verdicts give GRANTED, then any
			// REFUSED wins, then the install verdicts, and anything else is PENDING. For example,
			// general PENDING with version GRANTED gives PENDING, and general GRANTED with version
			// GRANTED_INSTALL gives GRANTED_INSTALL.
			if (generalCheckResult == GRANTED && versionCheckResult == GRANTED) {
				return GRANTED;
			} else if (generalCheckResult == REFUSED || versionCheckResult == REFUSED) {
				return REFUSED;
			} else if (generalCheckResult == PENDING_INSTALL || versionCheckResult == GRANTED_INSTALL) {
				return GRANTED_INSTALL;
			} else if (versionCheckResult == PENDING_INSTALL) {
				return PENDING_INSTALL;
			}
			return PENDING;

		}
	}

	// Helpers :
	// //////////////////////

	private static int check(final Context context, final App app, final String operation) {
		// init Configuration state (launch type, defaults to first launch)
		final int state = PrefsUtil.getInt(context, "newLaunchState", 1);

		// check tests the dependency first, then the First, Next and MR flags, and it returns on
		// the first rule that applies. A missing needed package gives PENDING only when
		// isPendingApp returns a value below this app's order. Otherwise it gives REFUSED.
		if (app.hasDependency() && !DeviceUtil.isPackageInstalled(context, app.getNeededPackageName())) {
			if (app.hasDependency() && PendingApps.isPendingApp(app.getNeededPackageName(), app.getOrder()) < app.getOrder()) {
				CustoLogger.logNotice(TAG, "Pending app has missing dependency '" + app.getNeededPackageName() + "' for " + app.getName()
						+ " " + operation + " process, put status as WAITING...");
				return PENDING;
			} else {
				CustoLogger.logNotice(TAG, "Missing dependency '" + app.getNeededPackageName() + "' for " + app.getName() + " "
						+ operation + " process, skipping...");
				return REFUSED;
			}
		}

		// isFlaggedFirst records a First flag that did not match state 1, so a Next or MR flag can
		// still grant, and only a First-only app is refused below. For example, First plus Next in
		// state 2 is granted by the Next rule, while First alone in state 2 is refused after the
		// MR test.
		final boolean isFlaggedFirst;
		// If app is flagged as first
		if (app.isFirst()) {
			// If device is in first launch
			if (state == 1) {
				// And if the setup wizard is not ended yet
				if (!DeviceUtil.isDeviceProvisioned(context)) {
					CustoLogger.logNotice(TAG, "App " + app.getName()
							+ " is flagged as First and we are in first launch, check OK");
					return GRANTED;
				} else if (app.isForce()) {
					// But if it is ignored, that is tolerated, but logged
					CustoLogger.logNotice(TAG, "App " + app.getName()
							+ " is flagged as First and we are in first launch, even with expired wizard, check OK");
					return GRANTED;
				} else {
					// Case when configuration was 'first lauch' but everything
					// is too late (Device Provisioned without forcing)
					CustoLogger.logNotice(TAG, "Can't " + operation + " non forced 'first launch' flagged app " + app.getName()
							+ " since the setup wizard is already ended, skipping...");
					return REFUSED;
				}
			}
			isFlaggedFirst = true;
		} else {
			isFlaggedFirst = false;
		}
		// If app is flagged as Next
		if (app.isNext()) {
			// And if we are in a next, scheduled or helper launch
			if ((state == 2) || (state == 3) || (state == 4)) {
				CustoLogger.logNotice(TAG, "App " + app.getName() + " is flagged as Next we are in next boot, check OK");
				return GRANTED;
			} else {
				CustoLogger.logNotice(TAG, "Can't " + operation + " Next flagged app " + app.getName()
						+ " as we are in launch code : " + state + " , skipping...");
				return REFUSED;
			}
		}
		// If app is flagged as MR
		if (app.isMR()) {
			// And if we are in MR launch
			if (state == 5) {
				CustoLogger.logNotice(TAG, "App " + app.getName() + " is flagged as MR we are in MR boot, check OK");
				return GRANTED;
			} else {
				CustoLogger.logNotice(TAG, "Can't " + operation + " MR flagged app " + app.getName()
						+ " as we are in launch Type code : " + state + " , skipping...");
				return REFUSED;
			}
		}

		// Flagged as First only, but not in first launch
		if (isFlaggedFirst) {
			CustoLogger.logNotice(TAG, "Can't " + operation + " First flagged app " + app.getName()
					+ " as we are in launch Type code : " + state + " , skipping...");
			return REFUSED;
		}

		// This is reached only when the app carries none of the First, Next or MR flags.
		CustoLogger.logNotice(TAG, app.getName()
				+ "'s package operation is cancelled due to conflicting or invalid flags, please check server configuration");
		return REFUSED;
	}

	/**
	 * checkUpdateVersion compares the installed version code with the app's versionCode and with
	 * updateIfVersionInferiorTo. An installed code of 0 or less is handled as no installed copy. A
	 * pending dependency does not stop the tests, but it turns GRANTED into PENDING and
	 * GRANTED_INSTALL into PENDING_INSTALL. An unmet dependency that is not pending refuses at
	 * once.
	 */
	private static int checkUpdateVersion(final Context context,
											final App app) {
		// Get existing app version
		final int existingVersion = DeviceUtil.getPackageVersionCode(context, app.getPackageName());
		// Get Version number needed
		final int versionNeeded = app.getUpdateIfVersionInferiorTo();
		// Compute if dependency exist and deployed if present in conf
		boolean isDependencyPending = false;
		if (app.hasDependency() && !DeviceUtil.isPackageInstalled(context, app.getNeededPackageName())) {
			if (app.hasDependency() && PendingApps.isPendingApp(app.getNeededPackageName(), app.getOrder()) < app.getOrder()) {
				CustoLogger.logNotice(TAG, "Pending app has missing dependency '" + app.getNeededPackageName() + "' for " + app.getName()
						+ " process, put status as WAITING...");
				isDependencyPending = true;
			} else {
				CustoLogger.logNotice(TAG, "Missing dependency '" + app.getNeededPackageName() + "' for " + app.getName()
						+ " process, skipping...");
				return REFUSED;
			}
		}
		// Case app exists with 'lower' version
		if (existingVersion > 0) {
			// If version needed is set
			if (versionNeeded > 0) {
				// If app version is inferior to app.getVersionCode() and
				// inferior to app.getUpdateIfVersionInferiorTo()
				if ((existingVersion < app.getVersionCode()) && (existingVersion < versionNeeded)) {
					// Both bounds must hold. For example, installed 5 with versionCode 8 and
					// threshold 7 is granted, while installed 7 with the same values is refused
					// because 7 is not below 7.
					CustoLogger.logNotice(TAG, "App " + app.getName() + " exists with previous version : "
							+ existingVersion + " and should be updated because inferior to : " + versionNeeded + " - check OK");
					// If after dependency deployment and isDependencyPending
					return isDependencyPending && app.hasDependency() ? PENDING : GRANTED;
				} else {
					CustoLogger.logNotice(TAG, "App " + app.getName() + " should not be updated because Installed Version is : "
							+ existingVersion + " and we are asked to update only from version : " + versionNeeded + " , skipping update...");
					return REFUSED;
				}
				// If version needed is NOT set
			} else {
				// If app version is inferior to app.getVersionCode()
				if (existingVersion < app.getVersionCode()) {
					// Without a threshold, any lower code leads to an update. Installed 7 against
					// versionCode 8 is granted, while installed 8 is refused and reported to
					// analytics as already up to date.
					CustoLogger.logNotice(TAG, "App " + app.getName() + " exists with previous version : "
							+ existingVersion + " and should be updated ANYWAYS - check OK");
					// If after dependency deployment and isDependencyPending
					return isDependencyPending && app.hasDependency() ? PENDING : GRANTED;
				} else {
					CustoLogger.logNotice(TAG, "App " + app.getName() + " is already up to date with version : "
							+ existingVersion + ", skipping update...");
					AnalyticsTracker.getInstance(context).sendUpdateFailureHit(app.getName(),
								"Checker : Already Up to Date : " + existingVersion);
					return REFUSED;
				}
			}
		// Case app doesn't exist and is flagged as install
		} else if (app.isInstall()) {
			CustoLogger.logNotice(TAG, "No previous version found for app " + app.getName() + ", but app is set to install also");
			// checkInstallAbsent repeats the presence and dependency tests. Its PENDING answer is
			// not REFUSED, so a pending dependency still leads to PENDING_INSTALL through
			// isDependencyPending.
			if (checkInstallAbsent(context, app) == REFUSED) {
				CustoLogger.logNotice(TAG, "Nevertheless " + app.getName() + " relay on a dependency that cannot be found");
				return REFUSED;
			}
			CustoLogger.logNotice(TAG, "Thus " + app.getName() + " is written, to be updated/installed");
			// If after dependency deployment and isDependencyPending
			return isDependencyPending ? PENDING_INSTALL : GRANTED_INSTALL;
		// Case app doesn't exist and is NOT flagged as install
		} else {
			CustoLogger.logNotice(TAG, "No previous version found for app " + app.getName() + ", skipping update...");
			return REFUSED;
		}
	}

	/**
	 * checkInstallAbsent refuses an app that is already on the device and reports this to
	 * analytics. It then applies the same pending-dependency rule as check, and grants otherwise.
	 */
	private static int checkInstallAbsent(final Context context, final App app) {
		if (DeviceUtil.isAppInstalled(context, app)) {
			CustoLogger.logNotice(TAG, app.getName() + " is already installed, skipping...");
			AnalyticsTracker.getInstance(context).sendInstallFailureHit(app.getName(), "Checker : AlreadyInstalled");
			return REFUSED;
		} else if (app.hasDependency() && !DeviceUtil.isPackageInstalled(context, app.getNeededPackageName())) {
			if (app.hasDependency() && PendingApps.isPendingApp(app.getNeededPackageName(), app.getOrder()) < app.getOrder()) {
				CustoLogger.logNotice(TAG, "Pending app has missing dependency '" + app.getNeededPackageName() + "' for " + app.getName()
						+ " process, put status as WAITING...");
				return PENDING;
			} else {
				CustoLogger.logNotice(TAG, "Missing dependency '" + app.getNeededPackageName() + "' for " + app.getName()
						+ " process, skipping...");
				return REFUSED;
			}
		} else {
			CustoLogger.logNotice(TAG, "App " + app.getName()
					+ " is flagged as install no app exist with same package and we have no dependencies, check OK");
			return GRANTED;
		}
	}

	/**
	 * checkUninstallVersion allows removal only of an installed app. When the app has a positive
	 * versionCode, the installed code must also be at or below it: with versionCode 10, installed
	 * 9 or 10 passes and 11 fails. Any exception during the lookups yields false, which makes
	 * checkUninstall return REFUSED.
	 */
	private static boolean checkUninstallVersion(final Context context, final App app) {
		try {
			if (app.getVersionCode() > 0) {
				CustoLogger.logNotice(TAG, app.getName()
						+ " has a version set. In that case we need to see an installed app has such version or inferior prior granting remove...");
				if (DeviceUtil.isAppInstalled(context, app)) {
					if (DeviceUtil.getPackageVersionCode(context, app.getPackageName()) <= app.getVersionCode()) {
						CustoLogger.logNotice(TAG, app.getName() + " is already installed, version installed is "
								+ DeviceUtil.getPackageVersionCode(context, app.getPackageName()) + ", so we can do further checks");
						return true;
					} else {
						CustoLogger.logNotice(TAG, app.getName() + " is installed, but existing version is "
								+ DeviceUtil.getPackageVersionCode(context, app.getPackageName()) + ", so we canNOT grant remove");
						return false;
					}
				} else {
					CustoLogger.logNotice(TAG, app.getName() + " is NOT installed, so no need to remove");
					return false;
				}
			}
			if (DeviceUtil.isAppInstalled(context, app)) {
				CustoLogger.logNotice(TAG, app.getName() + " is installed, so can do further checks");
				return true;
			} else {
				CustoLogger.logNotice(TAG, app.getName() + " is NOT installed, so no need to remove");
				return false;
			}

		} catch (final Exception e) {
			CustoLogger.logError(TAG, app.getName() + " canNOT be checked, so no need to remove");
			CustoLogger.logException(TAG, e);
			return false;
		}

	}

}
