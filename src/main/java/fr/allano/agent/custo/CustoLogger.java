package fr.allano.agent.custo;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.crypto.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cette classe permet de logger et d'envoyer les logs du agent-custo
 * <p>
 * Fonctions:
 * <p>
 * init
 * setLogLevel
 * logDebug
 * logInfo
 * logWarning
 * logError
 * logTrace
 * logException
 * logNotice
 * sendLogFile
 */

public final class CustoLogger {
    /**
     * Holds every entry as HTML text for the life of the process; sendLogFile embeds all of it.
     */
    private static StringBuffer logBuffer;
    private static int logLevel;
    private static Context appContext;

    static {
        CustoLogger.logBuffer = new StringBuffer();
    }

    /**
     * Acts only while no context is held, so later calls keep the first context that resolved.
     * Falls back to the MainApplication context, then AgentUtil's. The level becomes 2 only when
     * one resolves.
     */
    public static void init(Context context) {
        if(CustoLogger.appContext == null) {
            Context applicationContext = context.getApplicationContext();
            if(applicationContext == null) {
                applicationContext = MainApplication.getAppContext();
                if(applicationContext == null) {
                    applicationContext = AgentUtil.getCurrentApplication();
                }
            }

            if(applicationContext != null) {
                CustoLogger.appContext = applicationContext;
                CustoLogger.logLevel = 2;
            }
        }
    }

    public static void setLogLevel(int logLev) {
        // Any value other than 2 becomes 1.
        if(logLev == 2) {
            CustoLogger.logLevel = logLev;
        }
        else {
            CustoLogger.logLevel = 1;
        }
    }

    public static void logInfo(String location, String loggedContent) {
        CustoLogger.appendLogEntry(1, CustoLogger.timestamp(), location, loggedContent);
    }

    public static void logDebug(String location, String loggedContent) {
        CustoLogger.appendLogEntry(2, CustoLogger.timestamp(), location, loggedContent);
    }

    public static void logWarning(String location, String loggedContent) {
        CustoLogger.appendLogEntry(3, CustoLogger.timestamp(), location, loggedContent);
    }

    public static void logError(String location, String loggedContent) {
        CustoLogger.appendLogEntry(4, CustoLogger.timestamp(), location, loggedContent);
    }

    public static void logTrace(String location, String loggedContent) {
        CustoLogger.appendLogEntry(6, CustoLogger.timestamp(), location, loggedContent);
    }

    public static void logException(String location, Exception logEx) {
        // The stored context may be null; logExceptionTo then resolves one itself.
        CustoLogger.logExceptionTo(CustoLogger.appContext, location, logEx);
    }

    public static void logNotice(String location, String loggedContent) {
        CustoLogger.appendLogEntry(5, CustoLogger.timestamp(), location, loggedContent);
    }

    // Ajoute le message voulu dans le buffer global
    private static synchronized void appendLogEntry(int severityLev, String writeDate, String location, String loggedContent) {
        try {
            CustoLogger.logBuffer.append("<font color=\"");
            CustoLogger.logBuffer.append(CustoLogger.levelColor(severityLev));
            CustoLogger.logBuffer.append("\">");
            CustoLogger.logBuffer.append("## ");
            CustoLogger.logBuffer.append("[");
            CustoLogger.logBuffer.append(writeDate);
            CustoLogger.logBuffer.append("] ");
            CustoLogger.logBuffer.append(location);
            CustoLogger.logBuffer.append(" - ");
            CustoLogger.logBuffer.append(loggedContent);
            CustoLogger.logBuffer.append("</font><br>");
        }
        catch(Exception e) {
        }
    }

    /**
     * A new formatter per call, because SimpleDateFormat must not be shared between threads.
     * Milliseconds follow a colon, as in 12:30:05:042.
     */
    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date());
    }

    // Attention: cette fonction fait un appel reseau
    //   A appeler seulement dans un service ou un autre thread!
    public static boolean sendLogFile(Context context) {
        try {
            if(context == null) {
                context = MainApplication.getAppContext();
                if(context == null) {
                    context = AgentUtil.getCurrentApplication();
                }
            }

            if(context != null) {
                // Sends nothing unless preference "ls" holds 2; it defaults to 1 when absent.
                if(PrefsUtil.getInt(context, "ls", 1) != 2 || CustoLogger.logBuffer == null) {
                    return false;
                }
                long startDate = SystemClock.elapsedRealtime();

                String lastEncryptedLog;
                // The header holds the time, the "hashm" value, "newLaunchState" and the device
                // model, followed by the buffered entries. WriteLogTime measures only the build of
                // this string.
                String logMessage = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>B.Custo log file</title></head><body>" + "1 ## timeOfLogging - " +
                        CustoLogger.timestamp() + "<br>" + "2 ## hashedMAC - " + PrefsUtil.getString(context, "hashm", "") + "<br>" + "3 ## launchType - " +
                        PrefsUtil.getInt(context, "newLaunchState", 1) + "<br>" + "4 ## deviceModel - " + Build.MODEL + "<br>" + "5 ## loggedEvents" + " ----------------" +
                        "<br>" + CustoLogger.logBuffer + "WriteLogTime in millis : " + (SystemClock.elapsedRealtime() - startDate) + "<br></body>";
                // "enc" is emptied before encrypting; it is written again only if the post fails.
                if(!PrefsUtil.getString(context, "enc", "").equals("")) {
                    PrefsUtil.setString(context, "enc", "");
                }

                lastEncryptedLog = AgentUtil.encryptText(logMessage);
                Map<String, Object> postMapValues = new LinkedHashMap<>();
                String strUserAgent = DeviceUtil.getUserAgent(context);

                // The "imei" field carries the "hashm" preference value, or "none" when it is
                // absent.
                postMapValues.put("imei", PrefsUtil.getString(context, "hashm", "none"));
                postMapValues.put("logs", lastEncryptedLog);

                boolean postSuccess = FileUtil.postFormAndStoreResult(context
                        , "https://enablers.example/agentcustoV2/logs.php"
                        , postMapValues
                        , strUserAgent);

                // On success "lls" becomes 1 and "lld" and "enc" are emptied. On failure the
                // encrypted log stays in "enc".
                if(postSuccess) {
                    PrefsUtil.setInt(context, "lls", 1);
                    PrefsUtil.setString(context, "lld", "");
                    PrefsUtil.setString(context, "enc", "");
                }
                else {
                    PrefsUtil.setString(context, "enc", lastEncryptedLog);
                }

                return postSuccess;
            }

            return false;
        }
        catch(Exception exception) {
            // Any failure is logged into the same buffer and reported as false.
            CustoLogger.logException("LogUtil", exception);
            return false;
        }
    }

    /**
     * Appends a level-4 (red) entry and sends an error hit. A null exception, no resolvable
     * context or any internal failure leaves no trace.
     */
    private static void logExceptionTo(Context context, String tag, Exception ex) {
        try {
            Context resolvedContext = context;
            if(resolvedContext == null) {
                resolvedContext = MainApplication.getAppContext();
                if(resolvedContext == null) {
                    resolvedContext = AgentUtil.getCurrentApplication();
                }
            }

            if(resolvedContext != null) {
                if(ex == null) {
                    return;
                }
                StackTraceElement[] stackArr = ex.getStackTrace();
                String exStr = ex.toString();
                // This marker keeps an empty toString from being logged as if it were real text.
                if(exStr.equals("")) {
                    exStr = "NoStringCheckStack";
                }

                if(stackArr == null) {
                    String traceStr = AgentUtil.stackTraceToString(ex);
                    String exMessage = ex.getMessage();
                    // With no stack array, the first non-empty value wins: the full trace, then
                    // the message, then toString, then a fixed text.
                    if(!traceStr.equals("")) {
                        CustoLogger.appendLogEntry(4, CustoLogger.timestamp(), tag, traceStr);
                        AnalyticsTracker.getInstance(context).sendErrorHit(exMessage);
                    }
                    else if(!exMessage.equals("")) {
                        CustoLogger.appendLogEntry(4, CustoLogger.timestamp(), tag, exMessage);
                        AnalyticsTracker.getInstance(context).sendErrorHit(exMessage);
                    }
                    else if(!exStr.equals("") && !exStr.equals("NoStringCheckStack")) {
                        CustoLogger.appendLogEntry(4, CustoLogger.timestamp(), tag, exStr);
                        AnalyticsTracker.getInstance(context).sendErrorHit(exMessage);
                    }
                    else {
                        CustoLogger.appendLogEntry(4, CustoLogger.timestamp(), tag, "Exception data cant be retrieved...");
                        AnalyticsTracker.getInstance(context).sendErrorHit(exMessage);
                    }

                    return;
                }

                String stackStr = AgentUtil.stackTraceElementsToString(stackArr);
                // Element list and full trace are joined by "/---/".
                stackStr = stackStr + "/---/" + AgentUtil.stackTraceToString(ex);
                CustoLogger.appendLogEntry(4, CustoLogger.timestamp(), tag, stackStr);
                AnalyticsTracker.getInstance(context).sendErrorHit(exStr);
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Maps levels 1 to 6 to green, blue, orange, red, grey and Magenta; any other value gives
     * black.
     */
    private static String levelColor(int severity) {
        String colorStr;
        switch(severity) {
            case 1:
                colorStr = "green";
                break;
            case 2:
                colorStr = "blue";
                break;
            case 3:
                colorStr = "orange";
                break;
            case 4:
                colorStr = "red";
                break;
            case 5:
                colorStr = "grey";
                break;
            case 6:
                colorStr = "Magenta";
                break;
            default:
                colorStr = "black";
                break;
        }

        return colorStr;
    }
}
