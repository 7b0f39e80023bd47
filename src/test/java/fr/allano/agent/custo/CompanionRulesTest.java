/*
 * Checks, one rule at a time, how the agent accepts helper requests: the token's time window, the
 * key used for each originator, and the action bits stored in haac. It also covers SIM labels, the
 * user agent, hashed MACs, companion URL building and wake-up URL checks. Helper tests run
 * offline, so an accepted request only leaves its marks and the engine never runs the list.
 * tookList reads those marks and then erases them. There is no setUp: each test starts its own
 * device, and tearDown ends it.
 */
package fr.allano.agent.custo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import fr.allano.agent.custo.companion.network.CompanionUtil;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;
import fr.allano.agent.custo.companion.services.WakeUpService;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.crypto.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Calendar;

/** The rules the helper requests, the device fields and the companion's attribution rest on. */
@RunWith(RobolectricTestRunner.class)
public class CompanionRulesTest {
    /**
     * Stored as the key for EXT under "KEY_HELP_" + EXT. External tokens and requests must be
     * encrypted with it.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";
    private static final String EXT = "com.example.helper";
    /**
     * An empty app list, compared by tookList against the decrypted file the agent caches.
     */
    private static final String LIST = "{\"apps\":[]}";

    @After
    public void tearDown() {
        Device.end();
    }

    /** Offline: a helper wake-up only leaves its marks (the engine's run waits for the network). */
    private static Context offlineHelperDevice(int allowed) {
        Device.start("20801");
        Context app = Device.app();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Ten minutes since boot, so that the internal slot is well above 0
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // The allowed-action bits the agent checks before taking a request, such as 0x1 external,
        // 0x2 internal and 0x10 install.
        PrefsUtil.setInt(app, "haac", allowed);
        PrefsUtil.setString(app, "KEY_HELP_" + EXT, KEY);
        return app;
    }

    private static void help(String originator, String token, String request) {
        Device.app().sendBroadcast(new Intent("fr.allano.agent.custo.HELP_REQUEST")
                .putExtra("originator", originator).putExtra("token", token).putExtra("request", request));
        // The receiver's work gets about 50 ms on the main looper before the caller checks
        // anything.
        Device.run(50);
    }

    private static long bootMinute() {
        // For example, 10 minutes and 12 seconds since boot gives 10.
        return SystemClock.elapsedRealtime() / 1000 / 60;
    }

    /** The wall-clock minute, away from a minute's end so that the receiver sees the same one. */
    private static long clockMinute() throws InterruptedException {
        // Sleeps 500 ms at a time, so it returns during seconds 0 to 56, leaving at least 3 s
        // before the minute changes.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 57) {
            Thread.sleep(500);
        }
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /** Whether the last request was taken as a todo list from the originator (then forgets it). */
    private static boolean tookList(String originator) throws Exception {
        Context app = Device.app();
        File file = new File(FileUtil.getCacheDir(), originator);
        // Accepted means hefi set, helor naming this originator, the cached file decrypting to
        // LIST, and newLaunchState 4, which the user agent labels HELPER.
        boolean took = PrefsUtil.getBoolean(app, "hefi") && originator.equals(PrefsUtil.getString(app, "helor", ""))
                && file.exists() && LIST.equals(AgentUtil.decryptText(new String(Files.readAllBytes(file.toPath()), "UTF-8")))
                && PrefsUtil.getInt(app, "newLaunchState", 0) == 4;
        // Resets every mark, so a later refused request cannot pass on leftovers from an earlier
        // accepted one.
        PrefsUtil.setBoolean(app, "hefi", false);
        PrefsUtil.setString(app, "helor", "");
        PrefsUtil.setInt(app, "newLaunchState", 0);
        file.delete();
        return took;
    }

    @Test
    public void helperTokenWindowAndOriginatorKey() throws Exception {
        offlineHelperDevice(0x1 | 0x2 | 0x10 | 0x40);
        String helperKey = AgentUtil.getHelperKey();
        String internal = AgentUtil.encryptWithKey(helperKey, "R" + LIST);
        // Internal: the agent's key over the minutes since boot, this one or the last one
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute())), internal);
        assertTrue(tookList("internal"));
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute() - 1)), internal);
        assertTrue(tookList("internal"));
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute() - 2)), internal);
        assertFalse(tookList("internal"));
        // The internal originator must use the helper key; the stored KEY fails even with a good
        // minute.
        help("internal", AgentUtil.encryptWithKey(KEY, Long.toString(bootMinute())), internal);
        assertFalse(tookList("internal"));
        // Another app: its stored key over the clock's minute, this one or the last one (59 after 0)
        String external = AgentUtil.encryptWithKey(KEY, "I" + LIST);
        help(EXT, AgentUtil.encryptWithKey(KEY, Long.toString(clockMinute())), external);
        assertTrue(tookList(EXT));
        // Wall-clock minutes wrap: at minute 0 the previous minute is (0 + 59) % 60 = 59, and two
        // back is 58, which is refused.
        help(EXT, AgentUtil.encryptWithKey(KEY, Long.toString((clockMinute() + 59) % 60)), external);
        assertTrue(tookList(EXT));
        help(EXT, AgentUtil.encryptWithKey(KEY, Long.toString((clockMinute() + 58) % 60)), external);
        assertFalse(tookList(EXT));
        // The helper key does not replace the key stored for an external originator.
        help(EXT, AgentUtil.encryptWithKey(helperKey, Long.toString(clockMinute())), AgentUtil.encryptWithKey(helperKey, "I" + LIST));
        assertFalse(tookList(EXT));
        // An app with no stored key
        help("com.example.unknown", AgentUtil.encryptWithKey(KEY, Long.toString(clockMinute())), external);
        assertFalse(tookList("com.example.unknown"));
    }

    @Test
    public void helperAllowedActionFlags() throws Exception {
        // Internal and install bits only, so requests needing reboot, timer or cancel are refused.
        Context app = offlineHelperDevice(0x2 | 0x10);
        String helperKey = AgentUtil.getHelperKey();
        // Internal R needs the reboot bit (0x40), T the timer bit (0x8), C the cancel bit (0x4)
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute())), AgentUtil.encryptWithKey(helperKey, "R" + LIST));
        assertFalse(tookList("internal"));
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute())), AgentUtil.encryptWithKey(helperKey, "T"));
        assertFalse(PrefsUtil.getBoolean(app, "sitd"));
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute())), AgentUtil.encryptWithKey(helperKey, "C"));
        // A refused C leaves newLaunchState at its 0 default.
        assertEquals(0, PrefsUtil.getInt(app, "newLaunchState", 0));
        // Cancel and timer bits without install: T then sets sitd and C sets state 4.
        PrefsUtil.setInt(app, "haac", 0x2 | 0x4 | 0x8);
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute())), AgentUtil.encryptWithKey(helperKey, "T"));
        assertTrue(PrefsUtil.getBoolean(app, "sitd"));
        PrefsUtil.setBoolean(app, "sitd", false);
        PrefsUtil.setInt(app, "newLaunchState", 0);
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute())), AgentUtil.encryptWithKey(helperKey, "C"));
        assertEquals(4, PrefsUtil.getInt(app, "newLaunchState", 0));
        // sitd was reset after the T request, so this shows that C does not set it.
        assertFalse(PrefsUtil.getBoolean(app, "sitd"));
        // Another app needs the external bit (0x1) as well as the install bit
        PrefsUtil.setInt(app, "haac", 0x2 | 0x10);
        // Install bit but no external bit, so the external request is refused.
        help(EXT, AgentUtil.encryptWithKey(KEY, Long.toString(clockMinute())), AgentUtil.encryptWithKey(KEY, "I" + LIST));
        assertFalse(tookList(EXT));
        // Another app's R needs the reboot bit and its U the update bit, as internal ones do
        PrefsUtil.setInt(app, "haac", 0x1 | 0x10);
        help(EXT, AgentUtil.encryptWithKey(KEY, Long.toString(clockMinute())), AgentUtil.encryptWithKey(KEY, "R" + LIST));
        assertFalse(tookList(EXT));
        PrefsUtil.setInt(app, "haac", 0x1 | 0x40);
        help(EXT, AgentUtil.encryptWithKey(KEY, Long.toString(clockMinute())), AgentUtil.encryptWithKey(KEY, "R" + LIST));
        assertTrue(tookList(EXT));
        PrefsUtil.setInt(app, "haac", 0x1 | 0x20);
        help(EXT, AgentUtil.encryptWithKey(KEY, Long.toString(clockMinute())), AgentUtil.encryptWithKey(KEY, "U" + LIST));
        assertTrue(tookList(EXT));
        // Without the internal bit, an internal request is refused whatever the other bits
        PrefsUtil.setInt(app, "haac", 0x1 | 0x10 | 0x40);
        help("internal", AgentUtil.encryptWithKey(helperKey, Long.toString(bootMinute())), AgentUtil.encryptWithKey(helperKey, "R" + LIST));
        assertFalse(tookList("internal"));
    }

    @Test
    public void simInfoUserAgentAndHashedMac() throws Exception {
        Device.start("20801");
        Context app = Device.app();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Device.start set 20801, which maps to "orange".
        assertEquals("orange", DeviceUtil.getSimInfo(app));
        shadowOf(tm).setSimOperator("20820");
        assertEquals("bouygues", DeviceUtil.getSimInfo(app));
        // No operator reported: the last carrier seen
        shadowOf(tm).setSimOperator("");
        // An empty operator keeps the last label seen rather than returning an empty one.
        assertEquals("bouygues", DeviceUtil.getSimInfo(app));
        shadowOf(tm).setSimOperator("99999");
        assertEquals("other_99999", DeviceUtil.getSimInfo(app));
        shadowOf(tm).setSimOperator("");
        assertEquals("other_99999", DeviceUtil.getSimInfo(app));

        String prefix = "ACME/Custo/" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName
                + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/";
        // Before any state is stored, the label is FIRST.
        assertEquals(prefix + "FIRST", DeviceUtil.getUserAgent(app));
        String[] labels = {"UNKNOWN", "FIRST", "NEXT", "SCHEDULED", "HELPER", "MR", "UNKNOWN"};
        // States 1 to 5 map to FIRST, NEXT, SCHEDULED, HELPER and MR; 0 and 6 fall back to
        // UNKNOWN.
        for (int state = 0; state < labels.length; state++) {
            PrefsUtil.setInt(app, "newLaunchState", state);
            assertEquals(prefix + labels[state], DeviceUtil.getUserAgent(app));
        }

        // A MAC whose digest holds a byte below 0x10, so that the padding counts
        for (int i = 0; ; i++) {
            String mac = "02:00:00:00:00:" + String.format("%02x", i);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("fr.allano.agent.pushappsV2" + mac + "0").getBytes());
            StringBuilder hex = new StringBuilder();
            boolean small = false;
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
                small |= (b & 0xff) < 0x10;
            }
            if (small) {
                // The result must keep the leading zero of such a byte, for example 0x07 as "07",
                // giving 32 bytes times 2, which is 64 characters, and the same value on each
                // call.
                assertEquals(hex.toString(), DeviceUtil.hashedMAC(mac));
                assertEquals(64, DeviceUtil.hashedMAC(mac).length());
                assertEquals(DeviceUtil.hashedMAC(mac), DeviceUtil.hashedMAC(mac));
                break;
            }
        }
    }

    @Test
    public void buildUrlAddsAaidAndSiteId() {
        Device.start("20801");
        Context app = Device.app();
        String url = CompanionUtil.buildUrl(app, "https://t.example/c?a=1", "AAID", 1234);
        // The aaid and ts parameters follow the original query, and model and siteId come after
        // them.
        assertTrue(url, url.startsWith("https://t.example/c?a=1&aaid=AAID&ts="));
        assertTrue(url, url.contains("&model=" + Build.MODEL) && url.endsWith("&siteId=1234"));
        // An empty ad id leaves out the aaid parameter, so ts comes straight after the query.
        assertTrue(CompanionUtil.buildUrl(app, "https://t.example/c?a=1", "", 1234).startsWith("https://t.example/c?a=1&ts="));
        assertTrue(CompanionUtil.buildUrl(app, "https://t.example/c?a=1&bytel_device_id=", "AAID", 1234)
                .startsWith("https://t.example/c?a=1&bytel_device_id=AAID&ts="));
        // Only the device id's own value is replaced; the parameters after it stay
        url = CompanionUtil.buildUrl(app, "https://t.example/c?bytel_device_id=OLD&a=1", "AAID", 1234);
        assertTrue(url, url.startsWith("https://t.example/c?bytel_device_id=AAID&a=1&ts="));
        // 0: the resolved site id in "sid", else 9511
        assertTrue(CompanionUtil.buildUrl(app, "https://t.example/c?a=1", "AAID", 0).endsWith("&siteId=9511"));
        PreferenceStore.setInt(app, "sid", 4321);
        assertTrue(CompanionUtil.buildUrl(app, "https://t.example/c?a=1", "AAID", 0).endsWith("&siteId=4321"));
        // A site id already in the URL is replaced, not repeated
        url = CompanionUtil.buildUrl(app, "https://t.example/c?siteId=1111&a=1", "AAID", 2222);
        // The existing siteId keeps its position in the URL and only its value changes.
        assertTrue(url, url.startsWith("https://t.example/c?siteId=2222&a=1&aaid=AAID"));
        assertFalse(url, url.contains("siteId=1111") || url.indexOf("siteId=") != url.lastIndexOf("siteId="));
        // A stored 0 counts as unset, so 9511 is used.
        PreferenceStore.setInt(app, "sid", 0);
        url = CompanionUtil.buildUrl(app, "https://t.example/c?siteId=1111&a=1", "AAID", 0);
        assertTrue(url, url.startsWith("https://t.example/c?siteId=9511&a=1") && !url.contains("siteId=1111"));
        // Whatever the old value's length
        url = CompanionUtil.buildUrl(app, "https://t.example/c?siteId=12&a=1", "AAID", 2222);
        assertTrue(url, url.startsWith("https://t.example/c?siteId=2222&a=1&aaid=AAID&ts="));
        url = CompanionUtil.buildUrl(app, "https://t.example/c?a=1&siteId=123456", "AAID", 0);
        assertTrue(url, url.startsWith("https://t.example/c?a=1&siteId=9511&aaid=AAID&ts="));
    }

    @Test
    public void wakeUpRefusesBadUrlsWithAnErrorHit() throws Exception {
        Device.start("20801");
        Context app = Device.app();
        // Percent-encoded input is accepted, as the decoded "not a url" page shows.
        String tracker = "https%3A%2F%2Fapp.appsflyer.com%2Fx%3Fpid%3D1";
        String conf = "https%3A%2F%2Fapps.box.example%2Fconf";
        // An empty package or conf URL gives EmptyPkgURL before either URL is checked.
        assertEquals("EmptyPkgURL", wakeUp(app, "", tracker, conf));
        assertEquals("EmptyPkgURL", wakeUp(app, "p.one", tracker, ""));
        // A host that only begins with appsflyer.com is refused, and the page names the rejected
        // URL.
        assertEquals("WrongDTURL : https://appsflyer.com.evil.example/x", wakeUp(app, "p.one", "https://appsflyer.com.evil.example/x", conf));
        assertEquals("WrongConfURL : https://apps.box.example.evil.example/conf",
                wakeUp(app, "p.one", tracker, "https://apps.box.example.evil.example/conf"));
        assertEquals("InvalidURL : not a url", wakeUp(app, "p.one", "not%20a%20url", conf));
    }

    /** Runs the service on one intent and returns the page of the error hit it recorded. */
    private static String wakeUp(Context app, String pkg, String referrer, String conf) throws Exception {
        File hits = new File(app.getFilesDir(), "hits.log");
        // Deleted first, so only this run's hits are read.
        hits.delete();
        Intent intent = new Intent(app, WakeUpService.class).putExtra("p", pkg).putExtra("u", referrer).putExtra("conf", conf);
        Robolectric.buildIntentService(WakeUpService.class, intent).create().handleIntent();
        String page = null;
        for (String line : Files.readAllLines(hits.toPath())) {
            if (line.contains("#UNIVERS#=erreur_compagnon")) {
                // At most one error hit per run is allowed.
                assertEquals(null, page);
                // "#PAGE#=" is 7 characters long, so the page is the text between it and "
                // #XT_SITE_ID#".
                page = line.substring(line.indexOf("#PAGE#=") + 7, line.indexOf(" #XT_SITE_ID#"));
            }
        }
        // null when the run recorded no error hit.
        return page;
    }
}
