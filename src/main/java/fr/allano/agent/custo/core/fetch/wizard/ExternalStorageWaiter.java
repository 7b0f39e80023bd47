package fr.allano.agent.custo.core.fetch.wizard;

import fr.allano.agent.custo.crypto.DeviceUtil;

/**
 * Cette classe ne fait qu'une seule chose: attendre que la carte externe soit montée par Android
 *
 */
public final class ExternalStorageWaiter extends Thread {

    private WaitListener listener;

    /**
     * Créé un nouveau thread qui attend le montage de la carte externe
     * @param listener
     */
    public ExternalStorageWaiter(WaitListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // There is no timeout: the thread runs until external storage reports mounted. Interrupts
        // are swallowed, so they cannot stop it.
        while (!DeviceUtil.isExternalStorageMounted()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // Pas de log puisque ça spammera pour rien
            }
        }

        // L'attente est terminée, on prévient le listener
        if (this.listener != null) {
            // The listener runs on this waiter thread, not on the caller's thread.
            this.listener.onWaitDone();
        }
    }

    /**
     * Cette interface permet d'être prévenu lorsque l'attente est terminée
     *
     */
    public static interface WaitListener {
        public void onWaitDone();
    }
}
