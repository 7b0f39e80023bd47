package fr.allano.agent.custo.core.installer.util;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.data.App;
import fr.allano.agent.custo.data.AppMetadata;

import java.util.ArrayList;

public final class PendingApps {
    public static final byte INSERTED = 1;
    public static final byte DOWNLOADING = 2;
    public static final byte INSTALLING = 3;
    public static final byte DONE = 4;
    public static final byte MISMATCH = 5;

    private static final String TAG = "PendingApps";

    private static ArrayList<AppMetadata> pendingApps = new ArrayList<AppMetadata>();

    public static boolean addPendingApp(App app) {
        return addPendingApp(app, INSERTED);
    }

    public static int numberPendingApp() {
        if (pendingApps == null)
            return 0;
        int j = 0;
        String pending = "";
        for (int i = 0; i < pendingApps.size(); i++) {
            switch (pendingApps.get(i).getFlags()) {
                case INSERTED:
                    j++;
                    if (pending == "") {
                        pending = pending + pendingApps.get(i).getTitle();
                    } else {
                        pending = pending + " / " + pendingApps.get(i).getTitle();
                    }
                    break;
                case DOWNLOADING:
                    j++;
                    if (pending == "") {
                        pending = pending + pendingApps.get(i).getTitle();
                    } else {
                        pending = pending + " / " + pendingApps.get(i).getTitle();
                    }
                    break;
                case INSTALLING:
                    j++;
                    if (pending == "") {
                        pending = pending + pendingApps.get(i).getTitle();
                    } else {
                        pending = pending + " / " + pendingApps.get(i).getTitle();
                    }
                    break;
            }
        }
        CustoLogger.logNotice(TAG, "We have currently " + j + "/" + pendingApps.size() + " Apps in Pending Apps list : " + pending);
        return j;
    }

    public static boolean addPendingApp(App app, byte status) {
        AppMetadata metadata = new AppMetadata();
        metadata.setTitle(app.getName());
        metadata.setUrl(app.getApkUrl());
        metadata.setPriority(app.getOrder());
        metadata.setSubtitle(app.getPackageName());
        metadata.setCount(app.getVersionCode());
        metadata.setFlags(status);

        if (pendingApps == null) {
            pendingApps.add(metadata);
            return true;
        } else {
            for (int i = 0; i < pendingApps.size(); i++) {
                AppMetadata metadata_ = pendingApps.get(i);
                if (metadata_.getSubtitle().equals(app.getPackageName()) && metadata_.getPriority() == app.getOrder() && metadata_.getTitle().equals(app.getName()) && metadata_.getCount() == app.getVersionCode()) return false;
                if (metadata_.getPriority() > app.getOrder()) {
                    pendingApps.add(i, metadata);
                    return true;
                }
            }
            pendingApps.add(metadata);
        }

        return true;
    }

    public static int getPendingAppStatus(App app) {
        if (pendingApps == null)
            return MISMATCH;

        for (int i = 0; i < pendingApps.size(); i++) {
            if (pendingApps.get(i).getSubtitle().equals(app.getPackageName()) && pendingApps.get(i).getPriority() == app.getOrder() && pendingApps.get(i).getTitle().equals(app.getName()) && pendingApps.get(i).getCount() == app.getVersionCode()) {
                return pendingApps.get(i).getFlags();
            }
        }

        return MISMATCH;
    }

    public static int isPendingApp(App app) {
        return isPendingApp(app.getPackageName(), app.getOrder());
    }

    public static int isPendingApp(String packageName, int priority) {
        if (pendingApps == null)
            return priority + 1;

        for (int i = 0; i < pendingApps.size(); i++) {
            if (pendingApps.get(i).getSubtitle().equals(packageName)) {
                return pendingApps.get(i).getPriority();
            }
        }

        return priority + 1;
    }

    public static String pendingAppURL(String packageName) {
        if (pendingApps == null)
            return "";

        for (int i = 0; i < pendingApps.size(); i++) {
            if (pendingApps.get(i).getSubtitle().equals(packageName)) {
                return pendingApps.get(i).getUrl();
            }
        }

        return "";
    }

    public static int canUpdatePendingApp(App app) {
        if (pendingApps == null)
            return app.getOrder() + 1;

        for (int i = 0; i < pendingApps.size(); i++) {
            int priority = pendingApps.get(i).getPriority();
            if (pendingApps.get(i).getSubtitle().equals(app.getPackageName()) && pendingApps.get(i).getCount() < app.getVersionCode())
                return priority;
        }

        return app.getOrder() + 1;
    }

    public static boolean removePendingApp(App app) {
        if (pendingApps == null)
            return false;

        for (int i = 0; i < pendingApps.size(); i++) {
            AppMetadata metadata_ = pendingApps.get(i);
            if (metadata_.getSubtitle().equals(app.getPackageName()) && metadata_.getTitle().equals(app.getName()) && metadata_.getCount() == app.getVersionCode() && metadata_.getPriority() == app.getOrder()) {
                pendingApps.remove(metadata_);
                return true;
            }
            if (metadata_.getPriority() > app.getOrder()) {
                return false;
            }
        }

        return false;
    }

    public static boolean updateStatusPendingApp(App app, byte status) {
        AppMetadata metadata = new AppMetadata();
        metadata.setTitle(app.getName());
        metadata.setUrl(app.getApkUrl());
        metadata.setPriority(app.getOrder());
        metadata.setSubtitle(app.getPackageName());
        metadata.setCount(app.getVersionCode());
        metadata.setFlags(status);

        if (pendingApps == null)
            return false;

        for (int i = 0; i < pendingApps.size(); i++) {
            AppMetadata metadata_ = pendingApps.get(i);
            if (metadata_.getSubtitle().equals(app.getPackageName()) && metadata_.getPriority() == app.getOrder() && metadata_.getTitle().equals(app.getName()) && metadata_.getCount() == app.getVersionCode()) {
                pendingApps.remove(metadata_);
                pendingApps.add(i, metadata);
                return true;
            }
            if (metadata_.getPriority() > app.getOrder()) {
                return false;
            }
        }

        return false;
    }

}
