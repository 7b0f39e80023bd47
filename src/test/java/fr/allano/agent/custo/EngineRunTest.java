package fr.allano.agent.custo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import fr.allano.agent.custo.core.LaunchEngine;
import fr.allano.agent.custo.core.receiver.AntiKillReceiver;
import fr.allano.agent.custo.core.receiver.DelayedBootReceiver;
import fr.allano.agent.custo.core.receiver.LReceiver;
import fr.allano.agent.custo.core.receiver.NetworkReceiver;
import fr.allano.agent.custo.core.receiver.WakeUpReceiver;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.StandInServer;

/** The engine's runs, each from where Android or the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class EngineRunTest {
    /**
     * These are paths on the local server; await and server.count match requests against these
     * exact strings.
     */
    private static final String UPDATE = "/agentcustoV2/update.php";
    private static final String CONF = "/agentcustoV2/conf/conf.json";
    /**
     * Sent as newhelperkey, so a run over LIST should make this AgentUtil's helper key.
     */
    private static final String HELPER_KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    /**
     * The app's own helperkey in LIST, expected to be stored under KEY_HELP_ followed by its
     * package name.
     */
    private static final String APP_KEY = "00112233445566778899aabbccddeeff";
    /** A list with no app to act on, only a helper's key: the run fetches it, applies its settings and ends at once. */
    private static final String LIST = "{\"marketline\":\"t\",\"homelayout\":\"standin-home\",\"nextschedule\":1440,"
            + "\"processdelay\":0,\"debug\":5,\"allowedhelper\":127,\"newhelperkey\":\"" + HELPER_KEY + "\",\"content\":{\"apps\":["
            + "{\"order\":1,\"name\":\"Helper\",\"package\":\"com.example.helper\",\"helperkey\":\"" + APP_KEY + "\"}]}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    /**
     * AgentUtil's helper key is static and a run replaces it, so setUp saves it before each test
     * and tearDown puts it back.
     */
    private String helperKey;
    private Context app;

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder("data");
        for (String name : new String[] {"conf.json", "address.json"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(new File(data, "todolist.json").toPath(), LIST);
        server = StandInServer.start(data);
        helperKey = AgentUtil.getHelperKey();
        // Operator code 20801 makes the SIM read as orange, as the fetch form checks.
        Device.start("20801");
        app = Device.app();
    }

    @After
    public void tearDown() {
        // The finally block stops the server and restores the key even when Device.end throws.
        try {
            Device.end();
        } finally {
            server.stop();
            AgentUtil.setHelperKey(helperKey);
        }
    }

    @Test
    public void bootStartsFirstRunWithBootHit() throws Exception {
        // The boot broadcast only schedules DelayedBootReceiver; the run starts once that alarm is
        // fired.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.run(100);
        assertTrue(Device.fireAlarm(DelayedBootReceiver.class));
        assertEquals(1, PrefsUtil.getInt(app, "newLaunchState", 0));
        String hits = Files.readString(new File(app.getFilesDir(), "hits.log").toPath());
        // The analytics log must hold a boot_agent hit for the first launch; (?s) lets .* match
        // across lines.
        assertTrue(hits, hits.matches("(?s).*#UNIVERS#=boot_agent #PARCOURS#=first .*"));
        // The update request carries the launch type 1 in its launchtype form field.
        assertEquals("1", await(UPDATE, 1).form().get("launchtype"));
        finish(1);
    }

    @Test
    public void confFetchStoresConfOnceAndGoesOn() {
        // canFetchRequested is left unset here; the run sets it and isCpFetch while it stores the
        // dialog texts from conf.json.
        LaunchEngine.getInstance(app).startIfConnected(1);
        await(UPDATE, 1);
        assertTrue(DeviceUtil.isCanFetchRequested(app));
        assertTrue(DeviceUtil.isCpFetch(app));
        assertEquals("Votre code postal aide à choisir les applications de votre région.", PrefsUtil.getString(app, "alertDialog", ""));
        assertEquals("J'accepte que mon code postal soit utilisé", PrefsUtil.getString(app, "alertCheckBox", ""));
        finish(1);
        // The count is read only after finish, so a late second fetch of conf.json would still be
        // caught.
        assertEquals(1, server.count(CONF));
    }

    @Test
    public void todoListFetchPostsDeviceAndAppliesSettings() {
        // This flag is set ahead of the run, as the conf fetch in the test above leaves it.
        DeviceUtil.setCanFetchRequested(app, true);
        // A fixed Android ID, which the form must carry as imei.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // t0 is taken before the run because finish later moves the clock forward by whole
        // minutes. The wake-up alarm set when the list arrives must still equal t0 plus
        // nextschedule.
        long t0 = SystemClock.elapsedRealtime();
        LaunchEngine.getInstance(app).startIfConnected(2);
        Map<String, String> form = await(UPDATE, 1).form();
        // The form must hold exactly these nine fields and no others.
        assertEquals(Set.of("bearer", "imei", "launchtype", "sim", "fingerprint", "custoversion", "model", "osversion", "cp"), form.keySet());
        assertEquals("2", form.get("launchtype"));
        assertEquals("orange", form.get("sim"));
        assertEquals("a1b2c3d4e5f60718", form.get("imei"));  // no MAC here: the Android ID
        assertEquals(Build.FINGERPRINT, form.get("fingerprint"));
        assertEquals(Build.MODEL, form.get("model"));
        finish(1);
        assertEquals(2, PrefsUtil.getInt(app, "ls", 0));
        assertEquals(HELPER_KEY, AgentUtil.getHelperKey());
        // The list's allowedhelper (127) and homelayout values are stored under haac and hl.
        assertEquals(127, PrefsUtil.getInt(app, "haac", 0));
        assertEquals("standin-home", PrefsUtil.getString(app, "hl", ""));
        // A nextschedule of 1440 minutes gives 1440 × 60000 = 86400000 ms after t0.
        assertEquals(t0 + 1440 * 60000L, alarmTime(WakeUpReceiver.class));
        // The helper's key is stored, and kept out of the log
        assertEquals(APP_KEY, PrefsUtil.getString(app, "KEY_HELP_com.example.helper", ""));
        // The posted logs field is encrypted; AgentUtil.decryptText reads it back as text.
        String log = AgentUtil.decryptText(server.logs.get(0).get("logs"));
        assertFalse(log.contains(APP_KEY) || log.contains(HELPER_KEY));
    }

    @Test
    public void scheduledWakeUpRunsAsScheduled() {
        DeviceUtil.setCanFetchRequested(app, true);
        LaunchEngine.getInstance(app).startIfConnected(2);
        await(UPDATE, 1);
        finish(1);
        // Firing the 1440-minute wake-up alarm starts the second update request with launchtype 3,
        // which is also stored as newLaunchState 3.
        assertTrue(Device.fireAlarm(WakeUpReceiver.class));
        assertEquals("3", await(UPDATE, 2).form().get("launchtype"));
        assertEquals(3, PrefsUtil.getInt(app, "newLaunchState", 0));
        finish(2);
    }

    @Test
    public void offlineStartResumesWhenNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be put back after the outage.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DeviceUtil.setCanFetchRequested(app, true);
        LaunchEngine.getInstance(app).start();
        // With no network, the start only schedules a NetworkReceiver retry 300000 ms (five
        // minutes) ahead.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarmTime(NetworkReceiver.class));
        Device.run(200);
        // Nothing reaches the server while the device is offline.
        assertEquals(0, server.hits.size());
        Device.start("20801");  // the process is killed while it waits
        shadowOf(cm).setActiveNetworkInfo(online);
        // The alarm set in the earlier process still fires in the new one, and its run reports
        // launchtype 1.
        assertTrue(Device.fireAlarm(NetworkReceiver.class));
        assertEquals("1", await(UPDATE, 1).form().get("launchtype"));
        finish(1);
    }

    @Test
    public void antiKillInNewProcessResumesStoredLaunchType() {
        // This is the launch type a killed run left behind; the anti-kill start reads it back
        // instead of choosing one.
        PrefsUtil.setInt(app, "newLaunchState", 2);
        app.sendBroadcast(new Intent(app, AntiKillReceiver.class));
        // A scheduled wake-up during the resumed run starts no second one
        app.sendBroadcast(new Intent(app, WakeUpReceiver.class));
        Device.run(100);
        assertEquals("2", await(UPDATE, 1).form().get("launchtype"));
        finish(1);
        // A single update request in all shows that the resumed run absorbed the wake-up.
        assertEquals(1, server.count(UPDATE));
    }

    @Test
    public void logKeptOnFailureIsSentByLogCheck() throws Exception {
        // With the server down, sending the log fails and the encrypted log is kept in enc.
        server.stop();
        // A random marker keeps the contains checks from matching text left by another test.
        String marker = "log line " + UUID.randomUUID();
        CustoLogger.logInfo("EngineRunTest", marker);
        PrefsUtil.setInt(app, "ls", 2);
        assertFalse(CustoLogger.sendLogFile(app));
        String kept = PrefsUtil.getString(app, "enc", "");
        assertTrue(AgentUtil.decryptText(kept).contains(marker));
        server = StandInServer.start(new File(tmp.getRoot(), "data"));
        app.sendBroadcast(new Intent(app, LReceiver.class));
        // Polls for up to 100 rounds until the send that LReceiver starts empties enc.
        for (int i = 0; i < 100 && !PrefsUtil.getString(app, "enc", "").isEmpty(); i++) {
            Device.run(50);
        }
        // The default of x makes this fail if enc was removed rather than set to an empty string.
        assertEquals("", PrefsUtil.getString(app, "enc", "x"));
        assertEquals(1, server.logs.size());
        // The kept ciphertext is posted exactly as it was stored.
        assertEquals(kept, server.logs.get(0).get("logs"));
        // A later send goes through, and its log still holds the marker.
        assertTrue(CustoLogger.sendLogFile(app));
        assertTrue(AgentUtil.decryptText(server.logs.get(1).get("logs")).contains(marker));
    }

    /** The n-th request to path, waited for. */
    private StandInServer.Hit await(String path, int n) {
        // Runs up to 300 rounds of Device.run(50) until the server has seen n requests to path.
        for (int i = 0; i < 300 && server.count(path) < n; i++) {
            Device.run(50);
        }
        List<StandInServer.Hit> hits = server.hits.stream().filter(h -> h.path().equals(path)).toList();
        assertTrue(path + " " + hits.size(), hits.size() >= n);
        // n counts from 1, among requests to path only, in the order they arrived.
        return hits.get(n - 1);
    }

    /** Lets the run end: its log posted (the n-th), the setup wizard watcher timed out. */
    private void finish(int logs) {
        // Waits for the logs-th posted log, then asserts that exactly that many arrived, so an
        // extra log fails too.
        for (int i = 0; i < 300 && server.logs.size() < logs; i++) {
            Device.run(50);
        }
        assertEquals(logs, server.logs.size());
        // Then moves the clock one minute per round, for up to 300 minutes, until the wizard
        // counts as ended.
        for (int i = 0; i < 300 && !DeviceUtil.isWizardEnded(app); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            Device.run(50);
        }
    }

    /**
     * This is the same lookup as in EngineRulesTest: the first alarm aimed at receiver, or -1.
     */
    private long alarmTime(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.triggerAtTime;
            }
        }
        return -1;
    }
}
