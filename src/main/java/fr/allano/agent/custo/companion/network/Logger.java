package fr.allano.agent.custo.companion.network;

// Logging is disabled: every method is a no-op.
public class Logger {
    public static void logError(String TAG, Exception exception) {
    }

    public static void logInfo(String TAG, String Message) {
    }

    public static void logDebug(String TAG, String Message) {
    }

    /**
     * Arguments are still evaluated at each call site, so string building passed in still runs.
     */
    public static void logTrace(String TAG, String Message) {
    }
}
