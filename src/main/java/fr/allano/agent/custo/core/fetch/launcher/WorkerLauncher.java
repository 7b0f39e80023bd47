package fr.allano.agent.custo.core.fetch.launcher;

import android.content.Context;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.core.fetch.WorkerThread;
import fr.allano.agent.custo.data.TodoList;

/**
 * L'objectif de cette classe est assez simple. Il s'agit de s'assurer que
 * le <code>Worker</code> tourne au moment adéquat. Ainsi, le worker doit attendre:
 *
 *  - La liste des applications doit être fournie
 *  - L'agent doit être signalé comme prêt
 *
 *  Cette classe sera chargée d'assurer que le <code>Worker</code> tourne au bon moment
 *
 */
public final class WorkerLauncher {
    private Context context;
    private TodoList settings;
    private WorkerThread.WorkerCallback callback;

    private boolean started;
    private boolean force;
    private boolean skipDelay;

    private boolean installAll;

    public WorkerLauncher(Context context, WorkerThread.WorkerCallback callback) {
        this.context = context;
        this.settings = null;
        this.started = false;
        this.callback = callback;
    }

    /**
     * Configure le <code>Launcher</code>
     * @param settings
     * @param force
     * @param installAll
     * @param skipDelay
     */
    public synchronized void configure(TodoList settings, boolean force, boolean installAll, boolean skipDelay) {
        this.settings = settings;
        this.force = force;
        this.skipDelay = skipDelay;
        this.installAll = installAll;

        this.launchWorkerIfReady();
    }

    /**
     * Indique que l'agent est prêt à travailler
     */
    public synchronized void markReady() {
        // A list that came in before the storage was ready is worked on now
        if (!this.started) {
            this.started = true;
            this.launchWorkerIfReady();
        }
    }

    /** ************************************************************
     *                            UTILITAIRES
     ************************************************************ **/

    /**
     * Lance le worker si tout est prêt
     */
    private void launchWorkerIfReady() {
        // Each call that passes this check starts a new WorkerThread, so calling configure()
        // repeatedly after markReady() runs several workers.
        if (settings == null || !started) {
            CustoLogger.logDebug("WorkerLauncher", "At least one precondition is missing for work to begin, keep on waiting...");
        } else {
            CustoLogger.logDebug("WorkerLauncher", "All preconditions are matched, launching Worker thread");
            new WorkerThread(this.context, settings, this.callback, this.force, this.installAll, this.skipDelay).start();
        }
    }
}
