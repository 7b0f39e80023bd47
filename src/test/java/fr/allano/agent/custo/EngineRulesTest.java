package fr.allano.agent.custo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import fr.allano.agent.custo.core.LaunchEngine;
import fr.allano.agent.custo.core.receiver.BootReceiver;
import fr.allano.agent.custo.core.receiver.NetworkReceiver;
import fr.allano.agent.custo.core.receiver.WakeUpReceiver;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.data.App;
import fr.allano.agent.custo.data.TodoList;
import fr.allano.agent.custo.data.response.ToDoListParser;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

/** The rules the engine's runs rest on: update policy, next schedule bounds, todo list checks, launch mode. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * Two apps make up the content body, and the second carries bouyguesonly, so an orange SIM
     * keeps only All. Tests sign exactly this text, without the content braces that list adds
     * around it.
     */
    private static final String APPS = "\"apps\":[{\"order\":1,\"name\":\"All\",\"package\":\"p.all\",\"install\":true},"
            + "{\"order\":2,\"name\":\"Bouygues\",\"package\":\"p.byt\",\"install\":true,\"bouyguesonly\":true}]";

    @After
    public void tearDown() {
        // Ends the device set up by Device.start so the next test begins from a fresh one.
        Device.end();
    }

    @Test
    public void updatePolicyGatesTheStart() {
        Device.start("20801");
        Context app = Device.app();
        DeviceUtil.setCanFetchRequested(app, true);
        // A server that can't be reached: a started fetch fails at once and ends
        AgentUtil.setNsu(app, "https://nowhere.invalid/update.php");
        // Policy -1 blocks every start and 0 lets each one through. Policy 60 blocks this start
        // because the one before it was only one simulated second earlier.
        assertFalse(starts(-1));
        assertTrue(starts(0));
        assertFalse(starts(60));
        // Moving the recorded start back 61 minutes (61 × 60000 ms) puts it past policy 60, read
        // here as minutes, so the next start goes through.
        PrefsUtil.setLong(app, "lastStartTimestamp", PrefsUtil.getLong(app, "lastStartTimestamp", 0) - 61 * 60000L);
        assertTrue(starts(60));
    }

    /** Whether a start in a new process goes past the policy (the engine notes the time of each start). */
    private static boolean starts(int policy) {
        Device.start("20801");
        // One second of clock movement makes a new start record a timestamp that differs from the
        // last one. Without it, a start could write the same value and go unseen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        PrefsUtil.setInt(Device.app(), "updatePolicy", policy);
        long last = PrefsUtil.getLong(Device.app(), "lastStartTimestamp", -1);
        LaunchEngine.getInstance(Device.app()).startIfConnected(3);
        // A changed lastStartTimestamp is the only sign read here that the start went past the
        // policy; -1 means none was recorded.
        return PrefsUtil.getLong(Device.app(), "lastStartTimestamp", -1) != last;
    }

    @Test
    public void scheduledWakeUpOfflineHasItsOwnRetries() {
        Device.start("20801");
        Context app = Device.app();
        // With no active network, the wake-up can't fetch and has to schedule a network retry.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PrefsUtil.setInt(app, "networkCheckerCpt", 8);  // an earlier outage used up its retries
        app.sendBroadcast(new Intent(app, WakeUpReceiver.class));
        Device.run(50);
        // The retry alarm lands 300000 ms (five minutes) ahead on the elapsed-realtime clock, even
        // though networkCheckerCpt was already at 8.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarmTime(NetworkReceiver.class));
    }

    @Test
    public void nextScheduleSetsAlarmPolicyAndBootReceiver() {
        Device.start("20801");
        Context app = Device.app();
        PrefsUtil.setBoolean(app, "wizardEnded", true);
        LaunchEngine engine = LaunchEngine.getInstance(app);
        PrefsUtil.setInt(app, "updatePolicy", 7);
        // A next schedule of 9 minutes is not taken: no wake-up alarm is set and the policy stays
        // at 7.
        engine.onDataReceived(schedule(9));
        assertEquals(-1, alarmTime(WakeUpReceiver.class));
        assertEquals(7, PrefsUtil.getInt(app, "updatePolicy", 0));
        engine.onDataReceived(schedule(10));
        // A schedule of 10 minutes is taken: the wake-up alarm lands 10 × 60000 = 600000 ms ahead
        // and the update policy is reset to 0.
        assertEquals(SystemClock.elapsedRealtime() + 600000, alarmTime(WakeUpReceiver.class));
        assertEquals(0, PrefsUtil.getInt(app, "updatePolicy", 7));
        // A schedule of -1 is stored as the policy and disables the BootReceiver component; a
        // schedule of 0 then stores 0 and enables it again.
        engine.onDataReceived(schedule(-1));
        assertEquals(-1, PrefsUtil.getInt(app, "updatePolicy", 7));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        engine.onDataReceived(schedule(0));
        assertEquals(0, PrefsUtil.getInt(app, "updatePolicy", 7));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void todoListParserChecksSignatureOperatorAndServerUrl() throws Exception {
        Device.start("20801");
        Context app = Device.app();
        assertEquals("orange", DeviceUtil.getSimInfo(app));
        // The signature is the SHA-1 of an empty app list while the content holds APPS, so parse
        // throws a JSONException whose message names the checksum mismatch.
        JSONException e = assertThrows(JSONException.class, () -> new ToDoListParser(app).parse(list("", APPS, sha1("\"apps\":[]"))));
        assertTrue(e.getMessage(), e.getMessage().contains("checksum mismatch"));
        // With the right signature, the bouyguesonly app is dropped for an orange SIM, leaving
        // only All.
        assertEquals(List.of("All"), names(new ToDoListParser(app).parse(list("", APPS, sha1(APPS)))));
        // The operator's own ringtone is left out for another operator's user
        String tones = APPS + ",\"ringtones\":[{\"name\":\"Tone\",\"url\":\"https://apps.box.example/tone.ogg\",\"bouyguesonly\":true}]";
        assertEquals(0, new ToDoListParser(app).parse(list("", tones, sha1(tones))).countRingtones());

        // Restarting with 20820 turns the SIM to bouygues, after which both apps and the
        // bouyguesonly ringtone are kept.
        Device.start("20820");
        assertEquals("bouygues", DeviceUtil.getSimInfo(app));
        assertEquals(List.of("All", "Bouygues"), names(new ToDoListParser(app).parse(list("", APPS, sha1(APPS)))));
        assertEquals(1, new ToDoListParser(app).parse(list("", tones, sha1(tones))).countRingtones());

        // This serverurl differs from the stored update URL. The first parse throws but stores it
        // as the new URL, as the next assert shows.
        String moved = "\"serverurl\":\"https://update-server.example/agentcustoV3/update.php\",";
        assertThrows(JSONException.class, () -> new ToDoListParser(app).parse(list(moved, APPS, sha1(APPS))));
        assertEquals("https://update-server.example/agentcustoV3/update.php", AgentUtil.getNsu(app));
        // From the new server, its own URL is no change
        assertEquals(2, new ToDoListParser(app).parse(list(moved, APPS, sha1(APPS))).countToInstall());
    }

    @Test
    public void launchModeFirstNextAndMr() {
        Device.start("20801");
        Context app = Device.app();
        // Every start below runs with no active network, and each one leaves its launch mode in
        // newLaunchState.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LaunchEngine engine = LaunchEngine.getInstance(app);
        engine.start();
        // The first start gives mode 1.
        assertEquals(1, PrefsUtil.getInt(app, "newLaunchState", 0));
        // Restart while the setup wizard still runs: FIRST again
        engine.start();
        assertEquals(1, PrefsUtil.getInt(app, "newLaunchState", 0));
        PrefsUtil.setBoolean(app, "wizardEnded", true);
        engine.start();
        // Once wizardEnded is set, the mode becomes 2.
        assertEquals(2, PrefsUtil.getInt(app, "newLaunchState", 0));
        // A system update changed the build fingerprint
        PrefsUtil.setString(app, "sf", "acme/old/build:14");
        DeviceUtil.setCanFetchRequested(app, true);
        engine.start();
        // A stored fingerprint that differs from the build's gives mode 5 and clears the
        // fetch-requested flag.
        assertEquals(5, PrefsUtil.getInt(app, "newLaunchState", 0));
        assertFalse(DeviceUtil.isCanFetchRequested(app));
        engine.start();
        // The next start is back to mode 2, so the changed fingerprint leads to mode 5 only once.
        assertEquals(2, PrefsUtil.getInt(app, "newLaunchState", 0));
    }

    private static TodoList schedule(int minutes) {
        TodoList list = new TodoList();
        list.setNextSchedule(minutes);
        return list;
    }

    /**
     * Wraps apps as the body of the content object. head must be empty or end with a comma, since
     * it goes straight before debug. The signature is copied in as given.
     */
    private static String list(String head, String apps, String signature) {
        return "{" + head + "\"debug\":5,\"content\":{" + apps + "},\"signature\":\"" + signature + "\"}";
    }

    /**
     * Returns the names of the apps left to install, in the list's order.
     */
    private static List<String> names(TodoList list) {
        return list.getToInstall().stream().map(App::getName).toList();
    }

    /**
     * Gives the lowercase hex SHA-1 of the UTF-8 text. %02x writes two digits per byte, since a
     * Byte argument is formatted unsigned, so the 20-byte digest becomes 40 characters.
     */
    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static int bootReceiverState() {
        // Returns COMPONENT_ENABLED_STATE_DEFAULT until something sets the component state
        // explicitly.
        return Device.app().getPackageManager().getComponentEnabledSetting(new ComponentName(Device.app(), BootReceiver.class));
    }

    /**
     * Returns the trigger time of the first scheduled alarm whose pending intent targets receiver,
     * matched by class name, or -1 when there is none. Asserts compare it with
     * SystemClock.elapsedRealtime().
     */
    private static long alarmTime(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.triggerAtTime;
            }
        }
        return -1;
    }
}
