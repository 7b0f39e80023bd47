package fr.allano.agent.custo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The device's part, done for the start example and the tests (Robolectric is the host): the ad-id
 * service of com.google.android.gms, a package installer that installs what a committed APK names and
 * removes what is uninstalled, external storage, the SIM operator, and firing due alarms.
 */
public final class Device {
    public static final String AD_ID = UUID.randomUUID().toString();
    public static boolean limitAdTracking;
    public static final List<String> installed = new ArrayList<>();
    public static final List<String> removed = new ArrayList<>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Storage mounted, a SIM of the given MCC/MNC, the ad-id service bound. */
    public static void start(String simOperator) {
        // A new process: the app's singletons start empty
        for (String singleton : new String[] {"core.LaunchEngine", "core.installer.PackageInstaller", "core.fetch.IntentLauncher",
                "stats.AnalyticsTracker"}) {
            clear("fr.allano.agent.custo." + singleton, "instance");
        }
        clear("fr.allano.agent.custo.companion.tracking.AnalyticsTracker", "analyticsTracker");
        clear("fr.allano.agent.custo.CustoLogger", "appContext");
        // and the receivers it registered at run time are gone
        List<Object> registered = Arrays.asList(clear("fr.allano.agent.custo.companion.network.CompanionUtil", "connectivityReceiver"),
                clear("fr.allano.agent.custo.companion.network.CompanionUtil", "screenOnReceiver"));
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app()).getRegisteredReceivers())) {
            if (registered.contains(wrapper.broadcastReceiver)) {
                app().unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        installed.clear();
        removed.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWizardRunning(true);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
        Binder adIdService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString(AD_ID);
                } else if (code == 6) {
                    reply.writeInt(limitAdTracking ? 1 : 0);
                } else {
                    return false;
                }
                return true;
            }
        };
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), adIdService);
    }

    /** Empties a static field, giving back what it held. */
    private static Object clear(String className, String field) {
        try {
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            Object held = f.get(null);
            f.set(null, null);
            return held;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new device runs its setup wizard until it is provisioned. */
    public static void setWizardRunning(boolean running) {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, running ? 0 : 1);
    }

    /** An app already on the device. */
    public static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.setLongVersionCode(versionCode);
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs what the main looper holds, for about the given real time, so that the app's threads can go on. */
    public static void run(long realMs) {
        long end = System.currentTimeMillis() + realMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the run the test started, before the next test begins: moves the clock past the setup
     * wizard's timeout and the engine's waits while the main looper runs, until no thread runs the
     * app's code; fails when one is still left after about 30 s.
     */
    public static void end() {
        List<String> left = appThreads();
        for (int i = 0; i < 300 && !left.isEmpty(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
            run(100);
            left = appThreads();
        }
        if (!left.isEmpty()) {
            throw new AssertionError("app threads left running: " + left);
        }
    }

    /** The threads other than the test's own that are of the app's classes or run its code. */
    private static List<String> appThreads() {
        String app = Device.class.getPackage().getName() + ".";
        List<String> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread != Thread.currentThread() && (thread.getClass().getName().startsWith(app)
                    || Arrays.stream(entry.getValue()).anyMatch(frame -> frame.getClassName().startsWith(app)))) {
                threads.add(thread.getName() + " (" + thread.getClass().getName() + ")");
            }
        }
        return threads;
    }

    /** Moves the clock to the next alarm set for the receiver, fires it and runs its broadcast; false when none is set. */
    public static boolean fireAlarm(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
                long wait = alarm.triggerAtTime - (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis());
                if (wait > 0) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
                }
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** The services the app started (the device runs none of them). */
    public static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(intent.toUri(0));
        }
        return started;
    }

    static void sendStatus(IntentSender sender, String packageName) {
        try {
            sender.sendIntent(app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName), null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session that installs the package and version its APK names once committed. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return apk;
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            try {
                File file = File.createTempFile("session", ".apk");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    apk.writeTo(out);
                }
                PackageInfo info = app().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                shadowOf(app().getPackageManager()).installPackage(info);
                installed.add(info.packageName + " " + info.versionCode);
                sendStatus(statusReceiver, info.packageName);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An installer whose uninstall removes the package and reports it. */
    @Implements(PackageInstaller.class)
    public static class Installer extends ShadowPackageInstaller {
        @Implementation
        @Override
        protected void uninstall(String packageName, IntentSender statusReceiver) {
            shadowOf(app().getPackageManager()).removePackage(packageName);
            removed.add(packageName);
            sendStatus(statusReceiver, packageName);
        }
    }
}
