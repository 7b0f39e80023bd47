package fr.allano.agent.custo;

import android.content.Intent;

import fr.allano.agent.custo.core.receiver.DelayedBootReceiver;
import fr.allano.agent.custo.crypto.AgentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import standin.StandInServer;

/**
 * The start: the host's part of a boot run. Starts the stand-in servers with the sample data of
 * stubs/data, sends BOOT_COMPLETED to the app, lets its alarms and threads run, then prints the
 * agent's log (as posted to logs.php) and what the stand-ins received.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void bootRun() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/data"));
        try {
            Device.start("20801");
            Device.install("com.example.standin.notes", 1);
            Device.install("com.example.standin.old", 1);
            Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Device.run(100);
            Device.fireAlarm(DelayedBootReceiver.class);
            for (int i = 0; i < 120 && Device.installed.size() < 3; i++) {
                Device.run(500);
            }
            // The setup wizard runs on: its watcher ends by timeout (20 min) and the held intents go
            ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
            for (int i = 0; i < 120 && server.logs.isEmpty(); i++) {
                Device.run(500);
            }
            for (Map<String, String> log : server.logs) {
                System.out.println("== agent log posted by " + log.get("imei"));
                System.out.println(AgentUtil.decryptText(log.get("logs")).replace("<br>", "\n").replaceAll("<[^>]+>", ""));
            }
            System.out.println("== stand-in hits");
            for (StandInServer.Hit hit : server.hits) {
                System.out.println(hit.method() + " https://" + hit.host() + hit.path() + (hit.query() == null ? "" : "?" + hit.query()));
            }
            System.out.println("== installed: " + Device.installed);
            System.out.println("== removed: " + Device.removed);
            System.out.println("== started: " + Device.startedServices());
        } finally {
            Device.end();
            server.stop();
        }
    }
}
