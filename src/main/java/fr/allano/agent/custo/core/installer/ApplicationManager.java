package fr.allano.agent.custo.core.installer;

import android.content.Context;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.core.fetch.IntentLauncher;
import fr.allano.agent.custo.core.fetch.launcher.LaunchRequest;
import fr.allano.agent.custo.core.installer.util.Checker;
import fr.allano.agent.custo.core.installer.util.PendingApps;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.data.App;

import java.util.ArrayList;

/**
 * Runs one download thread and one install thread per call. Each downloaded app is queued to the
 * installer, and the thread that called downloadAndInstall stays blocked until onFinishInstall
 * releases it.
 */
public final class ApplicationManager implements AppDownloaderThread.DownloadListener, AppInstallerThread.InstallListener {

    private static final String TAG = "ApplicationManager";

    private Context context;

    private AppDownloaderThread downloader;
    private AppInstallerThread installer;
    private boolean ignoreChecks;
    private LockMonitor lock;

    /**
     * @param context a valid context
     */
    public ApplicationManager(Context context) {
        this.context = context;
        // We instantiate a lock monitor which will stay blocked until the execution workflow is finished.
        this.lock = new LockMonitor();
    }

    /**
     * Blocks the caller until onFinishInstall fires. manualLaunch is passed to both threads as the
     * flag to ignore checks. Both thread fields are replaced on every call, and the callbacks
     * always use the current installer.
     */
    public void downloadAndInstall(ArrayList<App> appsToInstall, boolean manualLaunch) {
        this.ignoreChecks = manualLaunch;
        downloader = new AppDownloaderThread(this.context, appsToInstall, this, ignoreChecks);
        installer = new AppInstallerThread(this.context, this, ignoreChecks);

        // Starting install and download threads
        installer.start();
        // The installer thread is already running before any download can finish and call addApp
        // on it.
        downloader.start();

        // If interrupted, this returns while both threads may still be running; the interruption
        // is only logged.
        try {
            // Locking main thread until install is finished
            lock.awaitNotify();
        } catch (InterruptedException e) {
            CustoLogger.logError(TAG, "Application manager has been interrupted, this bug should be reported");
            CustoLogger.logException(TAG, e);
        }
    }

    /**
     * Keys live in preferences under "KEY_HELP_" plus the package name, one entry per app.
     */
    public void createOrInstallAESKeys(ArrayList<App> listToTreat) {
        for (App appToAESKey : listToTreat) {
            // If no key is stored for this App, or it differs from the new one, store it
            if (!PrefsUtil.getString(this.context, "KEY_HELP_" + appToAESKey.getPackageName(), "").equals(appToAESKey.getAppHelperKey())) {
                // Update the value
                CustoLogger.logDebug(TAG, "Storing AES Key for app " + appToAESKey.getPackageName());
                PrefsUtil.setString(this.context, "KEY_HELP_" + appToAESKey.getPackageName(), appToAESKey.getAppHelperKey());
            }
            else {
                CustoLogger.logNotice(TAG, "AES Key for app " + appToAESKey.getPackageName() + " is already present and equal to existing value. No update.");
            }
        }
    }

    /**
     * Apps that are not installed, or that cantBeKilled, are skipped with a warning. The rest are
     * removed only when Checker.checkUninstall returns GRANTED; any other code leaves the app in place
     * with no log. Each removal can block for up to five minutes.
     */
    public void uninstall(ArrayList<App> appsToUninstall) {
        for(App currentApp: appsToUninstall) {
            CustoLogger.logNotice(TAG, "Attempting to uninstall "+currentApp.getName()+", checking preconditions...");

            // On vérifie si l'application à désinstaller est bien présente dans le terminal.
            if(!DeviceUtil.isAppInstalled(context, currentApp)) {
                CustoLogger.logWarning(TAG, currentApp.getName()+" can't be removed since it is not installed, please check server configuration");
            }
            // If this app can't be killed because it's running, skip it
            else if(currentApp.cantBeKilled()) {
                CustoLogger.logWarning(TAG, "Can't remove app "+currentApp.getName()+" since it is currently being used, skipping...");
            }
            else {
                // We check if we can uninstall this application
                int code = Checker.checkUninstall(context, currentApp);
                if(code == Checker.GRANTED) {
                    CustoLogger.logNotice(TAG, "Removing package "+currentApp.getPackageName() +"...");
                    // The result reflects whether the package is still present after the callback
                    // wait.
                    boolean result = PackageInstaller.getInstance(context).uninstallPackage(currentApp.getPackageName(), currentApp.isIconWaitEndWizard());

                    if(!result) {
                        CustoLogger.logError(TAG, "An error occurred while uninstalling "+currentApp.getName());
                        AnalyticsTracker.getInstance(this.context).sendRemoveHit(currentApp.getName(), false);
                    }
                    else {
                        CustoLogger.logDebug(TAG, currentApp.getName()+" has been successfully removed !");
                        AnalyticsTracker.getInstance(this.context).sendRemoveHit(currentApp.getName(), true);
                    }
                }
            }
        }
    }

    @Override
    public void onAppDownloaded(App downloadedApp) {
        CustoLogger.logNotice(TAG, "Updating status "+downloadedApp.getName()+" from pending apps list to installing...");

        // Setting the download concerned app status to "installing"
        PendingApps.updateStatusPendingApp(downloadedApp, PendingApps.INSTALLING);

        // We add the App Bean passed in parameter of this callback in the install queue
        installer.addApp(downloadedApp);

        NetworkUtil.getBearer(this.context);
        // Quick send Xiti tag to notify success
        AnalyticsTracker.getInstance(this.context).sendDownloadHit(downloadedApp.getName(), true);
    }

    /**
     * The app never reaches the installer queue, and its pending status is not changed here.
     */
    @Override
    public void onDownloadFailed(App failedApp) {
        CustoLogger.logError(TAG, "Failed to download "+failedApp.getName()+" (5 attempts), aborting download.");

        NetworkUtil.getBearer(this.context);

        // Quick send Xiti tag to notify failure
        AnalyticsTracker.getInstance(this.context).sendDownloadHit(failedApp.getName(), false);
    }

    @Override
    public void onFinishDownload() {
        // notifyNoMore lets the installer stop once its queue drains. It must then call
        // onFinishInstall, or downloadAndInstall never returns.
        CustoLogger.logInfo(TAG, "All download jobs have been done, waiting for install process to finish...");

        // We just warn the download and installation queue that there are no more files
        installer.notifyNoMore();
    }

    @Override
    public void onAppInstalled(App installedApp) {
        if(PendingApps.getPendingAppStatus(installedApp) != PendingApps.DONE) {
            CustoLogger.logNotice(TAG, "Updating status "+installedApp.getName()+" from pending apps list to done...");
            // DONE is set before any intent is launched, so a repeated callback for the same
            // app is ignored by the check above.
            PendingApps.updateStatusPendingApp(installedApp, PendingApps.DONE);

            CustoLogger.logDebug(TAG, "App "+installedApp.getName()+" has been installed ! Checking next things to do");

            // This branch only logs the shortcut details; no shortcut is created here.
            if(installedApp.hasToInstallShortcut()) {
                CustoLogger.logDebug(TAG, "App "+installedApp.getName()+" should have icon. Proceeding");
                CustoLogger.logNotice(TAG, "Icon URL for "+ installedApp.getName()+" is '"+installedApp.getIconUrl()+"'");
                CustoLogger.logNotice(TAG, "Icon label for "+installedApp.getName()+" is '"+installedApp.getShortcut()+"'");
                CustoLogger.logNotice(TAG, "Activity shortcut for "+installedApp.getName()+" is '"+installedApp.getShortcutActivity()+"'");
            }

            // We take care of app with "launch_intent" property inside
            if(installedApp.hasLaunchIntent()) {
                // Runs at most once per app, because the status guard blocks repeat callbacks.
                CustoLogger.logDebug(TAG, "App "+installedApp.getName()+" should have intent. Proceeding");

                // We build the request
                LaunchRequest lr = installedApp.getLaunchIntent(this.context, installedApp.getPackageName());

                // We launch it
                IntentLauncher.getInstance(this.context).launch(lr, installedApp.getName());
            }

            CustoLogger.logNotice(TAG, "Removing "+installedApp.getName() + " from pending apps list...");

            // If the app was an update, then we notify Xiti that is update
            if(installedApp.appWasUpdated()) {
                CustoLogger.logNotice(TAG, "App "+installedApp.getName()+" was an update, creating Xiti Tag...");
                AnalyticsTracker.getInstance(this.context).sendUpdateHit(installedApp.getName(), true);
            }
            else { // Else, we notify xiti it is an install.
                CustoLogger.logNotice(TAG, "App "+installedApp.getName()+" was an install, creating Xiti Tag...");
                AnalyticsTracker.getInstance(this.context).sendInstallHit(installedApp.getName(), true);
            }
        }
        // Else this app has already been processed, otherwise we could be trapped in the loop to run all pending intents again and again.

    }

    /**
     * The App object is cleared of its shortcut activity and launch intent, so anything that reads
     * it later finds nothing to create or launch.
     */
    @Override
    public void onInstallFailed(App failedApp) {
        // App has exceeded its number of trials to be installed, the installation is aborted
        CustoLogger.logError(TAG, "Failed to install " + failedApp.getName() + " (" + failedApp.getMaxTries()+" attempts), aborting install.");

        // Notify the install failure
        AnalyticsTracker.getInstance(this.context).sendInstallHit(failedApp.getName(), false);

        // We remove all costly operations (shortcut & intent launch) for this application.
        CustoLogger.logNotice(TAG, "Removing any pending shortcut and intent on this app");
        failedApp.setShortcutActivity(null);
        failedApp.setLaunchIntent(null);

        CustoLogger.logNotice(TAG, "Updating status "+failedApp.getName()+" from pending apps list to mismatch...");
        PendingApps.updateStatusPendingApp(failedApp, PendingApps.MISMATCH);
    }

    /**
     * Releases the thread blocked in downloadAndInstall; this must happen exactly once per run.
     */
    @Override
    public synchronized void onFinishInstall() {
        CustoLogger.logInfo(TAG, "All downloaded packages have been installed, exiting app install / update process");
        // We notify to the main thread that it can go ahead, since the main Task queue has been processed completely !
        this.lock.notifyWaiter();
    }

    /**
     * A wait/notify pair on its own monitor. The notification is recorded, so a wait that starts
     * after it returns at once.
     */
    private static final class LockMonitor {

        private boolean notified;

        public synchronized void notifyWaiter() {
            notified = true;
            notify();
        }

        public synchronized void awaitNotify() throws InterruptedException {
            while (!notified) wait();
        }
    }

}
