/*
 * Decides when and in which mode the agent runs, and drives each run from start to finish. start()
 * classifies the launch (1 first, 2 next, 5 after a fingerprint change) and stores it under
 * "newLaunchState". startIfConnected then handles the info popup and its alarms and defers on a
 * missing network through NetworkReceiver alarms; otherwise it goes through checkUpdatePolicy to
 * launchEngine. launchEngine starts a DataFetcherThread and an ExternalStorageWaiter, and their
 * callbacks onDataReceived and onWaitDone configure and release workerLauncher; onWorkFinished
 * closes the run. Receivers call the on*WakeUp and on*Alarm methods to resume after the process
 * was killed, using the stored launch type. State is shared through in-memory flags (running,
 * firstLaunch, pendingLaunchMode) and preference keys such as "abs", "networkCheckerCpt",
 * "updatePolicy" and "pmcbc".
 */
package fr.allano.agent.custo.core;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import fr.allano.agent.custo.CustoConfig;
import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.companion.network.CompanionUtil;
import fr.allano.agent.custo.companion.network.Logger;
import fr.allano.agent.custo.config.ServerEnvironment;
import fr.allano.agent.custo.core.fetch.ConfFetchTask;
import fr.allano.agent.custo.core.fetch.DataFetcherThread;
import fr.allano.agent.custo.core.fetch.IntentLauncher;
import fr.allano.agent.custo.core.fetch.WorkerThread;
import fr.allano.agent.custo.core.fetch.wizard.ExternalStorageWaiter;
import fr.allano.agent.custo.core.fetch.wizard.WizardWatcher;
import fr.allano.agent.custo.core.fetch.launcher.WorkerLauncher;
import fr.allano.agent.custo.core.receiver.AUReceiver;
import fr.allano.agent.custo.core.receiver.AntiKillReceiver;
import fr.allano.agent.custo.core.receiver.DelayedBootReceiver;
import fr.allano.agent.custo.core.receiver.InfoActivityReceiver;
import fr.allano.agent.custo.core.receiver.LReceiver;
import fr.allano.agent.custo.core.receiver.NetworkReceiver;
import fr.allano.agent.custo.core.receiver.WakeUpReceiver;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.BootReceiverUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.crypto.HomeScreenDetector;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.data.TodoList;

import java.util.Arrays;

/**
 * Implements the callback interfaces of the fetcher, the storage waiter, the wizard watcher and
 * the worker thread, so each of those reports back into this one instance, which is passed to them
 * as the listener.
 */
public final class LaunchEngine implements DataFetcherThread.ResultCallback, ExternalStorageWaiter.WaitListener,
        WizardWatcher.WizardListener, WorkerThread.WorkerCallback {

    /**
     * Created lazily by getInstance; it stays null when no usable context was found, so a later
     * call tries again.
     */
    private static LaunchEngine instance;
    /**
     * The context picked in getInstance, normally the application context, used for every
     * preference, alarm and system service call.
     */
    private Context context;
    /**
     * True in a fresh instance. onAntiKillWakeUp reads it to tell a process restarted after a kill
     * (true) from a live one (false); onDataReceived, onWorkFinished and the resume paths set it
     * false.
     */
    private boolean firstLaunch = true;
    /**
     * True while a run is in progress. It is set by checkUpdatePolicy or the two resume paths and
     * cleared by a refused policy or onWorkFinished; most wake-up handlers do nothing while it is
     * set.
     */
    private boolean running;
    private WorkerLauncher workerLauncher;
    /**
     * Launch type remembered by startIfConnected when no network was found; 0 means none, and
     * onNetworkAvailable then falls back to the stored "newLaunchState".
     */
    private int pendingLaunchMode;
    /**
     * Set only by onAntiKillWakeUp, handed once to workerLauncher.configure and cleared right
     * after.
     */
    private boolean restoredFromKill = false;
    /**
     * Set only by onDelayedBoot; consumed and cleared in onDataReceived the same way as
     * restoredFromKill.
     */
    private boolean restoredFromDelay = false;
    /**
     * Exists only after onDataReceived ran while the wizard had not ended; null otherwise.
     */
    private WizardWatcher wizardWatcher;
    /**
     * Elapsed-realtime mark of the first start in this process; setStartTime writes it once, and
     * launchEngine measures from it.
     */
    private static long startTime;
    /**
     * Static and in memory, so it restarts at 0 with each new process; onInfoActivityAlarm caps it
     * at 600.
     */
    private static int infoActivityAlarmCount = 0;

    /**
     * Finds a context by trying the argument's application context, then MainApplication, then
     * AgentUtil. Any exception is swallowed, so a null argument makes this return null; callers
     * must check the result.
     */
    public static LaunchEngine getInstance(Context context) {
        if (instance == null) {
            try {
                Context hostContext = context.getApplicationContext();
                if (hostContext == null) {
                    hostContext = MainApplication.getAppContext();
                    if (hostContext == null) {
                        hostContext = AgentUtil.getCurrentApplication();
                    }
                }
                if (hostContext != null) {
                    instance = new LaunchEngine(hostContext);
                }
            } catch (Exception ex) {
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way in; workerLauncher gets this instance as its
     * listener.
     */
    private LaunchEngine(final Context context) {
        this.context = context;
        this.workerLauncher = new WorkerLauncher(context, this);
    }

    /**
     * Called on each AntiKillReceiver alarm. In a fresh process (firstLaunch still true) it
     * rebuilds logging, restores the stored launch type and relaunches. In a live process it only
     * re-arms the 5 s alarm, so the check repeats until cancelAntiKill stops it.
     */
    public void onAntiKillWakeUp() {
        if (this.firstLaunch) {
            CustoLogger.init(this.context);
            // Log level comes from "ls", default 2, because the logger starts uninitialised in a
            // new process.
            CustoLogger.setLogLevel(PrefsUtil.getInt(this.context, "ls", 2));
            CustoLogger.logDebug("Engine", "We are wake up by alarm manager and had been killed previously!");
            CustoLogger.logDebug("Engine", "Received AntiKill wake up notification ! Proceeding as if we were staring again...");
            // Default 3 makes an absent key resume as scheduled. The chain only chooses the log
            // line: every value, 3 included for the warning, is passed unchanged to launchEngine.
            int previousLaunchType = PrefsUtil.getInt(this.context, "newLaunchState", 3);
            if (previousLaunchType == 1) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to FIRST");
            } else if (previousLaunchType == 2) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to NEXT");
            } else if (previousLaunchType == 5) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to MR");
            } else if (previousLaunchType == 4) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to HELPER");
            } else {
                CustoLogger.logWarning("Engine", "Mismatch value for previous launch type. Restoring launch type state to SCHEDULED");
            }
            // Set before launchEngine so the fetcher's later onDataReceived sees it.
            this.restoredFromKill = true;
            this.firstLaunch = false;
            this.running = true;
            // Resuming skips the connectivity check and the update policy, and marks the engine
            // as running. restoredFromKill reaches workerLauncher.configure.
            launchEngine(previousLaunchType);
        } else {
            // A live process reaches here once onDataReceived already cleared firstLaunch;
            // rescheduling keeps the 5 s heartbeat going.
            this.firstLaunch = false;
            scheduleAntiKill();
        }
    }

    /**
     * Fired by the DelayedBootReceiver alarm that scheduleDelayedBoot arms 30 s ahead. It restores
     * like onAntiKillWakeUp but is guarded by running, so it only acts when no run is active.
     */
    public void onDelayedBoot() {
        if (!this.running) {
            CustoLogger.init(this.context);
            CustoLogger.setLogLevel(PrefsUtil.getInt(this.context, "ls", 2));
            CustoLogger.logDebug("Engine", "We are wake up by alarm manager because of delayed process requested and had been killed in the meanwhile!");
            CustoLogger.logDebug("Engine", "Proceeding as if we were starting again without delay respect...");
            // Same default and logging rules as the anti-kill path: the stored value goes to
            // launchEngine as it is.
            int previousLaunchType = PrefsUtil.getInt(this.context, "newLaunchState", 3);
            if (previousLaunchType == 1) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to FIRST");
            } else if (previousLaunchType == 2) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to NEXT");
            } else if (previousLaunchType == 5) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to MR");
            } else if (previousLaunchType == 4) {
                CustoLogger.logDebug("Engine", "Restoring launch type state to HELPER");
            } else {
                CustoLogger.logWarning("Engine", "Mismatch value for previous launch type. Restoring launch type state to SCHEDULED");
            }
            // Marks the resume so workerLauncher.configure is told this run follows a delayed
            // boot.
            this.restoredFromDelay = true;
            this.firstLaunch = false;
            this.running = true;
            launchEngine(previousLaunchType);
        } else {
            // Logger is not re-initialised here, since a running process already set it up.
            CustoLogger.logNotice("Engine", "On delay event has been received, but as process is running, we don't do anything");
        }
    }

    /**
     * Stores type 4 before starting, so a later resume or network-available event replays it as an
     * external launch.
     */
    public void onCheckWakeUp() {
        if (!this.running) {
            CustoLogger.logDebug("Engine", "Received external wake up notification for action Check ! Proceeding...");
            PrefsUtil.setInt(this.context, "newLaunchState", 4);
            startIfConnected(4);
        }
    }

    /**
     * Like onCheckWakeUp, but also sets "sitd". onDataReceived resets that flag and, while it was
     * set, skips applying the server settings.
     */
    public void onTestWakeUp() {
        if (!this.running) {
            CustoLogger.logDebug("Engine", "Received external wake up notification for action Test ! Proceeding...");
            PrefsUtil.setInt(this.context, "newLaunchState", 4);
            PrefsUtil.setBoolean(this.context, "sitd", true);
            startIfConnected(4);
        }
    }

    /**
     * Same flow as onCheckWakeUp: type 4 is stored first and then started if the network allows.
     */
    public void onExternalJsonWakeUp() {
        if (!this.running) {
            CustoLogger.logDebug("Engine", "Received external wake up notification for external JSON ! Proceeding...");
            PrefsUtil.setInt(this.context, "newLaunchState", 4);
            startIfConnected(4);
        }
    }

    /**
     * Entry from the scheduled-launch alarm armed in scheduleNextLaunch. A 5 min partial wake lock
     * keeps the CPU on while the run starts, and any failure to take it is ignored.
     */
    public void onScheduledWakeUp() {
        if (!this.running) {
            try {
                acquireWakeLock(300000, "WakeUpReceiver");
            } catch (Exception e) {
            }
            CustoLogger.init(this.context);
            CustoLogger.logDebug("Engine", "Received scheduled wake up notification ! Proceeding...");
            // "abs" 1 marks that the engine is waiting for a run, which lets onNetworkCheckAlarm
            // act; resetting the counter restores all 8 network retries.
            PrefsUtil.setInt(this.context, "abs", 1);
            PrefsUtil.setInt(this.context, "networkCheckerCpt", 0);
            PrefsUtil.setInt(this.context, "newLaunchState", 3);
            startIfConnected(3);
        }
    }

    /**
     * Resumes after a network wait. It proceeds only for a stored scheduled (3) or external (4)
     * type, or while DeviceUtil.getElapsedSinceStart is below 2,400,000 ms (40 min). Example:
     * stored type 2 after 50 min, nothing starts.
     */
    public void onNetworkAvailable() {
        if (!this.running) {
            CustoLogger.logDebug("Engine", "Received network available event notification ! Deactivating network receiver...");
            // Clearing "abs" ends the waiting state, so further NetworkReceiver alarms stop
            // acting.
            PrefsUtil.setInt(this.context, "abs", 0);
            CustoLogger.logNotice("Engine", "Network receiver has been deactivated, proceeding...");
            DeviceUtil.markResumeTime();
            CustoLogger.logNotice("Engine", "Internet access is now available proceeding...");
            if (PrefsUtil.getInt(this.context, "newLaunchState", 1) == 3 ||
                    PrefsUtil.getInt(this.context, "newLaunchState", 1) == 4 ||
                    DeviceUtil.getElapsedSinceStart() < 2400000) {
                // The in-memory pending mode wins when set; after a process restart it is 0 and
                // the stored type is used.
                startIfConnected(this.pendingLaunchMode != 0 ? this.pendingLaunchMode : PrefsUtil.getInt(this.context, "newLaunchState", 1));
            }
        }
    }

    /**
     * Retries with the stored launch type, default 1, only when no run is active.
     */
    public void onProxyTimeout() {
        CustoLogger.logDebug("Engine", "onPfsProxyTimeout()...");
        if (!this.running) {
            CustoLogger.logDebug("Engine", "onPfsProxyTimeout() - startIfConnected ...");
            startIfConnected(PrefsUtil.getInt(this.context, "newLaunchState", 1));
        }
    }

    /**
     * Main entry for a fresh launch. It resets the network retry counter, fixes the start time
     * once, marks waiting ("abs" 1), turns off screen and connectivity listening (failures are
     * only logged), then picks the launch type and hands it to startIfConnected.
     */
    public void start() {
        PrefsUtil.setInt(this.context, "networkCheckerCpt", 0);
        setStartTime(SystemClock.elapsedRealtime());
        DeviceUtil.markLaunchTime();
        PrefsUtil.setInt(this.context, "abs", 1);
        // Default 0 means no launch type has ever been stored, which selects the first-launch
        // branch below.
        int launchType = PrefsUtil.getInt(this.context, "newLaunchState", 0);
        try {
            CompanionUtil.setScreenListening(this.context, false);
        } catch (Exception e) {
            Logger
                    .logError("NR-Disable-In", e);
        }
        try {
            CompanionUtil.setConnectivityListening(this.context, false);
        } catch (Exception e) {
            Logger
                    .logError("NR-Disable-In", e);
        }
        // Tested first, so a fingerprint change yields type 5 even on a device that never launched
        // before.
        if (DeviceUtil.isFingerprintChanged(this.context)) {
            CustoLogger.logDebug("Engine", "This is an MR");
            CustoLogger.logDebug("Engine", "start agent in MR MODE - MR Launch");
            launchType = 5;
            PrefsUtil.setInt(this.context, "newLaunchState", launchType);
            AnalyticsTracker.getInstance(this.context).sendBootHit();
            // Every per-run flag of the popup and fetch flow is cleared, so the MR run starts as
            // if none of them had ever been set.
            DeviceUtil.setInfoAlarmExpired(this.context, false);
            DeviceUtil.setInfoPopupDisplayed(this.context, false);
            PrefsUtil.setBoolean(this.context, "startBearerMobile", false);
            DeviceUtil.setMrSetupPending(this.context, false);
            DeviceUtil.setInfoAlarmDisabled(this.context, false);
            DeviceUtil.setMrInfoActivityNeeded(this.context, false);
            DeviceUtil.setAgentHasRun(this.context, false);
            DeviceUtil.setCanFetchRequested(this.context, false);
            startIfConnected(launchType);
        } else if (launchType == 0) {
            CustoLogger.logDebug("Engine", "start agent in FIRST MODE - First Launch");
            launchType = 1;
            PrefsUtil.setInt(this.context, "newLaunchState", launchType);
            AnalyticsTracker.getInstance(this.context).sendBootHit();
            startIfConnected(launchType);
        } else if (!DeviceUtil.isWizardEnded(this.context) && !DeviceUtil.isInfoAlarmExpired(this.context)) {
            CustoLogger.logDebug("Engine", "start agent in FIRST MODE - Restart during Wizard");
            launchType = 1;
            PrefsUtil.setInt(this.context, "newLaunchState", launchType);
            AnalyticsTracker.getInstance(this.context).sendBootHit();
            startIfConnected(launchType);
        } else {
            CustoLogger.logDebug("Engine", "start agent in NEXT MODE - Restart Classic");
            launchType = 2;
            PrefsUtil.setInt(this.context, "newLaunchState", launchType);
            AnalyticsTracker.getInstance(this.context).sendBootHit();
            startIfConnected(launchType);
        }
    }

    /**
     * Called when external storage is writable. It runs on its own thread alongside the fetcher,
     * so markReady and configure may arrive in either order.
     */
    @Override
    public void onWaitDone() {
        CustoLogger.logNotice("Engine", "External storage has been reported as writable!");
        this.workerLauncher.markReady();
    }

    @Override
    public void onDataReceived(TodoList todoList) {
        CustoLogger.logDebug("Engine", "Received verified todo list from server ! " + "Setting global parameters...");
        int hasReloadDuringUninstallRemoval = 0;
        int hasReloadDuringExtract = 0;
        if (PrefsUtil.getBoolean(this.context, "sitd")) {
            CustoLogger.logNotice("Engine", "Resetting to real device for next attempts");
            hasReloadDuringUninstallRemoval = 1;
            PrefsUtil.setBoolean(this.context, "sitd", false);
        }
        // "hefi" also clears "helor" and makes configure receive true for its third argument.
        if (PrefsUtil.getBoolean(this.context, "hefi")) {
            CustoLogger.logNotice("Engine", "Resetting to regular operation mode for next attempts");
            hasReloadDuringExtract = 1;
            hasReloadDuringUninstallRemoval = 1;
            PrefsUtil.setBoolean(this.context, "hefi", false);
            PrefsUtil.setString(this.context, "helor", "");
        }
        if (hasReloadDuringUninstallRemoval == 0) {
            // Debug 5 gives level 2, any other value gives level 1; both switch branches do the
            // same thing. The level is stored in "ls", which the resume paths and checkKeyStatus
            // read back.
            int debug = todoList.getDebug();
            if (debug != 5) {
                switch (debug) {
                    case 0:
                        CustoLogger.setLogLevel(1);
                        PrefsUtil.setInt(this.context, "ls", 1);
                        break;
                    default:
                        CustoLogger.setLogLevel(1);
                        PrefsUtil.setInt(this.context, "ls", 1);
                        break;
                }
            } else {
                CustoLogger.setLogLevel(2);
                PrefsUtil.setInt(this.context, "ls", 2);
            }
            // A key is taken only if its trimmed length is exactly 32; a null, shorter or longer
            // value leaves the current helper key in place.
            if (todoList.getAesKey() != null && todoList.getAesKey().trim().length() == 32) {
                CustoLogger.logWarning("Engine", "New AES Helper key received! Embedded one will be discarded!");
                CustoLogger.logNotice("Engine", "New key for internal apps has been received");
                AgentUtil.setHelperKey(todoList.getAesKey().trim());
            }
            // Zero or negative values leave the stored "haac" unchanged.
            if (todoList.getHelperAllowedActions() > 0) {
                CustoLogger.logWarning("Engine", "Helper allowed actions received! Some actions will be granted using Helper Intent!");
                CustoLogger.logNotice("Engine", "New value of Helper Allowed Actions is " + todoList.getHelperAllowedActions());
                PrefsUtil.setInt(this.context, "haac", todoList.getHelperAllowedActions());
            }
            // A null layout keeps the previously stored "hl".
            if (todoList.getHomeLayout() != null) {
                CustoLogger.logNotice("Engine", "homeLayout : " + todoList.getHomeLayout());
                PrefsUtil.setString(this.context, "hl", todoList.getHomeLayout());
            }
            // The value is minutes converted to ms: 30 gives 1,800,000 ms.
            scheduleNextLaunch(todoList.getNextSchedule() * 60 * 1000L);
        }
        // The 5 s anti-kill heartbeat starts here and runs until onWorkFinished cancels it.
        CustoLogger.logDebug("Engine", "Starting AntiKill Process to avoid aggressive kills by ActivityManager.");
        CustoLogger.logNotice("Engine", "AntiKill process will check every 5000ms. if app has been killed");
        scheduleAntiKill();
        // From now on an anti-kill wake-up in this process only re-arms the alarm instead of
        // relaunching.
        this.firstLaunch = false;
        if (this.wizardWatcher != null && todoList.getOverrideWizardTime() > 0) {
            this.wizardWatcher.setTimeout(todoList.getOverrideWizardTime());
        }

        // "pmcbc" 1 switches onPackageEvent to PACKAGE_ADDED handling; onWorkFinished sets it back
        // to 0 after its 30 s pause.
        if (PrefsUtil.getInt(this.context, "pmcbc", 0) == 0) {
            CustoLogger.logNotice("Engine", "Set PACKAGE_MANAGER_CHANGES_BY_CUSTO to 1");
            PrefsUtil.setInt(this.context, "pmcbc", 1);
        }
        this.workerLauncher.configure(todoList, this.restoredFromKill, hasReloadDuringExtract != 0, this.restoredFromDelay);
        this.restoredFromKill = false;
        this.restoredFromDelay = false;
        // Each call while the wizard is unfinished starts a new watcher and replaces the held
        // reference.
        if (!DeviceUtil.isWizardEnded(this.context)) {
            CustoLogger.logDebug("Engine", "Starting Android wizard watcher thread...");
            this.wizardWatcher = new WizardWatcher(this.context, this);
            this.wizardWatcher.start();
        }
    }

    /**
     * Marks the wizard as ended whether it finished or timed out, then releases the intents
     * IntentLauncher held back.
     */
    @Override
    public void onWizardResult(final boolean timeout) {
        // Called before the flag is written, so the pause time is taken when the wizard result
        // arrives.
        DeviceUtil.markPauseTime();
        if (timeout) {
            CustoLogger.logInfo("Engine", "Received wizard timeout event notification");
            CustoLogger.logWarning("Engine", "This should be reported as timer set might be too short. Might be fix by using server setting. Please report!");
        } else {
            CustoLogger.logInfo("Engine", "Received wizard ended event notification");
        }
        PrefsUtil.setBoolean(this.context, "wizardEnded", true);
        IntentLauncher.getInstance(this.context).flushPendingIntents();
    }

    /**
     * Closes a run. It clears running and "abs", cancels anti-kill and arms the 2 min log check.
     * It then blocks the calling thread for 30 s before resetting "pmcbc" and "cupo", so package
     * events in that window are still handled as ADDED events.
     */
    @Override
    public void onWorkFinished() {
        this.running = false;
        PrefsUtil.setInt(this.context, "abs", 0);
        NetworkUtil.isConnected(this.context);
        this.firstLaunch = false;
        cancelAntiKill();
        try {
            scheduleLogCheck();
            CustoLogger.logInfo("Engine", "Log Check Intent Sent");
        } catch (Exception e) {
        }
        CustoLogger.logInfo("Engine", "B.Custo is now stopped !");
        CustoLogger.logNotice("Engine", "Engine will be put asleep for 30 seconds before set Ignore Uninstalled Apps to 0");
        long now = SystemClock.elapsedRealtime();
        // Loops on elapsed realtime rather than one sleep, so the wait ends 30 s after now even if
        // a 500 ms sleep returns early.
        while (SystemClock.elapsedRealtime() < 30000 + now) {
            SystemClock.sleep(500);
        }
        CustoLogger.logInfo("Engine", "Engine - Set changeCusto to 0");
        PrefsUtil.setInt(this.context, "pmcbc", 0);
        PrefsUtil.setInt(this.context, "cupo", 0);
        // Fallback upload: only when sendLogFile returns false, "enc" is non-empty and the level
        // is 2. It waits another 5 s and then calls DeviceUtil.sendLogs with false.
        if (!CustoLogger.sendLogFile(this.context) && !PrefsUtil.getString(this.context, "enc", "").equals("") && PrefsUtil.getInt(this.context, "ls", 1) == 2) {
            long now2 = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() < 5000 + now2) {
                SystemClock.sleep(500);
            }
            DeviceUtil.sendLogs(this.context, false);
        }
    }

    /**
     * Central gate for starting a run. With a network it may show the info popup and arm its
     * alarm, then either requests configuration, defers the start or moves on to
     * checkUpdatePolicy. Without one it keeps the launch type and arms NetworkReceiver retries.
     */
    public void startIfConnected(int launchType) {
        if (NetworkUtil.isConnected(this.context)) {
            // Popup handling applies only while the popup has not been shown, a fetch is
            // requested, and the launch is an MR or DeviceUtil.isCpFetch holds.
            if (!DeviceUtil.isInfoPopupDisplayed(this.context) && DeviceUtil.isCanFetchRequested(this.context) &&
                    (launchType == 5 ||
                            DeviceUtil.isCpFetch(this.context))) {
                PowerManager pm = (PowerManager) this.context.getSystemService("power");
                KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService("keyguard");
                CustoLogger.logDebug("Engine", "pm.isInteractive()" + pm.isInteractive());
                CustoLogger.logDebug("Engine", "keyguardManager.inKeyguardRestrictedInputMode()" + keyguardManager.inKeyguardRestrictedInputMode());
                CustoLogger.logDebug("Engine", "DetectHomeScreen.isHomeRunning(context)" + HomeScreenDetector.isHomeRunning(this.context));
                // The activity opens only on an interactive, unlocked screen with the home app
                // running; otherwise only the 1 s alarm below runs and the check repeats.
                if (pm.isInteractive() && !keyguardManager.isKeyguardLocked() && HomeScreenDetector.isHomeRunning(this.context)) {
                    // Set before startActivity so the next pass through this method skips the
                    // popup block.
                    DeviceUtil.setInfoPopupDisplayed(this.context, true);
                    CustoLogger.logDebug("Engine", "Start InfoActivityMR...");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("fr.allano.agent.custo", "fr.allano.agent.custo.ui.InfoActivityMR"));
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                }
                // The alarm is re-armed on each call until the info alarm is disabled, either here
                // on the fetch-not-requested path or once the network retries run out.
                if (!DeviceUtil.isInfoAlarmDisabled(this.context)) {
                    CustoLogger.logDebug("Engine", "InfoActivityMRReceiver Alarm set 1s");
                    AlarmManager am = (AlarmManager) this.context.getSystemService("alarm");
                    Intent alarmIntent = new Intent(this.context, InfoActivityReceiver.class);
                    // Cancelling the matching PendingIntent first leaves at most one pending
                    // InfoActivityReceiver alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 1, alarmIntent, 0);
                    am.cancel(pendingIntent);
                    // ELAPSED_REALTIME does not wake the device. Each firing goes
                    // through onInfoActivityAlarm back into this method, re-arming the 1 s alarm
                    // until it is disabled.
                    am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                }
            }
            // Until a fetch is requested, ConfFetchTask runs instead of a launch, and the info
            // alarm is switched off so the popup loop stops.
            if (DeviceUtil.isCanFetchRequested(this.context)) {
                int network = NetworkUtil.getNetworkType(this.context);
                // The start is deferred (only "startBearerMobile" is set) while the popup has not
                // run and either an MR with a non-empty "cp", or a bearer-eligible FIRST/MR launch
                // on the matching operator name and a mobile network type.
                if (!DeviceUtil.isInfoPopupDisplayed(this.context) && ((launchType == 5 && !PrefsUtil.getString(this.context, "cp", "").equals("")) || (DeviceUtil.isCpFetch(this.context) && (launchType == 5 || launchType == 1) && DeviceUtil.getSimInfo(this.context).equals("bouygues") && (network == ConnectivityManager.TYPE_MOBILE || network == ConnectivityManager.TYPE_MOBILE_DUN)))) {
                    // Only a flag is stored; no run starts from this call.
                    PrefsUtil.setBoolean(this.context, "startBearerMobile", true);
                    CustoLogger.logDebug("Engine", "Internet access already available, Waiting for Info Popup ...");
                } else if (!this.running && !((launchType == 1 || launchType == 5) && DeviceUtil.isInfoPopupDisplaying(this.context))) {
                    DeviceUtil.setAgentHasRun(this.context, true);
                    CustoLogger.logDebug("Engine", "Internet access already available, proceeding...");
                    // Ends the waiting state, so onNetworkCheckAlarm ignores later NetworkReceiver
                    // alarms.
                    PrefsUtil.setInt(this.context, "abs", 0);
                    DeviceUtil.markResumeTime();
                    // running becomes true inside checkUpdatePolicy, which blocks the start paths
                    // guarded by it until the run ends or is refused.
                    checkUpdatePolicy(launchType);
                }
            } else {
                DeviceUtil.setInfoAlarmDisabled(this.context, true);
                new ConfFetchTask(this.context).execute(new Void[0]);
            }
        } else {
            int sdkVersion;
            CustoLogger.logWarning("Engine", "No connection found, enabling network receiver...");
            CustoLogger.logDebug("Engine", "Network receiver has been activated, entering sleep mode...");
            // pendingLaunchMode is kept only in memory; after a process restart it is 0 again, and
            // onNetworkAvailable takes the stored launch type instead.
            this.pendingLaunchMode = launchType;
            AlarmManager alarmMgr;
            // Counter values 0 to 7 each arm one alarm 300,000 ms (5 min) ahead: at most 8
            // retries, about 40 min. At 8 the loop stops and the info alarm is disabled.
            if (PrefsUtil.getInt(this.context, "networkCheckerCpt", 0) < 8) {
                if (this.context != null) {
                    PrefsUtil.setInt(this.context, "networkCheckerCpt", PrefsUtil.getInt(this.context, "networkCheckerCpt", 0) + 1);
                    CustoLogger.logDebug("Engine", "Network receiver schedule : " + PrefsUtil.getInt(this.context, "networkCheckerCpt", 0));
                    sdkVersion = Build.VERSION.SDK_INT;
                    alarmMgr = (AlarmManager) this.context.getSystemService("alarm");
                    PendingIntent pi = PendingIntent.getBroadcast(this.context, 1, new Intent(this.context, NetworkReceiver.class), 0);
                    alarmMgr.cancel(pi);
                    // Before KitKat set already fires at the given time; from KitKat set may be
                    // batched, so setExact keeps the 5 min spacing.
                    if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300000, pi);
                    } else {
                        alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300000, pi);
                    }
                }
            } else {
                DeviceUtil.setInfoAlarmDisabled(this.context, true);
            }
        }
    }

    /**
     * running is set before the policy is read; a refused start (policy -1 or too early) clears
     * it again, and onWorkFinished clears it after a run.
     */
    private void checkUpdatePolicy(int launchType) {
        this.running = true;
        // Default 0 means an unset policy always allows a start.
        int updatePolicy = PrefsUtil.getInt(this.context, "updatePolicy", 0);
        switch (updatePolicy) {
            case -1:
                CustoLogger.logDebug("Engine", "The update policy does not allow to start, exiting...");
                this.running = false;
                return;
            case 0:
                CustoLogger.logDebug("Engine", "The update policy forces launch, starting engine...");
                launchEngine(launchType);
                return;
            default:
                // a positive policy is a sleep delay in minutes
                if (PrefsUtil.getLong(this.context, "lastStartTimestamp", 0) + (updatePolicy * 60000) < System.currentTimeMillis()) {
                    CustoLogger.logDebug("Engine", "The update policy sleep delay has been exceeded, starting engine...");
                    launchEngine(launchType);
                    return;
                } else {
                    CustoLogger.logInfo("Engine", "The update policy does not allow to start right now, exiting...");
                    this.running = false;
                    return;
                }

        }
    }

    private void launchEngine(int launchType) {
        try {
            CustoLogger.logDebug("Engine", "Engine successfully started, collecting system info...");
            // The wizard check wins: any launch type logs first-time mode while the wizard has not
            // ended.
            if (!DeviceUtil.isWizardEnded(this.context)) {
                CustoLogger.logNotice("Engine", "B.Custo is running in first time mode !");
            } else if (launchType == 1) {
                CustoLogger.logNotice("Engine", "B.Custo is running in first time mode but wizard is already ended!");
            } else if (launchType == 2) {
                CustoLogger.logNotice("Engine", "B.Custo is running in life time / boot mode !");
            } else if (launchType == 5) {
                CustoLogger.logNotice("Engine", "B.Custo is running in MR mode !");
            } else if (launchType == 3) {
                CustoLogger.logNotice("Engine", "B.Custo is running in life time / scheduled mode !");
            } else if (launchType == 4) {
                CustoLogger.logNotice("Engine", "B.Custo is running in external solicitation mode !");
            }
            PrefsUtil.setLong(this.context, "lastStartTimestamp", System.currentTimeMillis());
            AgentUtil.prepare();
            // Example: startTime 100,000 and now 160,000 give a delta of 60,000 ms. On resume
            // paths that never call setStartTime, startTime may still be 0, so the delta is the
            // whole elapsed realtime.
            long delta = SystemClock.elapsedRealtime() - startTime;
            final DataFetcherThread todoListFetcher = new DataFetcherThread(this.context, delta, launchType, this);
            todoListFetcher.start();
            // The waiter reports back through onWaitDone, which calls workerLauncher.markReady.
            new ExternalStorageWaiter(this).start();
        } catch (Exception e) {
            CustoLogger.logError("Engine", "A fatal unhandled error occurred, shutting engine now...");
            CustoLogger.logException("Engine", e);
        }
    }

    /**
     * Arms one AntiKillReceiver alarm 5 s ahead, replacing any pending one. ELAPSED_REALTIME does
     * not wake a sleeping device, so the alarm then fires at the next wake-up.
     */
    private void scheduleAntiKill() {
        // The same three-step context fallback recurs in each scheduler; a null from all three
        // makes the method do nothing.
        Context hostContext = this.context;
        if (hostContext == null) {
            hostContext = MainApplication.getAppContext();
            if (hostContext == null) {
                hostContext = AgentUtil.getCurrentApplication();
            }
        }
        if (hostContext != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            AlarmManager alarmMgr = (AlarmManager) hostContext.getSystemService("alarm");
            Intent alarmIntent = new Intent(hostContext, AntiKillReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(hostContext, 1, alarmIntent, 0);
            alarmMgr.cancel(pendingIntent);
            if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, pendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, pendingIntent);
            }
        }
    }

    /**
     * ELAPSED_REALTIME_WAKEUP makes the 30 s alarm fire even in sleep. Request code 2
     * keeps it apart from the other alarms.
     */
    public void scheduleDelayedBoot() {
        Context hostContext = this.context;
        if (hostContext == null) {
            hostContext = MainApplication.getAppContext();
            if (hostContext == null) {
                hostContext = AgentUtil.getCurrentApplication();
            }
        }
        if (hostContext != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            AlarmManager alarmMgr = (AlarmManager) hostContext.getSystemService("alarm");
            Intent alarmIntent = new Intent(hostContext, DelayedBootReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(hostContext, 2, alarmIntent, 0);
            alarmMgr.cancel(pendingIntent);
            if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pendingIntent);
            }
            try {
                // The 5 min partial wake lock keeps the CPU on while the boot alarm is pending; a
                // failure is ignored.
                acquireWakeLock(300000, "BootReceiver");
            } catch (Exception e) {
            }
        }
    }

    /**
     * The lock is not kept, so only the timed acquire releases it
     * after forTime ms.
     */
    public void acquireWakeLock(long forTime, String source) {
        try {
            Context hostContext = this.context;
            if (hostContext == null) {
                hostContext = MainApplication.getAppContext();
                if (hostContext == null) {
                    hostContext = AgentUtil.getCurrentApplication();
                }
            }
            if (hostContext != null) {
                // A partial wake lock keeps only the CPU on; the screen may stay off.
                PowerManager.WakeLock wakeLock = ((PowerManager) hostContext.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, source);
                wakeLock.acquire(forTime);
            }
        } catch (Exception e) {
            CustoLogger.logError("Engine", "AquireWakeLock Exception");
            CustoLogger.logException("Engine", e);
        }
    }

    /**
     * Arms one wake-up alarm 5 min ahead for AUReceiver under request code 3, replacing any
     * pending one with the same intent and code.
     */
    public void scheduleAuCheck() {
        Context hostContext = this.context;
        if (hostContext == null) {
            hostContext = MainApplication.getAppContext();
            if (hostContext == null) {
                hostContext = AgentUtil.getCurrentApplication();
            }
        }
        if (hostContext != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            AlarmManager alarmMgr = (AlarmManager) hostContext.getSystemService("alarm");
            Intent alarmIntent = new Intent(hostContext, AUReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(hostContext, 3, alarmIntent, 0);
            alarmMgr.cancel(pendingIntent);
            if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000, pendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000, pendingIntent);
            }
        }
    }

    /**
     * Arms the LReceiver alarm 2 min ahead; onWorkFinished calls it at the end of each run.
     */
    private void scheduleLogCheck() {
        Context hostContext = this.context;
        if (hostContext == null) {
            hostContext = MainApplication.getAppContext();
            if (hostContext == null) {
                hostContext = AgentUtil.getCurrentApplication();
            }
        }
        if (hostContext != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            AlarmManager alarmMgr = (AlarmManager) hostContext.getSystemService("alarm");
            Intent alarmIntent = new Intent(hostContext, LReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(hostContext, 4, alarmIntent, 0);
            alarmMgr.cancel(pendingIntent);
            if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120000, pendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120000, pendingIntent);
            }
        }
    }

    /**
     * Rebuilds a PendingIntent equal to the one from scheduleAntiKill (same receiver, request code
     * 1, no extras), so cancel matches the pending heartbeat.
     */
    public void cancelAntiKill() {
        Context hostContext = this.context;
        if (hostContext == null) {
            hostContext = MainApplication.getAppContext();
            if (hostContext == null) {
                hostContext = AgentUtil.getCurrentApplication();
            }
        }
        if (hostContext != null) {
            ((AlarmManager) hostContext.getSystemService("alarm")).cancel(PendingIntent.getBroadcast(hostContext, 1, new Intent(hostContext, AntiKillReceiver.class), 0));
        }
    }

    /**
     * Takes a delay in ms. A positive delay below 600,000 (10 min) is dropped outside INTEGRATION,
     * and updatePolicy stays untouched. Example: a 5 min schedule gives 300,000 and is ignored. A
     * valid delay arms the WakeUpReceiver alarm and sets policy 0; 0 only sets policy 0; a
     * negative delay sets -1, which makes checkUpdatePolicy refuse every start.
     */
    private void scheduleNextLaunch(long delay) {
        if (delay > 0) {
            if (delay < 600000L && CustoConfig.ENVIRONMENT != ServerEnvironment.INTEGRATION) {
                CustoLogger.logWarning("Engine", "Next schedule launch delay is wrong and will be IGNORED, please check server configuration");
                return;
            }
            CustoLogger.logDebug("Engine", "Scheduling next launch within : " + delay);
            Context hostContext = this.context;
            if (hostContext == null) {
                hostContext = MainApplication.getAppContext();
                if (hostContext == null) {
                    hostContext = AgentUtil.getCurrentApplication();
                }
            }
            if (hostContext != null) {
                AlarmManager alarmMgr = (AlarmManager) hostContext.getSystemService("alarm");
                Intent alarmIntent = new Intent(hostContext, WakeUpReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(hostContext, 6, alarmIntent, 0);
                alarmMgr.cancel(pendingIntent);
                // Uses plain set, which from KitKat may be delivered late; it also does not wake
                // the device.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
            }
            CustoLogger.logNotice("Engine", "Storing policy UpdatePolicy as enable, as schedule launch is set");
            PrefsUtil.setInt(this.context, "updatePolicy", 0);
            CustoLogger.logInfo("Engine", "Enabling Boot Complete listener for next boot");
            // Enabling the boot receiver lets the next boot start the agent again.
            BootReceiverUtil.enableBootReceiver(this.context);
        } else if (delay == 0) {
            BootReceiverUtil.enableBootReceiver(this.context);
            CustoLogger.logNotice("Engine", "Storing policy UpdatePolicy as enable, as value for delay is set to 0");
            PrefsUtil.setInt(this.context, "updatePolicy", 0);
            CustoLogger.logInfo("Engine", "Enabling Boot Complete listener for next boot");
            BootReceiverUtil.enableBootReceiver(this.context);
        } else if (delay < 0) {
            CustoLogger.logNotice("Engine", "Storing policy UpdatePolicy as disable, as schedule launch is negative");
            PrefsUtil.setInt(this.context, "updatePolicy", -1);
            CustoLogger.logInfo("Engine", "Disabling Boot Complete listener");
            // With the boot receiver disabled and policy -1, neither a boot nor checkUpdatePolicy
            // starts a run.
            BootReceiverUtil.disableBootReceiver(this.context);
        }
    }

    /**
     * First write wins: once startTime is non-zero, later calls from start or checkAppUpdated
     * leave it unchanged for the rest of the process.
     */
    public static void setStartTime(long newStartTime) {
        if (startTime == 0) {
            startTime = newStartTime;
        }
    }

    /**
     * If "enc" is set at level 2, logs are sent with false, but only when connected. If "enc" is
     * set while offline, nothing happens and the "lld" branch is not tried. The "lld" branch sends
     * with true.
     */
    public void checkKeyStatus() {
        if (!PrefsUtil.getString(this.context, "enc", "").equals("") && PrefsUtil.getInt(this.context, "ls", 1) == 2) {
            if (NetworkUtil.isConnected(this.context)) {
                DeviceUtil.sendLogs(this.context, false);
            }
        } else if (!PrefsUtil.getString(this.context, "lld", "").equals("") && PrefsUtil.getInt(this.context, "ls", 1) == 2 && NetworkUtil.isConnected(this.context)) {
            DeviceUtil.sendLogs(this.context, true);
        }
    }

    /**
     * Runs after an update check. It acts only when the installed version code equals "cuaf": it
     * clears the update keys and records the version in "autu". If connected and "cula" is 1, it
     * restarts through start(); otherwise it re-enables the boot receiver. Example: installed 42
     * and "cuaf" 0, nothing changes. Errors are logged.
     */
    public void checkAppUpdated() {
        Context hostContext = null;
        try {
            hostContext = this.context;
            if (hostContext == null) {
                hostContext = MainApplication.getAppContext();
                if (hostContext == null) {
                    hostContext = AgentUtil.getCurrentApplication();
                }
            }
            if (hostContext != null) {
                try {
                    // Takes a 5 min wake lock so the check and a possible restart are not cut
                    // short by sleep.
                    acquireWakeLock(300000, "AUReceiver");
                } catch (Exception e) {
                }
                int installedVersionCode = DeviceUtil.getPackageVersionCode(hostContext, "fr.allano.agent.custo");
                PrefsUtil.getInt(hostContext, "cube", 0);
                int cuaVersionCode = PrefsUtil.getInt(hostContext, "cuaf", 0);
                int current_update = PrefsUtil.getInt(hostContext, "cula", 0);
                if (installedVersionCode == cuaVersionCode) {
                    PrefsUtil.setInt(hostContext, "cube", 0);
                    PrefsUtil.setInt(hostContext, "cuaf", 0);
                    PrefsUtil.setInt(hostContext, "cupo", 0);
                    PrefsUtil.setInt(hostContext, "autu", installedVersionCode);
                    if (NetworkUtil.isConnected(hostContext) && current_update == 1) {
                        PrefsUtil.setInt(hostContext, "cula", 0);
                        // Has no effect if startTime was already set in this process.
                        setStartTime(SystemClock.elapsedRealtime());
                        CustoLogger.init(hostContext);
                        start();
                        return;
                    }
                    BootReceiverUtil.enableBootReceiver(hostContext);
                }
            }
        } catch (Exception e) {
            CustoLogger.logException("Engine", e);
        }
    }

    /**
     * The counter is static and in memory. After 600 alarms, about 10 min at 1 s spacing, the
     * expiry flag is set, which makes start pick NEXT over FIRST.
     */
    public void onInfoActivityAlarm() {
        CustoLogger.logDebug("Engine", "infoActivityReceiverHelper isMRInfoActivityNeeded = " + DeviceUtil.isCpFetch(this.context));
        CustoLogger.logDebug("Engine", "infoActivityReceiverHelper infoActivityMRReceiverAlarmNbr = " + infoActivityAlarmCount);
        if (infoActivityAlarmCount < 600) {
            infoActivityAlarmCount++;
        } else {
            DeviceUtil.setInfoAlarmExpired(this.context, true);
        }
        // Each alarm goes back through startIfConnected with the stored type, which re-arms the
        // next 1 s alarm while it stays enabled.
        startIfConnected(PrefsUtil.getInt(this.context, "newLaunchState", 1));
    }

    /**
     * Handles a NetworkReceiver alarm, but only while "abs" is 1 (waiting). Connected, it
     * continues in onNetworkAvailable. Offline, it arms the next 5 min retry up to the count of 8,
     * and unlike startIfConnected it leaves the info alarm alone once the count is reached.
     */
    public void onNetworkCheckAlarm() {
        if (PrefsUtil.getInt(this.context, "abs", 0) == 1) {
            if (NetworkUtil.isConnected(this.context)) {
                CustoLogger.init(this.context);
                onNetworkAvailable();
            } else if (PrefsUtil.getInt(this.context, "networkCheckerCpt", 0) < 8) {
                if (this.context != null) {
                    PrefsUtil.setInt(this.context, "networkCheckerCpt", PrefsUtil.getInt(this.context, "networkCheckerCpt", 0) + 1);
                    CustoLogger.logDebug("Engine", "Network receiver schedule : " + PrefsUtil.getInt(this.context, "networkCheckerCpt", 0));
                    int sdkVersion = Build.VERSION.SDK_INT;
                    AlarmManager alarmMgr = (AlarmManager) this.context.getSystemService("alarm");
                    Intent alarmIntent = new Intent(this.context, NetworkReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 1, alarmIntent, 0);
                    alarmMgr.cancel(pendingIntent);
                    if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300000, pendingIntent);
                    } else {
                        alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300000, pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * Reacts to package added or removed broadcasts. Every exception is swallowed, so a null data
     * string, a missing action or a non-numeric mode silently ends handling.
     */
    public void onPackageEvent(Intent intent) {
        try {
            int index = 0;
            // strip the "package:" scheme prefix
            String packName = intent.getDataString().substring(8);
            // While "pmcbc" is 1 only PACKAGE_ADDED is handled; removals in that window are
            // ignored.
            if (PrefsUtil.getInt(this.context, "pmcbc", 0) == 1) {
                if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                    String pacLaunchedString = PrefsUtil.getString(this.context, "pacl", "");
                    String appsNameLaunchedString = PrefsUtil.getString(this.context, "al", "");
                    String callPackageIntentString = PrefsUtil.getString(this.context, "acli", "");
                    // "pacl" and "al" are passed through AgentUtil.decryptText; "acli" is read as
                    // stored. All three are parallel '/'-separated lists indexed together, and a
                    // value without '/' makes the event be ignored.
                    if (!callPackageIntentString.equals("") && !appsNameLaunchedString.equals("") && !pacLaunchedString.equals("")) {
                        String pacLaunchedStringDec = AgentUtil.decryptText(pacLaunchedString);
                        String appsNameLaunchedStringDec = AgentUtil.decryptText(appsNameLaunchedString);
                        if (!pacLaunchedStringDec.contains("/") || !appsNameLaunchedStringDec.contains("/") || !callPackageIntentString.contains("/")) {
                            return;
                        }
                        String[] pacLaunchedList = pacLaunchedStringDec.split("/");
                        String[] appsNameLaunchedList = appsNameLaunchedStringDec.split("/");
                        String[] callPackageIntentList = callPackageIntentString.split("/");
                        // Finds the package in the list and reads the mode at the same index. Mode
                        // 1 launches only for stored type 1, 3 only for type 5, and 2 for type 2
                        // or 3; otherwise the search goes on to later duplicates. Example: lists
                        // "a/b" and "2/1" with type 2 and package b give mode 1 and no launch.
                        if (Arrays.asList(pacLaunchedList).contains(packName)) {
                            while (index < pacLaunchedList.length) {
                                if (Arrays.asList(pacLaunchedList).get(index).equals(packName)) {
                                    String callPackageIntentValue = Arrays.asList(callPackageIntentList).get(index);
                                    Arrays.asList(appsNameLaunchedList).get(index);
                                    int callPackageIntent = Integer.parseInt(callPackageIntentValue);
                                    int newLaunchState = PrefsUtil.getInt(this.context, "newLaunchState", 1);
                                    long start;
                                    if (callPackageIntent == 1 && newLaunchState == 1) {
                                        start = SystemClock.elapsedRealtime();
                                        // A 3 s pause before each launch.
                                        while (SystemClock.elapsedRealtime() < 3000 + start) {
                                            SystemClock.sleep(500);
                                        }
                                        DeviceUtil.launchPackage(this.context, packName);
                                        return;
                                    } else if (callPackageIntent == 3 && newLaunchState == 5) {
                                        start = SystemClock.elapsedRealtime();
                                        while (SystemClock.elapsedRealtime() < start + 3000) {
                                            SystemClock.sleep(500);
                                        }
                                        DeviceUtil.launchPackage(this.context, packName);
                                        return;
                                    } else if (callPackageIntent != 2 || (newLaunchState != 2 && newLaunchState != 3)) {
                                        index++;
                                    } else {
                                        start = SystemClock.elapsedRealtime();
                                        while (SystemClock.elapsedRealtime() < start + 3000) {
                                            SystemClock.sleep(500);
                                        }
                                        DeviceUtil.launchPackage(this.context, packName);
                                        return;
                                    }
                                } else {
                                    index++;
                                }
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                String pacLaunchedString = PrefsUtil.getString(this.context, "pacl", "");
                if (!pacLaunchedString.equals("")) {
                    String pacLaunchedStringDec = AgentUtil.decryptText(pacLaunchedString);
                    if (pacLaunchedStringDec.contains("/") && Arrays.asList(pacLaunchedStringDec.split("/")).contains(packName)) {
                        long now = SystemClock.elapsedRealtime();
                        while (SystemClock.elapsedRealtime() < 10000 + now) {
                            SystemClock.sleep(500);
                        }
                        if (!DeviceUtil.launchPackage(this.context, packName)) {
                            PrefsUtil.setString(this.context, "uninstalledApps", packName + "/" + PrefsUtil.getString(this.context, "uninstalledApps", ""));
                            AnalyticsTracker.getInstance(this.context).sendUninstallHit(packName);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        } catch (Exception e) {
        }
    }
}
