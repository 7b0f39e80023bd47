package fr.allano.agent.custo;

import org.robolectric.shadows.ShadowEnvironment;
import android.os.Environment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import fr.allano.agent.custo.core.fetch.IntentLauncher;
import fr.allano.agent.custo.core.receiver.AUReceiver;
import fr.allano.agent.custo.core.receiver.DelayedBootReceiver;
import fr.allano.agent.custo.core.receiver.PackageReceiver;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.data.response.AppParser;
import fr.allano.agent.custo.data.response.ToDoListParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Removing, installing and updating apps, the agent's own update, package events. */
@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {
    private static final String AGENT = "fr.allano.agent.custo";
    private StandInServer server;

    @After
    public void tearDown() {
        try {
            Device.end();
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Flagged, installed, version-allowed apps are removed through the session installer; remove hits. */
    @Test
    public void removeApps() throws Exception {
        serve(list("{'order':1,'name':'Old','package':'com.example.standin.old','remove':true,'first':true}",
                "{'order':2,'name':'Kept','package':'com.example.standin.kept','version':1,'remove':true,'first':true}",
                "{'order':3,'name':'Gone','package':'com.example.standin.gone','remove':true,'first':true}"), null);
        Device.start("20801");
        Device.install("com.example.standin.old", 1);
        Device.install("com.example.standin.kept", 2);
        boot();
        assertTrue(until(() -> !server.logs.isEmpty()));
        assertEquals(List.of("com.example.standin.old"), Device.removed);
        assertFalse(DeviceUtil.isPackageInstalled(Device.app(), "com.example.standin.old"));
        assertTrue(hits(), hits().contains("#UNIVERS#=suppression_appli #PARCOURS#=first #PAGECATEGORIE#=Old #PAGE#=reussite"));
        assertFalse(hits(), hits().contains("#PAGECATEGORIE#=Kept") || hits().contains("#PAGECATEGORIE#=Gone"));
    }

    /** Downloaded, SHA-1 checked (bad file retried then dropped), installed in dependency order; intent held during the wizard. */
    @Test
    public void downloadAndInstall() throws Exception {
        String sample = Files.readString(Path.of("stubs/data/todolist.json"));
        serve(sample.replace("\"apps\": [", "\"apps\": [" + json("{'order':5,'name':'Bad','package':'com.example.standin.bad',"
                + "'version':1,'install':true,'first':true,'maxtries':2,'apkurl':'https://apps.box.example/apk/base-1.apk?bad',"
                + "'checksum':'0123456789abcdef0123456789abcdef01234567'},")), null);
        Device.start("20801");
        Device.install("com.example.standin.notes", 1);
        boot();
        assertTrue(until(() -> !server.logs.isEmpty()));
        assertEquals(List.of("com.example.standin.base 1", "com.example.standin.addon 1", "com.example.standin.notes 2"), Device.installed);
        assertEquals(2, server.hits.stream().filter(h -> "bad".equals(h.query())).count());
        String hits = hits();
        for (String hit : new String[] {"installation_appli #PARCOURS#=first #PAGECATEGORIE#=Base #PAGE#=reussite",
                "installation_appli #PARCOURS#=first #PAGECATEGORIE#=Addon #PAGE#=reussite",
                "maj_appli #PARCOURS#=first #PAGECATEGORIE#=Notes #PAGE#=reussite",
                "telechargement_appli #PARCOURS#=first #PAGECATEGORIE#=Bad #PAGE#=echec"}) {
            assertTrue(hit + " in " + hits, hits.contains("#UNIVERS#=" + hit));
        }
        // Addon's launch intent waits for the end of the setup wizard (here its watcher's timeout)
        assertEquals(List.of(), Device.startedServices());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        List<String> started = new ArrayList<>();
        assertTrue(until(() -> started.addAll(Device.startedServices()) || !started.isEmpty()));
        assertTrue(started.get(0), started.get(0).contains("component=fr.allano.agent.custo/.companion.services.WakeUpService;S.p=com.example.standin.addon;"));
        assertTrue(hits(), hits().contains("#UNIVERS#=intent_appli #PARCOURS#=first #PAGECATEGORIE#=Addon #PAGE#=reussite"));
        // A later flush does not send it again
        Device.run(100);
        IntentLauncher.getInstance(Device.app()).flushPendingIntents();
        assertEquals(List.of(), Device.startedServices());
    }

    /** An app fetched while its dependency's download is being retried waits in the queue, then is installed after it. */
    @Test
    public void appWaitsForItsPendingDependency() throws Exception {
        File build = Files.createTempDirectory("t2-build").toFile();
        Path apk = Files.createDirectories(build.toPath().resolve("apk"));
        Path standin = Path.of(System.getProperty("standin.dir"));
        Files.copy(standin.resolve("server.jks"), build.toPath().resolve("server.jks"));
        for (String name : new String[] {"base-1.apk", "addon-1.apk"}) {
            Files.copy(standin.resolve("apk").resolve(name), apk.resolve(name));
        }
        // Base's file is served under its URL only later on
        serve(list("{'order':1,'name':'Base','package':'com.example.standin.base','version':1,'install':true,'first':true,'maxtries':1000,"
                + "'apkurl':'https://apps.box.example/apk/late-base-1.apk','checksum':'sha1:base-1.apk'}",
                "{'order':2,'name':'Addon','package':'com.example.standin.addon','version':1,'install':true,'first':true,"
                + "'dependency':'com.example.standin.base','apkurl':'https://apps.box.example/apk/addon-1.apk','checksum':'sha1:addon-1.apk'}"), build);
        Device.start("20801");
        boot();
        assertTrue(until(() -> server.count("/apk/addon-1.apk") == 1));
        Device.run(500);
        Files.copy(apk.resolve("base-1.apk"), apk.resolve("late-base-1.apk"));
        assertTrue(until(() -> Device.installed.size() == 2));
        assertEquals(List.of("com.example.standin.base 1", "com.example.standin.addon 1"), Device.installed);
    }

    /** A newer version of the agent itself is installed with installCusto; the AU alarm clears the counters and restarts. */
    @Test
    public void agentSelfUpdate() throws Exception {
        File build = Files.createTempDirectory("t2-build").toFile();
        new File(build, "apk").mkdir();
        Files.copy(Path.of(System.getProperty("standin.dir"), "server.jks"), build.toPath().resolve("server.jks"));
        File manifest = new File(build, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + AGENT
                + "\" android:versionCode=\"2\"><application /></manifest>");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", build + "/apk/custo-2.apk").inheritIO().start().waitFor());
        serve(list("{'order':1,'name':'Custo','package':'" + AGENT + "','version':2,'update':true,'first':true,'next':true,"
                + "'force':true,'apkurl':'https://apps.box.example/apk/custo-2.apk','checksum':'sha1:custo-2.apk'}"), build);
        Device.start("20801");
        boot();
        assertTrue(until(() -> !server.logs.isEmpty()));
        assertEquals(List.of(AGENT + " 2"), Device.installed);
        assertEquals(2, PrefsUtil.getInt(Device.app(), "cuaf", 0));
        assertTrue(Device.fireAlarm(AUReceiver.class));
        for (String counter : new String[] {"cube", "cuaf", "cupo", "cula"}) {
            assertEquals(counter, 0, PrefsUtil.getInt(Device.app(), counter, -1));
        }
        assertEquals(2, PrefsUtil.getInt(Device.app(), "autu", 0));
        // Flagged (force): the agent starts a new run
        assertTrue(until(() -> server.count("/agentcustoV2/update.php") == 2));
    }

    /** An app the agent installed is launched per its mode; one the user removed is recorded with an uninstall hit. */
    @Test
    public void packageEvents() throws Exception {
        Device.start("20801");
        Context context = Device.app();
        String base = "com.example.standin.base";
        // An earlier run's list held an app whose name holds this one's
        new ToDoListParser(context).saveInstallList(new ArrayList<>(List.of(new AppParser().parse(new JSONObject(
                json("{'order':1,'name':'Base Pro','package':'com.example.standin.basepro','version':1,'install':true,'first':true}"))))));
        // The todo list of the run installs Base on first launch (mode 1)
        new ToDoListParser(context).saveInstallList(new ArrayList<>(List.of(new AppParser().parse(new JSONObject(
                json("{'order':1,'name':'Base','package':'" + base + "','version':1,'install':true,'first':true}"))))));
        PrefsUtil.setInt(context, "pmcbc", 1);  // as the engine sets it while the run goes on
        Device.install(base, 1);
        ComponentName main = new ComponentName(base, base + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        context.sendBroadcast(packageEvent(Intent.ACTION_PACKAGE_ADDED, base));
        Device.run(100);
        assertEquals(main, shadowOf(Device.app()).getNextStartedActivity().getComponent());

        // After the run (the engine clears the flag) the user removes it
        PrefsUtil.setInt(context, "pmcbc", 0);
        shadowOf(context.getPackageManager()).removePackage(base);
        context.sendBroadcast(packageEvent(Intent.ACTION_PACKAGE_REMOVED, base));
        Device.run(100);
        assertEquals(base + "/", PrefsUtil.getString(context, "uninstalledApps", ""));
        assertTrue(hits(), hits().contains("#UNIVERS#=desinstallation_client #PAGECATEGORIE#=" + base + " #PAGE#=" + base));
    }

    /** The worker starts only once storage is ready and the list is in; the wizard's end flushes the held intents. */
    @Test
    public void setupWizardWatch() throws Exception {
        serve(Files.readString(Path.of("stubs/data/todolist.json")), null);
        Device.start("20801");
        Device.install("com.example.standin.old", 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        boot();
        assertTrue(until(() -> server.count("/agentcustoV2/update.php") == 1));
        Device.run(1000);
        assertEquals(List.of(), Device.removed);
        assertEquals(0, server.count("/apk/base-1.apk"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(until(() -> Device.installed.size() == 2));
        assertEquals(List.of("com.example.standin.old"), Device.removed);
        assertEquals(List.of(), Device.startedServices());
        Device.setWizardRunning(false);
        List<String> started = new ArrayList<>();
        assertTrue(until(() -> started.addAll(Device.startedServices()) || !started.isEmpty()));
        assertTrue(started.get(0), started.get(0).contains("S.p=com.example.standin.addon;"));
    }

    /** The platform's package broadcast to the manifest's PackageReceiver (Robolectric drops its filter's data scheme). */
    private static Intent packageEvent(String action, String packageName) {
        return new Intent(action, Uri.parse("package:" + packageName)).setComponent(new ComponentName(Device.app(), PackageReceiver.class));
    }

    /** The stand-ins, answering the given todo list; APKs from build (null: the sample ones). */
    private void serve(String todoList, File build) throws Exception {
        File data = Files.createTempDirectory("t2-data").toFile();
        Files.copy(Path.of("stubs/data/conf.json"), data.toPath().resolve("conf.json"));
        Files.writeString(data.toPath().resolve("todolist.json"), todoList);
        // The stand-in takes its key store and APKs from the dir named by standin.dir when it starts
        String standinDir = System.getProperty("standin.dir");
        System.setProperty("standin.dir", build != null ? build.getPath() : standinDir);
        try {
            server = StandInServer.start(data);
        } finally {
            System.setProperty("standin.dir", standinDir);
        }
    }

    private static String list(String... apps) {
        return json("{'debug':5,'nextschedule':1440,'content':{'apps':[" + String.join(",", apps) + "]}}");
    }

    private static String json(String text) {
        return text.replace('\'', '"');
    }

    /** Boot of the device, then the engine's start 30 s later. */
    private static void boot() {
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.run(100);
        Device.fireAlarm(DelayedBootReceiver.class);
    }

    private static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Device.run(250);
        }
        return condition.getAsBoolean();
    }

    /** The analytics hits, as the SDK's stand-in recorded them. */
    private static String hits() throws Exception {
        File log = new File(Device.app().getFilesDir(), "hits.log");
        return log.exists() ? Files.readString(log.toPath()) : "";
    }
}
