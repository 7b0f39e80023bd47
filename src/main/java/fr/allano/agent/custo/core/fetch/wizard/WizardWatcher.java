package fr.allano.agent.custo.core.fetch.wizard;

import android.content.Context;
import android.os.SystemClock;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.crypto.DeviceUtil;

/**
 * Pour l'instant cette classe ne fait que surveiller la fin du wizard et la signale par une interface.
 * 
 */
public final class WizardWatcher extends Thread {
	/**
	 * Observe la fin du wizard ou bien un timeout.
	 *
	 */
	public static interface WizardListener {
        public void onWizardResult(boolean timeout);
    }

    private Context context;
    private long timeout;
    private long startTime;
    private WizardListener listener;

    /**
     * Créé un nouveau thread qui surveille l'état du wizard.
     * Le timeout par défaut est de 20 minutes.
     * 
     * @param context
     * @param listener
     */
    public WizardWatcher(Context context, WizardListener listener) {
        this.context = context;
        // The default is 1200000 ms, which is 20 min × 60 s × 1000 ms.
        this.timeout = 1200000L;
        this.listener = listener;
    }

    @Override
    public void run() {
    	this.startTime = SystemClock.elapsedRealtime();
    	CustoLogger.logInfo("WizardWatcherThread", "Wizard watcher thread has been started : " + this.startTime);
        //Permet de faire une boucle tant que le wizard n'est pas terminé et qu'on ne dépasse pas le timeout
        while (!DeviceUtil.isWizardEnded(context) && SystemClock.elapsedRealtime() < this.startTime + this.timeout) {
        	try {
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
            	CustoLogger.logError("WizardWatcherThread", "Wizard watcher thread has been interrupted");
            	CustoLogger.logException("WizardWatcherThread", ie);
            }
            // Pas de log puisque ça spammera pour rien
        }

        //On sort de la boucle, donc on signale la fin du thread, inutile de renseigner l'instance <code>WizardWatcher</code> car il
        //faudra tout de même une nouvelle instance pour un nouveau check de la fin d'un wizard
        if (this.listener != null) {
            // The timeout flag is the wizard state read again at this point. If the wizard ends
            // just after the loop exits, true becomes false. The listener runs on the watcher
            // thread.
            this.listener.onWizardResult(!DeviceUtil.isWizardEnded(this.context));
            CustoLogger.logInfo("WizardWatcherThread", "Wizard ended  : by timeout : " +
            										  !DeviceUtil.isWizardEnded(this.context) +
            										  " at millis since boot : " + 
            										  SystemClock.elapsedRealtime());
        }
    }

    /**
     * Configure le timeout d'attente du wizard.
     * 
     * @param timeout
     */
    public void setTimeout(long timeout) {
        // The value is in milliseconds, compared against SystemClock.elapsedRealtime().
        this.timeout = timeout;
    }
}
