/*
 * Reports agent events as hits through one shared m object: boot, app download, install, update,
 * removal, uninstall, install and update failure reasons, intents, opt-in, opt-out, fetch and
 * errors. getInstance builds a single AnalyticsTracker from the first non-null application context
 * it can find and keeps it for the rest of the process. Each send method then reads the
 * newLaunchState preference and the SIM, user agent and bearer values, passes a fixed sequence of
 * key/value pairs to tracker.a and ends with tracker.b(). A launch state from 1 to 5 becomes one
 * word used for #PARCOURS# and #MODE_BOOT#. Hits differ mainly in their universe and in what fills
 * #PAGECATEGORIE# and #PAGE#.
 */
package fr.allano.agent.custo.stats;

import android.content.Context;
import android.os.Build;

import com.a.a.m;

import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.companion.network.NetworkUtil;

/**
 * Every public method follows the same order: read currState, read the device values, pass #SITE#
 * and #UNIVERS#, the launch-state words and the page fields, then the global context fields, and
 * finally call tracker.b(). When adding a key, put its tracker.a call before tracker.b() so it is
 * passed before that final step.
 */
public class AnalyticsTracker {

    /**
     * Process-wide shared instance; it stays null until getInstance finds a usable context.
     */
    private static AnalyticsTracker instance;
    /**
     * Application-level context chosen by getInstance, used on every hit to read the preference
     * and the device, SIM and bearer details.
     */
    private Context context;

    // Paramètres du SDK pour l'envoi des statistiques
    private final int timeoutMs = 3550;
    /**
     * timeoutMs and retryCount are passed unchanged as the first two arguments of the m
     * constructor and are not changed afterwards.
     */
    private final int retryCount = 5;
    private final boolean enabled = true;

    /**
     * Created once in the constructor and used by every send method, so all hits from this
     * instance go through this one m object.
     */
    private m tracker;

    private AnalyticsTracker(Context context) {
        // The constructor is private, so the only way to get an instance is through getInstance,
        // which passes an application-level context here.
        this.context = context;

        // The tracker is built and c() is called on it exactly once, before any send method can
        // run, because nothing can reach an instance until this constructor has returned.
        tracker = new m(timeoutMs, retryCount, context);
        tracker.c();
    }

    /**
     * Once an instance exists, later calls return it at once and ignore their argument. A null
     * argument makes getApplicationContext() throw NullPointerException, which the catch swallows,
     * so that call returns whatever instance already holds.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            try {
                // Keeping the application context, not the caller's, means the long-lived
                // singleton does not hold on to a shorter-lived component such as an activity.
                Context ctx = context.getApplicationContext();
                if (ctx == null) ctx = MainApplication.getAppContext();
                // The three sources are tried in order, and the first non-null one wins.
                if (ctx == null) ctx = AgentUtil.getCurrentApplication();

                // If every source gave null, or any step threw, instance stays null and the next
                // getInstance call tries all three sources again.
                if (ctx != null) {
                    instance = new AnalyticsTracker(ctx);
                }
            } catch (Exception ignored) {
            }
        }
        // May be null. Callers must check the result before calling any send method, which would
        // otherwise throw NullPointerException.
        return instance;
    }

    /**
     * HIT : Boot
     */
    public void sendBootHit() {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // currState is read from the newLaunchState preference, defaulting to 1 when it was never
        // stored. SIM, user agent and bearer values are read fresh on every hit, before any
        // tracker call, so each hit reflects the device state at that moment.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        // A boot hit passes the device model as #PAGE# and makes no #PAGECATEGORIE# call, unlike
        // the download, install and other page-based hits.
        tracker.a("#UNIVERS#", "boot_agent");

        // set parcours
        switch (currState) {
            // currState values 1 to 5 map to first, next, schedule, helper and mr. For example, a
            // stored 3 passes schedule, and an absent preference gives the default 1 and passes
            // first. Any other value matches no case, so no #PARCOURS# call is made.
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGE#", model);

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        // #MODE_BOOT# repeats the #PARCOURS# mapping on the same currState, so both keys get the
        // same word, or neither is passed when currState is outside 1 to 5.
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        // Every hit in this class ends with these same five calls and then tracker.b(), so the
        // SIM, user agent, bearer, OS and version values go with every event type.
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Téléchargement
     */
    public void sendDownloadHit(String pageName, boolean success) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Uses the same sequence as sendBootHit, except that the universe is telechargement_appli,
        // pageName goes under #PAGECATEGORIE#, and #PAGE# carries a word chosen by the success
        // flag instead of the model.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "telechargement_appli");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", pageName);

        // set page status
        if (success) {
            // success true passes reussite and false passes echec. The install, update, remove,
            // intent and opt-in hits use the same word pair.
            tracker.a("#PAGE#", "reussite");
        } else {
            tracker.a("#PAGE#", "echec");
        }

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Installation
     */
    public void sendInstallHit(String pageName, boolean success) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Matches sendDownloadHit step for step apart from the installation_appli universe.
        // pageName and success are passed the same way.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "installation_appli");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", pageName);

        // set page status
        if (success) {
            // The status word is the only thing that differs between a successful and a failed
            // install hit with the same pageName.
            tracker.a("#PAGE#", "reussite");
        } else {
            tracker.a("#PAGE#", "echec");
        }

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Mise à jour
     */
    public void sendUpdateHit(String pageName, boolean success) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Matches sendDownloadHit apart from the maj_appli universe. Failures that carry a reason
        // string go through sendUpdateFailureHit instead.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "maj_appli");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", pageName);

        // set page status
        if (success) {
            tracker.a("#PAGE#", "reussite");
        } else {
            tracker.a("#PAGE#", "echec");
        }

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Suppression
     */
    public void sendRemoveHit(String pageName, boolean success) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Matches sendDownloadHit apart from the suppression_appli universe, with pageName under
        // #PAGECATEGORIE# and a reussite/echec #PAGE#.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "suppression_appli");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", pageName);

        // set page status
        if (success) {
            tracker.a("#PAGE#", "reussite");
        } else {
            tracker.a("#PAGE#", "echec");
        }

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Désinstallation
     */
    public void sendUninstallHit(String reason) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // The uninstall hit is the only one with no #PARCOURS# switch, and the single reason
        // string fills both page fields.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "desinstallation_client");

        // set reason
        tracker.a("#PAGECATEGORIE#", reason);
        // The same reason value is passed for #PAGECATEGORIE# just above and for #PAGE# here, so
        // both keys carry identical text on this hit.
        tracker.a("#PAGE#", reason);

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        // #MODE_BOOT# is still derived from currState here, so the launch state is reported even
        // though #PARCOURS# is not.
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Raison échecs (installations)
     */
    public void sendInstallFailureHit(String pageName, String reason) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Failure-reason hits pass the caller's reason text as #PAGE# instead of the
        // reussite/echec pair, with pageName under #PAGECATEGORIE#.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        // raison_echec_install is what separates this hit from sendUpdateFailureHit, which passes
        // raison_echec_maj and is otherwise the same.
        tracker.a("#UNIVERS#", "raison_echec_install");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", pageName);

        // set page status
        tracker.a("#PAGE#", reason);

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Raison échecs (mises à jour)
     */
    public void sendUpdateFailureHit(String pageName, String reason) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Same as sendInstallFailureHit except for the raison_echec_maj universe; reason goes to
        // #PAGE# as given.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "raison_echec_maj");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", pageName);

        // set page status
        tracker.a("#PAGE#", reason);

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Intent Application
     */
    public void sendIntentHit(String pageName, boolean success) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Matches sendDownloadHit apart from the intent_appli universe, so pageName and success
        // are handled the same way.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "intent_appli");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", pageName);

        // set page status
        if (success) {
            tracker.a("#PAGE#", "reussite");
        } else {
            tracker.a("#PAGE#", "echec");
        }

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : CP Opt In
     */
    public void sendOptInHit(boolean success) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // The opt-in hit takes only a success flag. The device model fills #PAGECATEGORIE#, and
        // #PAGE# gets reussite or echec; the universe is cp_opt_in.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "cp_opt_in");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", model);

        // set page status
        if (success) {
            // A true success flag reports reussite here, and false reports echec.
            tracker.a("#PAGE#", "reussite");
        } else {
            tracker.a("#PAGE#", "echec");
        }

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : CP Opt Out
     */
    public void sendOptOutHit() {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // Takes no arguments. Like sendBootHit, it passes the model as #PAGE#, makes no
        // #PAGECATEGORIE# call and reports no status word; the universe is cp_opt_out.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "cp_opt_out");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGE#", model);

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : CP Fetch
     */
    public void sendFetchHit(boolean success, String cp) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // The fetch hit passes the model under #PAGECATEGORIE# and the success flag as reussite or
        // echec, and it adds the cp argument only when success is true.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "cp_fetch");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", model);

        // set page status
        if (success) {
            tracker.a("#PAGE#", "reussite");
            // #CODEP# is passed only on success. A failed fetch makes no #CODEP# call, so cp is
            // never read on that path and may be null.
            tracker.a("#CODEP#", cp);
        } else {
            tracker.a("#PAGE#", "echec");
        }

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }

    /**
     * HIT : Erreurs
     */
    public void sendErrorHit(String reason) {
        //Lecture des préférences
        int currState = PrefsUtil.getInt(context, "newLaunchState", 1);

        // Paramètres du SDK pour l'envoi des statistiques
        String model = Build.MODEL;
        // The error hit passes the model under #PAGECATEGORIE# and the caller's reason text as
        // #PAGE#, with the erreur universe.
        String simInfos = DeviceUtil.getSimInfo(context);
        String userAgent = DeviceUtil.getUserAgent(context);
        String bearer = NetworkUtil.getBearer(context);

        // set mandatory param
        tracker.a("#SITE#", "B.Custo");
        tracker.a("#UNIVERS#", "erreur");

        // set parcours
        switch (currState) {
            case 1:
                tracker.a("#PARCOURS#", "first");
                break;
            case 2:
                tracker.a("#PARCOURS#", "next");
                break;
            case 3:
                tracker.a("#PARCOURS#", "schedule");
                break;
            case 4:
                tracker.a("#PARCOURS#", "helper");
                break;
            case 5:
                tracker.a("#PARCOURS#", "mr");
                break;
        }

        // set page name
        tracker.a("#PAGECATEGORIE#", model);

        // set page status
        tracker.a("#PAGE#", reason);

        // set variables globales du contexte
        tracker.a("#XT_SITE_ID#", "YOUR_XT_SITE_ID");
        tracker.a("#ENV#", "PROD");
        switch (currState) {
            case 1:
                tracker.a("#MODE_BOOT#", "first");
                break;
            case 2:
                tracker.a("#MODE_BOOT#", "next");
                break;
            case 3:
                tracker.a("#MODE_BOOT#", "schedule");
                break;
            case 4:
                tracker.a("#MODE_BOOT#", "helper");
                break;
            case 5:
                tracker.a("#MODE_BOOT#", "mr");
                break;
        }
        // These closing pairs match every other hit, so an error event carries the same SIM, user
        // agent, bearer, OS and version values as the rest.
        tracker.a("#SIM#", simInfos);
        tracker.a("#XT_USER_AGENT#", userAgent);
        tracker.a("#BEARER#", bearer);
        tracker.a("#OS#", "Android");
        tracker.a("#VERSION_TCK#", "1");

        // send hit
        tracker.b();
    }
}
