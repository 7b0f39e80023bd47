package fr.allano.agent.custo.stats;

import android.os.SystemClock;

/**
 * Utilitaire pour le chronométrage
 */
public final class Stopwatch {
    private long startTime;

    /**
     * Démarrer le chrono
     */
    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Retourner le temps écoulé (en millisecondes)
     *
     * @return Temps écoulé
     */
    public String elapsedMillis() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes. Before
        // start() is called, this returns the time since boot.
        return Long.toString(SystemClock.elapsedRealtime() - startTime);
    }
}
