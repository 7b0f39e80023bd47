package fr.allano.agent.custo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.allano.agent.custo.companion.prefs.PreferenceStore;
import fr.allano.agent.custo.companion.services.WakeUpService;
import fr.allano.agent.custo.core.receiver.DelayedBootReceiver;
import fr.allano.agent.custo.core.receiver.InfoActivityReceiver;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.ui.InfoActivityMR;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Helper requests, the consent popup, the zip code, attribution and hits, each from where it starts. */
@RunWith(RobolectricTestRunner.class)
public class CompanionJobsTest {
    /**
     * Companion add-on package; the tracker link names it as id and the BroadcasterService intent
     * must carry it back as "pkg".
     */
    private static final String PKG = "com.example.standin.addon";
    private static final String TRACKER = "https://apps.box.example/track/spring?id=" + PKG;
    private static final String CONF = "https://apps.box.example/agentcustoV2/conf/conf.json";
    private StandInServer server;
    private Application app;

    /**
     * Device.start resets the app's singletons and runtime receivers, so each test begins like a
     * newly started process.
     */
    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(new File("stubs/data"));
        Device.start("20801");
        app = Device.app();
    }

    @After
    public void tearDown() {
        // Device.end throws when app threads outlive its clock advances; the finally still stops
        // the server so the next test can start one.
        try {
            Device.end();
        } finally {
            server.stop();
        }
    }

    /** An internal helper request with a valid token runs the sent list instead of the server's. */
    @Test
    public void helperRequestRunsTheSentList() throws Exception {
        String list = "{\"content\":{\"apps\":[{\"order\":1,\"name\":\"Base\",\"package\":\"com.example.standin.base\",\"version\":1,"
                + "\"install\":true,\"next\":true,\"apkurl\":\"https://apps.box.example/apk/base-1.apk\",\"checksum\":\"" + apkSha1() + "\"},"
                + "{\"order\":2,\"name\":\"Missing\",\"package\":\"com.example.standin.missing\",\"version\":1,\"install\":true,\"next\":true,"
                + "\"maxtries\":1,\"apkurl\":\"https://apps.box.example/apk/missing-1.apk\",\"checksum\":\"" + apkSha1() + "\"}]}}";
        // 0x2 is the internal-originator bit and 0x10 the install bit, enough for an internal "I"
        // request.
        PrefsUtil.setInt(app, "haac", 0x2 | 0x10);
        DeviceUtil.setCanFetchRequested(app, true);
        // Device.start leaves the setup wizard running; turning it off lets the launch proceed
        // without waiting for the wizard's timeout.
        Device.setWizardRunning(false);
        String helperKey = AgentUtil.getHelperKey();
        // The token is the helper key over the minutes since boot (elapsedRealtime / 60000), and
        // the request is "I" followed by the list, both encrypted with the same key.
        app.sendBroadcast(new Intent("fr.allano.agent.custo.HELP_REQUEST").putExtra("originator", "internal")
                .putExtra("token", AgentUtil.encryptWithKey(helperKey, Long.toString(SystemClock.elapsedRealtime() / 60000)))
                .putExtra("request", AgentUtil.encryptWithKey(helperKey, "I" + list)));
        assertTrue(until(() -> Device.installed.contains("com.example.standin.base 1")));
        // No update.php call proves the sent list replaced the server's list rather than being
        // added to it.
        assertEquals(0, server.count("/agentcustoV2/update.php"));
        // The helper's run skips the SHA-1 check, but a download that failed still counts as failed
        assertTrue(until(() -> hits().contains("#PAGECATEGORIE#=Missing")));
        assertTrue(hits(), hits().contains("#UNIVERS#=telechargement_appli #PARCOURS#=helper #PAGECATEGORIE#=Missing #PAGE#=echec"));
        // A bad token is refused
        PrefsUtil.setBoolean(app, "hefi", false);
        app.sendBroadcast(new Intent("fr.allano.agent.custo.HELP_REQUEST").putExtra("originator", "internal")
                .putExtra("token", "bad").putExtra("request", AgentUtil.encryptWithKey(helperKey, "I" + list)));
        // A fixed wait rather than until, because success here is that nothing changes.
        Device.run(100);
        assertFalse(PrefsUtil.getBoolean(app, "hefi"));
    }

    /** An MR boot fetches the conf; the popup is retried each second until home is on top; ticked exit gives cpOk and opt-in. */
    @Test
    public void mrInfoPopup() throws Exception {
        PrefsUtil.setString(app, "sf", "acme/old/build:14");  // a system update changed the build fingerprint
        // With the stored fingerprint differing from the current build, this boot is expected to
        // take the MR path that schedules the delayed boot alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.run(100);
        assertTrue(Device.fireAlarm(DelayedBootReceiver.class));
        // until keeps firing the info-popup alarm until one is set, and the conf is fetched along
        // the way.
        assertTrue(until(() -> Device.fireAlarm(InfoActivityReceiver.class)));
        assertEquals(1, server.count("/agentcustoV2/conf/conf.json"));
        // No popup yet, because no home screen is on top.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registers a home app and makes it the top task, so the next retry finds home in front.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        assertTrue(Device.fireAlarm(InfoActivityReceiver.class));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivityMR.class.getName(), popup.getComponent().getClassName());

        // setup() runs create, start and resume, so the popup's views are inflated before they are
        // read.
        ActivityController<InfoActivityMR> controller = Robolectric.buildActivity(InfoActivityMR.class, popup).setup();
        InfoActivityMR activity = controller.get();
        assertEquals("Votre code postal aide à choisir les applications de votre région.",
                ((TextView) activity.findViewById(R.id.custom_text_view)).getText().toString());
        CheckBox box = activity.findViewById(R.id.checkBox);
        assertEquals("J'accepte que mon code postal soit utilisé", box.getText().toString());
        box.setChecked(true);
        activity.findViewById(R.id.btnExit).performClick();
        // Destroying the activity after the click lets any work done on exit or destroy run before
        // the checks.
        controller.pause().stop().destroy();
        assertTrue(DeviceUtil.isCpOk(app));
        assertTrue(hits().contains("#UNIVERS#=cp_opt_in"));
    }

    /** Bouygues SIM on mobile data: the zip code comes through the sign-in proxy and goes with the next fetch. */
    @Test
    public void postalCodeThroughOperatorSignIn() {
        // 20820 makes getSimInfo report bouygues, and restarting clears the singletons left by
        // setUp's start.
        Device.start("20820");
        // Consent, fetch permission and a popup already shown mean the launch does not stop for
        // the popup.
        DeviceUtil.setCpOk(app, true);
        DeviceUtil.setCanFetchRequested(app, true);
        DeviceUtil.setInfoPopupDisplayed(app, true);
        // PfsEventListener.goOn reads this state and hands it to LaunchEngine.startIfConnected
        // once the address answer arrives.
        PrefsUtil.setInt(app, "newLaunchState", 1);
        // Authentication sets an alarm that goOn cancels; a successful answer asks for the address
        // (request 17), stores its zip code as cp and then resumes the launch.
        DeviceUtil.authenticate(app, true);
        assertTrue(until(() -> server.count("/agentcustoV2/update.php") == 1));
        assertEquals("75015", PrefsUtil.getString(app, "cp", ""));
        assertEquals("75015", server.hits.stream().filter(h -> h.path().endsWith("update.php")).findFirst().get().form().get("cp"));
    }

    /** A good tracker link reaches the companion's BroadcasterService with its referrer; offline it is replayed. */
    @Test
    public void companionAttribution() {
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(WakeUpService.class, wakeUp()).create().handleIntent();
        Intent broadcaster = nextStarted();
        assertEquals("fr.allano.agent.companion.services.BroadcasterService", broadcaster.getComponent().getClassName());
        assertEquals(PKG, broadcaster.getStringExtra("pkg"));
        assertTrue(broadcaster.getStringExtra("referrer"), broadcaster.getStringExtra("referrer").contains("utm_campaign=spring"));
        assertEquals(1, server.count("/agentcustoV2/conf/conf.json"));
        // sis is expected to be set once attribution succeeds.
        assertTrue(PreferenceStore.getBoolean(app, "sis"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The online NetworkInfo is kept so it can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildIntentService(WakeUpService.class, wakeUp()).create().handleIntent();
        // i0 holds the wake-up that could not run offline.
        assertFalse(PreferenceStore.getString(app, "i0", "").isEmpty());
        // The process is killed while it waits; the next offline wake-up listens again
        Device.start("20801");
        Robolectric.buildIntentService(WakeUpService.class, wakeUp()).create().handleIntent();
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast reaches the receiver registered by the second offline
        // wake-up, which replays the stored wake-up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.run(50);
        assertEquals(WakeUpService.class.getName(), nextStarted().getComponent().getClassName());
        // Once the wake-up is replayed, i0 goes back to empty.
        assertEquals("", PreferenceStore.getString(app, "i0", ""));
    }

    /** Hits carry their fields to the analytics SDK; the companion reads the ad id through the gms binder. */
    @Test
    public void analyticsAndAdvertisingId() throws Exception {
        AnalyticsTracker.getInstance(app).sendBootHit();
        assertTrue(hits(), hits().contains("#UNIVERS#=boot_agent"));
        fr.allano.agent.custo.companion.tracking.AnalyticsTracker.getInstance(app).fetchAdvertisingId();
        // The companion tracker is a different class from the agent's AnalyticsTracker. Device's
        // binder answers transaction 1 with AD_ID.
        assertTrue(until(() -> Device.AD_ID.equals(PreferenceStore.getString(app, "aaid", ""))));
    }

    private Intent wakeUp() {
        // The extras WakeUpService reads: p the package, u the tracker link, conf the conf URL.
        return new Intent(app, WakeUpService.class).putExtra("p", PKG).putExtra("u", TRACKER).putExtra("conf", CONF);
    }

    /** The next service the app started (the ad-id binding left aside). */
    private Intent nextStarted() {
        Intent intent;
        do {
            // Started intents with no component, such as the ad-id service intent set only by
            // package, are skipped; null means none are left.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private String hits() {
        File log = new File(app.getFilesDir(), "hits.log");
        try {
            // A missing log reads as empty, so contains checks fail with a message instead of
            // throwing.
            return log.exists() ? Files.readString(log.toPath()) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String apkSha1() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("standin.dir"), "apk/base-1.apk"))) {
            digest.update(in.readAllBytes());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte, so 0x0a gives "0a" and the result is 40
            // characters long.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static boolean until(BooleanSupplier condition) {
        // At most 200 rounds of at least 50 ms each, about 10 s or more. The condition is checked
        // once more after the loop, so it can still pass on the last round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Device.run(50);
        }
        return condition.getAsBoolean();
    }
}
