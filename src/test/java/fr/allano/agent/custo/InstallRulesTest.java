/*
 * Pins down how Checker turns an App parsed from JSON into an operation and a grant or refusal,
 * given the launch state stored under "newLaunchState", the copy Device reports installed and the
 * "uninstalledApps" record, and how PendingApps orders its entries and tracks their status. Each
 * test starts a device before it runs and ends it afterwards. PendingApps is reached through
 * static calls, so its entries outlive a test; tests that add entries remove them in finally, and
 * the count test measures from a baseline.
 */
package fr.allano.agent.custo;

import static fr.allano.agent.custo.core.installer.util.Checker.GRANTED;
import static fr.allano.agent.custo.core.installer.util.Checker.GRANTED_INSTALL;
import static fr.allano.agent.custo.core.installer.util.Checker.PENDING;
import static fr.allano.agent.custo.core.installer.util.Checker.PROCESS_CONDITION_MISMATCH;
import static fr.allano.agent.custo.core.installer.util.Checker.PROCESS_INSTALL;
import static fr.allano.agent.custo.core.installer.util.Checker.PROCESS_PENDING_INSTALL;
import static fr.allano.agent.custo.core.installer.util.Checker.PROCESS_PENDING_UPDATE;
import static fr.allano.agent.custo.core.installer.util.Checker.PROCESS_REMOVE;
import static fr.allano.agent.custo.core.installer.util.Checker.PROCESS_UPDATE;
import static fr.allano.agent.custo.core.installer.util.Checker.REFUSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.allano.agent.custo.core.installer.util.Checker;
import fr.allano.agent.custo.core.installer.util.PendingApps;
import fr.allano.agent.custo.data.App;
import fr.allano.agent.custo.data.response.AppParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules removing and installing rest on: Checker's decisions per launch state and flag, PendingApps' order and status. */
@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {
    /**
     * Used as both name and package by app().
     */
    private static final String PKG = "rules.app";
    private Context context;

    @Before
    public void setUp() {
        Device.start("20801");  // setup wizard running
        context = Device.app();
    }

    @After
    public void tearDown() {
        Device.end();
    }

    @Test
    public void operationFollowsTheLaunchStateFlag() throws Exception {
        // In the FIRST launch, only the first flag matches; a next flag gives a mismatch even when
        // install applies.
        launch(1);  // FIRST
        assertEquals(PROCESS_INSTALL, operation(app(PKG, 5, "'version':2,'install':true,'first':true")));
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':2,'install':true,'next':true")));
        // No copy is installed here, yet the operation is still REMOVE: the flag picks the
        // operation, and checkUninstall later decides whether a copy is there to remove.
        assertEquals(PROCESS_REMOVE, operation(app(PKG, 5, "'remove':true,'first':true")));
        Device.install(PKG, 1);
        assertEquals(PROCESS_UPDATE, operation(app(PKG, 5, "'version':2,'update':true,'first':true")));
        // With a copy present, the install flag alone no longer applies.
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':2,'install':true,'first':true")));
        Device.install(PKG, 2);
        // Installed version 2 equals the listed 2, so no update is due.
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':2,'update':true,'first':true")));
        launch(2);  // NEXT
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':3,'update':true,'first':true")));
        assertEquals(PROCESS_UPDATE, operation(app(PKG, 5, "'version':3,'update':true,'next':true")));
        launch(5);  // MR
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':3,'update':true,'next':true")));
        assertEquals(PROCESS_UPDATE, operation(app(PKG, 5, "'version':3,'update':true,'mr':true")));
        // State 9 matches none of first, next or mr, even with all three set.
        launch(9);
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':3,'update':true,'first':true,'next':true,'mr':true")));
    }

    @Test
    public void appRemovedByUserIsNotInstalledAgainUnlessForced() throws Exception {
        // Entries in the record end with a slash, so "rules.app/" marks exactly this package.
        PrefsUtil.setString(context, "uninstalledApps", PKG + "/");
        launch(2);
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':1,'install':true,'next':true")));
        // The force flag overrides the record.
        assertEquals(PROCESS_INSTALL, operation(app(PKG, 5, "'version':1,'install':true,'next':true,'force':true")));
        launch(5);
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(app(PKG, 5, "'version':1,'install':true,'mr':true")));
        launch(1);  // the first launch does not look at the record
        assertEquals(PROCESS_INSTALL, operation(app(PKG, 5, "'version':1,'install':true,'first':true")));
        // "rules.app2/" does not mark "rules.app": the match takes in the trailing slash.
        PrefsUtil.setString(context, "uninstalledApps", PKG + "2/");
        launch(2);  // another package whose name starts the same
        assertEquals(PROCESS_INSTALL, operation(app(PKG, 5, "'version':1,'install':true,'next':true")));
    }

    @Test
    public void missingDependencyDefersWhilePendingEarlierElseRefuses() throws Exception {
        launch(1);
        // Base has order 1, before the order 2 of addon and update, which both depend on it.
        App base = app("rules.base", 1, "'version':1,'install':true,'first':true");
        App addon = app("rules.addon", 2, "'version':1,'install':true,'first':true,'dependency':'rules.base'");
        App update = app(PKG, 2, "'version':2,'update':true,'first':true,'dependency':'rules.base'");
        Device.install(PKG, 1);
        // The dependency is neither installed nor pending, so the operation mismatches and the
        // check refuses.
        assertEquals(PROCESS_CONDITION_MISMATCH, operation(addon));
        assertEquals(REFUSED, Checker.checkInstall(context, addon));
        // Once base waits in the pending list ahead of its dependents, they turn pending instead
        // of refused.
        assertTrue(PendingApps.addPendingApp(base));
        try {
            assertEquals(PROCESS_PENDING_INSTALL, operation(addon));
            assertEquals(PENDING, Checker.checkInstall(context, addon));
            assertEquals(PROCESS_PENDING_UPDATE, operation(update));
            // With base installed, the dependents go ahead as plain install and update.
            Device.install("rules.base", 1);
            assertEquals(PROCESS_INSTALL, operation(addon));
            assertEquals(GRANTED, Checker.checkInstall(context, addon));
            assertEquals(PROCESS_UPDATE, operation(update));
        } finally {
            // Keeps base out of the shared pending list for later tests.
            PendingApps.removePendingApp(base);
        }
    }

    @Test
    public void checkGrantsOnlyInTheFlaggedLaunch() throws Exception {
        launch(1);
        assertEquals(GRANTED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'first':true")));
        // With the wizard no longer running, a first-flagged install is refused unless forced.
        Device.setWizardRunning(false);
        assertEquals(REFUSED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'first':true")));
        assertEquals(GRANTED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'first':true,'force':true")));
        launch(2);
        assertEquals(GRANTED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'next':true")));
        assertEquals(REFUSED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'first':true")));
        // With no launch flag at all, nothing is granted.
        assertEquals(REFUSED, Checker.checkInstall(context, app(PKG, 5, "'install':true")));
        launch(3);  // SCHEDULED
        assertEquals(GRANTED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'next':true")));
        launch(4);  // HELPER
        assertEquals(GRANTED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'next':true")));
        launch(5);
        assertEquals(GRANTED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'mr':true")));
        // A next-flagged app is refused in the MR launch.
        assertEquals(REFUSED, Checker.checkInstall(context, app(PKG, 5, "'install':true,'next':true")));
    }

    @Test
    public void removeOnlyAnInstalledCopyUpToTheListedVersion() throws Exception {
        launch(1);
        App remove = app(PKG, 5, "'version':2,'remove':true,'first':true");
        // Nothing installed, so nothing to remove.
        assertEquals(REFUSED, Checker.checkUninstall(context, remove));
        Device.install(PKG, 3);
        // Installed 3 is above the listed 2, so the copy is kept.
        assertEquals(REFUSED, Checker.checkUninstall(context, remove));
        // Without a version, any installed copy may be removed.
        assertEquals(GRANTED, Checker.checkUninstall(context, app(PKG, 5, "'remove':true,'first':true")));
        Device.install(PKG, 2);
        // Installed 2 is within the listed 2, so removal is granted.
        assertEquals(GRANTED, Checker.checkUninstall(context, remove));
    }

    @Test
    public void updateNeedsAnOlderInstalledCopy() throws Exception {
        launch(1);
        App update = app(PKG, 5, "'version':3,'update':true,'first':true");
        App bounded = app(PKG, 5, "'version':3,'update':true,'first':true,'updateifversioninferiorto':2");
        assertEquals(REFUSED, Checker.checkUpdate(context, update, false));
        // With no copy present, the install flag turns the update into GRANTED_INSTALL.
        assertEquals(GRANTED_INSTALL, Checker.checkUpdate(context, app(PKG, 5, "'version':3,'update':true,'install':true,'first':true"), false));
        Device.install(PKG, 2);
        assertEquals(GRANTED, Checker.checkUpdate(context, update, false));
        // Installed 2 is older than 3 but not below the bound 2, so it is refused.
        assertEquals(REFUSED, Checker.checkUpdate(context, bounded, false));
        Device.install(PKG, 1);
        // Installed 1 is below both 3 and the bound 2.
        assertEquals(GRANTED, Checker.checkUpdate(context, bounded, false));
        Device.install(PKG, 3);
        // Installed 3 equals the listed 3, so it is not older.
        assertEquals(REFUSED, Checker.checkUpdate(context, update, false));
        // Helper runs (ignore version and certificate): presence is enough
        assertEquals(GRANTED, Checker.checkUpdate(context, update, true));
    }

    @Test
    public void ignoredChecksFallThroughToTheNextFlag() throws Exception {
        launch(1);
        App both = app(PKG, 5, "'version':3,'update':true,'install':true,'first':true");
        // Absent: not an update, so the install flag decides
        assertEquals(PROCESS_INSTALL, Checker.getOperation(context, both, true));
        Device.install(PKG, 3);
        // The copy matches the listed version, yet with checks ignored the update flag applies
        // before install.
        assertEquals(PROCESS_UPDATE, Checker.getOperation(context, both, true));
        // Without an update flag, the installed copy makes the install flag mismatch.
        assertEquals(PROCESS_CONDITION_MISMATCH, Checker.getOperation(context, app(PKG, 5, "'version':3,'install':true,'first':true"), true));
    }

    @Test
    public void pendingAppsKeptInOrderWithTheirStatus() throws Exception {
        // Two entries of one package, orders 40 and 30, with another package at 35 between them.
        App late = app("rules.pending", 40, "'version':1");
        App early = app("rules.pending", 30, "'version':1");
        App between = app("rules.pending.other", 35, "'version':1");
        // Baseline count, since other entries may already be pending.
        int pending = PendingApps.numberPendingApp();
        try {
            assertTrue(PendingApps.addPendingApp(late));
            assertTrue(PendingApps.addPendingApp(early));
            // Adding the same entry twice is rejected.
            assertFalse(PendingApps.addPendingApp(early));
            assertTrue(PendingApps.addPendingApp(between));
            // With entries at 30 and 40 for the package, the lower order 30 comes back.
            assertEquals(30, PendingApps.isPendingApp("rules.pending", 99));
            assertEquals(PendingApps.INSERTED, PendingApps.getPendingAppStatus(between));
            assertEquals(pending + 3, PendingApps.numberPendingApp());
            assertTrue(PendingApps.updateStatusPendingApp(between, PendingApps.DONE));
            assertEquals(PendingApps.DONE, PendingApps.getPendingAppStatus(between));
            // An entry marked DONE stays readable but is no longer counted.
            assertEquals(pending + 2, PendingApps.numberPendingApp());
            assertTrue(PendingApps.removePendingApp(early));
            // After the order 30 entry goes, the order 40 one is found.
            assertEquals(40, PendingApps.isPendingApp("rules.pending", 99));
            // A removed entry reports MISMATCH rather than failing.
            assertEquals(PendingApps.MISMATCH, PendingApps.getPendingAppStatus(early));
        } finally {
            PendingApps.removePendingApp(early);
            PendingApps.removePendingApp(late);
            PendingApps.removePendingApp(between);
        }
    }

    private void launch(int launchState) {
        // Checker reads the launch state from this preference.
        PrefsUtil.setInt(context, "newLaunchState", launchState);
    }

    private int operation(App app) {
        // False keeps the version and certificate checks, which
        // ignoredChecksFallThroughToTheNextFlag turns off.
        return Checker.getOperation(context, app, false);
    }

    private static App app(String packageName, int order, String fields) throws Exception {
        // Single quotes are swapped for double ones, so fields may not hold an apostrophe;
        // app("rules.app", 5, "'remove':true") parses
        // {"order":5,"name":"rules.app","package":"rules.app","remove":true}.
        return new AppParser().parse(new JSONObject(("{'order':" + order + ",'name':'" + packageName + "','package':'" + packageName + "',"
                + fields + "}").replace('\'', '"')));
    }
}
