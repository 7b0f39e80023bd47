/*
 * Keeps one process-wide list of pending installs, each an AppMetadata copied from an App with a
 * status byte, ordered by ascending priority (the App's order). Entries are matched exactly on
 * package name, priority, title and version code. addPendingApp inserts at the priority position
 * and refuses duplicates; removePendingApp and updateStatusPendingApp rely on that ordering to
 * stop scanning early. The lookups by package name (isPendingApp, pendingAppURL,
 * canUpdatePendingApp) return the first hit, or a fallback of priority + 1 or "" when nothing
 * matches.
 */
package fr.allano.agent.custo.core.installer.util;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.data.App;
import fr.allano.agent.custo.data.AppMetadata;

import java.util.ArrayList;

public final class PendingApps {
    /**
     * Status codes stored per entry; MISMATCH is not set by this class but is what
     * getPendingAppStatus returns when no entry matches.
     */
    public static final byte INSERTED = 1;
    public static final byte DOWNLOADING = 2;
    public static final byte INSTALLING = 3;
    public static final byte DONE = 4;
    public static final byte MISMATCH = 5;

    private static final String TAG = "PendingApps";

    /**
     * Shared static state: every method reads or mutates this same list, and all insertions go
     * through addPendingApp, which keeps it sorted by priority.
     */
    private static ArrayList<AppMetadata> pendingApps = new ArrayList<AppMetadata>();

    /**
     * New entries start as INSERTED, so they are counted by numberPendingApp until their status
     * moves to DONE.
     */
    public static boolean addPendingApp(App app) {
        return addPendingApp(app, INSERTED);
    }

    /**
     * Counts entries whose status is INSERTED, DOWNLOADING or INSTALLING and logs their titles
     * joined by " / "; DONE and any other status are skipped. Example: statuses INSERTED, DONE,
     * INSTALLING for titles A, B, C return 2 and log "2/3 ... A / C".
     */
    public static int numberPendingApp() {
        if (pendingApps == null)
            return 0;
        int pendingCount = 0;
        String pending = "";
        for (int i = 0; i < pendingApps.size(); i++) {
            switch (pendingApps.get(i).getStatus()) {
                case INSERTED:
                    pendingCount++;
                    // The first title is added without a separator so the joined text does not
                    // start with " / ".
                    if (pending == "") {
                        pending = pending + pendingApps.get(i).getTitle();
                    } else {
                        pending = pending + " / " + pendingApps.get(i).getTitle();
                    }
                    break;
                case DOWNLOADING:
                    pendingCount++;
                    if (pending == "") {
                        pending = pending + pendingApps.get(i).getTitle();
                    } else {
                        pending = pending + " / " + pendingApps.get(i).getTitle();
                    }
                    break;
                case INSTALLING:
                    pendingCount++;
                    if (pending == "") {
                        pending = pending + pendingApps.get(i).getTitle();
                    } else {
                        pending = pending + " / " + pendingApps.get(i).getTitle();
                    }
                    break;
            }
        }
        CustoLogger.logNotice(TAG, "We have currently " + pendingCount + "/" + pendingApps.size() + " Apps in Pending Apps list : " + pending);
        return pendingCount;
    }

    /**
     * Copies the App's fields into a new record, so later changes to the App object do not affect
     * the stored entry.
     */
    public static boolean addPendingApp(App app, byte status) {
        AppMetadata metadata = new AppMetadata();
        metadata.setTitle(app.getName());
        metadata.setUrl(app.getApkUrl());
        metadata.setPriority(app.getOrder());
        metadata.setPackageName(app.getPackageName());
        metadata.setVersionCode(app.getVersionCode());
        metadata.setStatus(status);

        if (pendingApps == null) {
            pendingApps.add(metadata);
            return true;
        } else {
            // Scans in priority order: an exact duplicate returns false, otherwise the record goes
            // before the first entry with a greater priority. Example: priorities 1, 3, 5 and
            // order 4 insert at index 2; an equal priority goes after the existing equals because
            // the test is strictly greater.
            for (int i = 0; i < pendingApps.size(); i++) {
                AppMetadata existing = pendingApps.get(i);
                if (existing.getPackageName().equals(app.getPackageName()) && existing.getPriority() == app.getOrder() && existing.getTitle().equals(app.getName()) && existing.getVersionCode() == app.getVersionCode()) return false;
                if (existing.getPriority() > app.getOrder()) {
                    pendingApps.add(i, metadata);
                    return true;
                }
            }
            // Reached when no entry has a greater priority, so the record goes at the end.
            pendingApps.add(metadata);
        }

        return true;
    }

    /**
     * Returns the status of the entry matching all four fields; a match on package name alone is
     * not enough, and the byte is widened to int.
     */
    public static int getPendingAppStatus(App app) {
        if (pendingApps == null)
            return MISMATCH;

        for (int i = 0; i < pendingApps.size(); i++) {
            if (pendingApps.get(i).getPackageName().equals(app.getPackageName()) && pendingApps.get(i).getPriority() == app.getOrder() && pendingApps.get(i).getTitle().equals(app.getName()) && pendingApps.get(i).getVersionCode() == app.getVersionCode()) {
                return pendingApps.get(i).getStatus();
            }
        }

        return MISMATCH;
    }

    public static int isPendingApp(App app) {
        return isPendingApp(app.getPackageName(), app.getOrder());
    }

    /**
     * Matches on package name only, ignoring version and priority, and returns the stored
     * priority. The fallback is one above the given priority, so it never equals the argument:
     * priority 7 with no entry gives 8.
     */
    public static int isPendingApp(String packageName, int priority) {
        if (pendingApps == null)
            return priority + 1;

        for (int i = 0; i < pendingApps.size(); i++) {
            if (pendingApps.get(i).getPackageName().equals(packageName)) {
                return pendingApps.get(i).getPriority();
            }
        }

        return priority + 1;
    }

    /**
     * Returns the download URL of the first entry with this package name, or an empty string when
     * none exists.
     */
    public static String pendingAppURL(String packageName) {
        if (pendingApps == null)
            return "";

        for (int i = 0; i < pendingApps.size(); i++) {
            if (pendingApps.get(i).getPackageName().equals(packageName)) {
                return pendingApps.get(i).getUrl();
            }
        }

        return "";
    }

    /**
     * Returns the stored priority of the first entry with the same package and a lower version
     * code than the App; otherwise the App's order + 1. Example: entry v3 at priority 2 and App v5
     * at order 4 give 2; App v3 gives 5.
     */
    public static int canUpdatePendingApp(App app) {
        if (pendingApps == null)
            return app.getOrder() + 1;

        for (int i = 0; i < pendingApps.size(); i++) {
            int priority = pendingApps.get(i).getPriority();
            if (pendingApps.get(i).getPackageName().equals(app.getPackageName()) && pendingApps.get(i).getVersionCode() < app.getVersionCode())
                return priority;
        }

        return app.getOrder() + 1;
    }

    /**
     * Removes only an exact four-field match and reports whether one was removed.
     */
    public static boolean removePendingApp(App app) {
        if (pendingApps == null)
            return false;

        for (int i = 0; i < pendingApps.size(); i++) {
            AppMetadata existing = pendingApps.get(i);
            if (existing.getPackageName().equals(app.getPackageName()) && existing.getTitle().equals(app.getName()) && existing.getVersionCode() == app.getVersionCode() && existing.getPriority() == app.getOrder()) {
                pendingApps.remove(existing);
                return true;
            }
            // Because the list is sorted, once an entry has a greater priority no match can
            // follow, so the scan ends early.
            if (existing.getPriority() > app.getOrder()) {
                return false;
            }
        }

        return false;
    }

    /**
     * Replaces the exact four-field match with a fresh record carrying the new status; returns
     * false when nothing matches.
     */
    public static boolean updateStatusPendingApp(App app, byte status) {
        AppMetadata metadata = new AppMetadata();
        metadata.setTitle(app.getName());
        metadata.setUrl(app.getApkUrl());
        metadata.setPriority(app.getOrder());
        metadata.setPackageName(app.getPackageName());
        metadata.setVersionCode(app.getVersionCode());
        metadata.setStatus(status);

        if (pendingApps == null)
            return false;

        for (int i = 0; i < pendingApps.size(); i++) {
            AppMetadata existing = pendingApps.get(i);
            if (existing.getPackageName().equals(app.getPackageName()) && existing.getPriority() == app.getOrder() && existing.getTitle().equals(app.getName()) && existing.getVersionCode() == app.getVersionCode()) {
                // Removing and re-adding at the same index keeps the entry's position, so the
                // priority ordering is preserved.
                pendingApps.remove(existing);
                pendingApps.add(i, metadata);
                return true;
            }
            if (existing.getPriority() > app.getOrder()) {
                return false;
            }
        }

        return false;
    }

}
