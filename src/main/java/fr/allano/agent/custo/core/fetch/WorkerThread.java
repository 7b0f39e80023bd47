package fr.allano.agent.custo.core.fetch;

import android.content.Context;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.core.installer.ApplicationManager;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.data.TodoList;

import java.util.Random;

/**
 * Cette classe décrit le Worker concrètement. Cela consiste en un thread chargé
 * de la suppression et de l'installation des applications. Il utilise le Wrapper
 * {@link ApplicationManager} pour accomplir ses missions.
 *
 */
public final class WorkerThread extends Thread {

	public static interface WorkerCallback {
		public void onWorkFinished();
	}

	private Context context;
	private boolean force;
	private boolean installAll;
	private boolean skipDelay;

	private TodoList settings;
	private WorkerCallback callback;

	public WorkerThread(Context context, TodoList settings, WorkerCallback callback, boolean force, boolean installAll, boolean skipDelay) {
		this.context = context;
		this.force = force;
		this.skipDelay = skipDelay;
		this.installAll = installAll;
		this.settings = settings;
		this.callback = callback;
	}

	@Override
	public void run() {
		CustoLogger.logInfo("Worker", "Worker thread is now running !");

		// randomDelay is called only when the timeout is above 0, which Random.nextInt requires.
		if (!this.skipDelay && (settings.getProcessDelay() > 0)) {
			/*
			 * Délai aléatoire si demandé : random(0 -> timeout), sinon le timeout lui-même
			 */
			long delay = randomDelay(settings.getProcessDelay(), settings.isRandom());
			CustoLogger.logDebug("Worker", "Process is delayed, waiting " + AgentUtil.formatDuration(delay) + " before starting...");
			//On met le thread en pause
			long wholeSeconds = (delay / 1000); // 3763/1000 = 3, donc on fait 3 secondes d'abords
			CustoLogger.logDebug("Worker", "Thread will be put asleep for " + wholeSeconds + " x 1s + " + (delay % 1000) + "ms");
			// An interrupt ends only the current one-second sleep. The loop carries on, so the
			// total wait is not cut short.
			for (int i = 0 ; i < wholeSeconds ; i++) {
				try {
					Thread.sleep(1000);
					CustoLogger.logDebug("Worker", "Thread has slept " + i + "s");
				} catch (InterruptedException e) {
					CustoLogger.logError("Worker", "Sleep has been interrupted. Error reported is: ");
					CustoLogger.logException("Worker", e);
				}
			}
			try {
				Thread.sleep(delay % 1000);
			} catch (InterruptedException e) {
				CustoLogger.logError("Worker", "Sleep has been interrupted. Error reported is: ");
				CustoLogger.logException("Worker", e);
			}

		} else if (this.skipDelay) {
			CustoLogger.logInfo("Worker", "Skipping delay as the delay has been expired");
		}

		CustoLogger.logDebug("Worker", "Starting work flow !");

		try {
			CustoLogger.logDebug("Worker", "Processing application list...");
			// onWorkFinished is called only when uninstall and install both finish without
			// throwing. After an exception the callback never runs.
			ApplicationManager manager = new ApplicationManager(context);

			// Clés AES des helpers externes
			manager.createOrInstallAESKeys(settings.getAesKeyApps());

			// On désinstalle en premier
			uninstallApps(manager);

			// Puis on installe
			installApps(manager, installAll);

			CustoLogger.logDebug("Worker", "Work complete, shutting down worker now...");

			if (this.callback != null) {
				this.callback.onWorkFinished();
			}
		} catch (Exception e) {
			CustoLogger.logError("Worker", "A fatal unhandled error occurred, shutting down engine now... This crash has to be reported");
			CustoLogger.logException("Worker", e);
		}
	}

	private void uninstallApps(ApplicationManager manager) {
		if (settings.countToRemove() > 0) {
			CustoLogger.logDebug("Worker", "Uninstalling applications...");
			manager.uninstall(settings.getToRemove());
		} else {
			// Une liste vide est possible mais on peut gérer le cas...
			CustoLogger.logNotice("Worker", "No app to uninstall, skipping...");
		}
	}

	private void installApps(ApplicationManager manager, boolean installAll) {
		if (settings.countToInstall() > 0) {
			CustoLogger.logDebug("Worker", "Installing applications...");
			manager.downloadAndInstall(settings.getToInstall(), installAll);
		} else {
			// Une liste vide est possible mais on peut gérer le cas...
			CustoLogger.logNotice("Worker", "No app to install, skipping...");
		}
	}

	/**
	 * Renvoi un délai aléatoire si random est évalué à <code>true</code>, sinon
	 * renvoi simplement le delay
	 */
	private static long randomDelay(int delay, boolean random) {
		// The random flag comes from settings.isRandom(). For example, a timeout of 60000 gives
		// a delay in [0, 59999], or exactly 60000 when the flag is false.
		if (random) {
			CustoLogger.logDebug("Worker", "Random flag is set, generating random process delay value...");
			return new Random().nextInt(delay);
		}

		return delay;
	}
}
