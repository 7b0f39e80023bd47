package fr.allano.agent.custo.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.core.LaunchEngine;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class HelperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LaunchEngine engine;
        int flags;

        try {
            if(intent == null) return;

            if(intent.getAction().equals("fr.allano.agent.custo.HELP_REQUEST")) {
                CustoLogger.init(context);
                // Log level comes from the "ls" preference, 2 when unset.
                CustoLogger.setLogLevel(PrefsUtil.getInt(context, "ls", 2));
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());
                // Minutes since boot, truncated: 125 000 ms gives 2. This is the slot for internal
                // tokens.
                long elapsedMinutes = SystemClock.elapsedRealtime() / 1000 / 60;
                // Minute of the hour, 0 to 59, used as the slot for external tokens.
                long currentMinutes = now.get(Calendar.MINUTE);

                // A missing originator or token extra makes trim throw; the outer catch absorbs it
                // and the request is ignored.
                String originator = intent.getStringExtra("originator").trim();
                String token = intent.getStringExtra("token").trim();

                boolean requestAuthorized = false;
                // With the default 0 every is*Enabled check is false, so no action runs.
                flags = PrefsUtil.getInt(context, "haac", 0);

                String payload = null;
                if(originator.equals("internal")) {
                    // Internal requests are keyed with the agent's own key
                    payload = AgentUtil.decryptWithKey(AgentUtil.getHelperKey(), intent.getStringExtra("request"));
                } else {
                    // Use the key stored for this originator
                    String key = PrefsUtil.getString(context, "KEY_HELP_" + originator, "");
                    // An originator with no stored key ends the request before any token check.
                    if(!key.isEmpty()) payload = AgentUtil.decryptWithKey(key, intent.getStringExtra("request"));
                    else return;
                }

                // An internal request with the internal bit off matches neither branch, because
                // the else-if only accepts non-internal originators.
                if(originator.equals("internal") && isInternalEnabled(flags)) {
                    // Token is accepted for the current and the previous minute since boot
                    requestAuthorized = isRequestAuthorized("internal", token, elapsedMinutes, currentMinutes, context);

                    if(requestAuthorized) {
                        // A null or empty payload makes this call throw, which the outer catch
                        // absorbs; unknown first characters do nothing.
                        switch(payload.substring(0, 1)) {
                            case "R":
                                if(isRebootEnabled(flags)) {
                                    // Preferences are set and the engine woken only when the
                                    // request text was saved, so a failed save leaves no flag
                                    // behind.
                                    if(saveHelpFile(context, payload.substring(1), originator)) {
                                        PrefsUtil.setString(context, "helor", originator);
                                        PrefsUtil.setBoolean(context, "hefi", true);
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onExternalJsonWakeUp();
                                    }
                                }
                                break;

                            case "I":
                                if(isInstallEnabled(flags)) {
                                    if(saveHelpFile(context, payload.substring(1), originator)) {
                                        PrefsUtil.setString(context, "helor", originator);
                                        PrefsUtil.setBoolean(context, "hefi", true);
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onExternalJsonWakeUp();
                                    }
                                }
                                break;

                            case "U":
                                if(isUpdateEnabled(flags)) {
                                    if(saveHelpFile(context, payload.substring(1), originator)) {
                                        PrefsUtil.setString(context, "helor", originator);
                                        PrefsUtil.setBoolean(context, "hefi", true);
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onExternalJsonWakeUp();
                                    }
                                }
                                break;

                            case "C":
                                if(isCheckEnabled(flags)) {
                                    engine = LaunchEngine.getInstance(context);
                                    engine.onCheckWakeUp();
                                }
                                break;

                            case "T":
                                if(isTestEnabled(flags)) {
                                    engine = LaunchEngine.getInstance(context);
                                    engine.onTestWakeUp();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if(!originator.equals("internal")) {
                    // Non-internal requests check the token first and the external bit second;
                    // either failing drops the request.
                    if(isRequestAuthorized(originator, token, elapsedMinutes, currentMinutes, context)) {
                        if(isExternalEnabled(flags)) {
                            switch (payload.substring(0, 1)) {
                                case "R":
                                    // The && short-circuits, so no file is written when the reboot
                                    // bit is off.
                                    if (isRebootEnabled(flags) && saveHelpFile(context, payload.substring(1), originator)) {
                                        PrefsUtil.setString(context, "helor", originator);
                                        PrefsUtil.setBoolean(context, "hefi", true);
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onExternalJsonWakeUp();
                                    }
                                    break;

                                case "I":
                                    if (isInstallEnabled(flags) && saveHelpFile(context, payload.substring(1), originator)) {
                                        PrefsUtil.setString(context, "helor", originator);
                                        PrefsUtil.setBoolean(context, "hefi", true);
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onExternalJsonWakeUp();
                                    }
                                    break;

                                case "U":
                                    if (isUpdateEnabled(flags) && saveHelpFile(context, payload.substring(1), originator)) {
                                        PrefsUtil.setString(context, "helor", originator);
                                        PrefsUtil.setBoolean(context, "hefi", true);
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onExternalJsonWakeUp();
                                    }
                                    break;

                                case "C":
                                    if (isCheckEnabled(flags)) {
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onCheckWakeUp();
                                    }
                                    break;

                                case "T":
                                    if (isTestEnabled(flags)) {
                                        engine = LaunchEngine.getInstance(context);
                                        engine.onTestWakeUp();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Internal tokens are checked against slots elapsedMinutes and elapsedMinutes - 1. External
     * ones use the current minute and the previous one, wrapping at the hour: minute 0 gives 59
     * because (0 + 59) % 60 = 59, minute 17 gives 16. Any exception or missing key yields false.
     */
    private final boolean isRequestAuthorized(String originator, String token, long elapsedMinutes, long minutes, Context context) {
        try {
            if(originator.equals("internal")) return isTokenValid(token, AgentUtil.getHelperKey(), elapsedMinutes, elapsedMinutes - 1);
            else {
                String key = PrefsUtil.getString(context, "KEY_HELP_" + originator, "");
                if(!key.isEmpty()) return isTokenValid(token, key, minutes, (minutes + 59) % 60);
                else return false;
            }
        } catch (Exception ignored) { }

        return false;
    }

    /**
     * The token must equal the decimal text of one slot encrypted with the key, so slot 42 means
     * encrypting "42". Both candidates are tried in turn, the token is trimmed before comparing,
     * and an exception counts as a rejection.
     */
    private final boolean isTokenValid(String token, String key, long timeSlot, long previousSlot) {
        try {
            if(AgentUtil.encryptWithKey(key, Long.toString(timeSlot)).equals(token.trim())) return true;
            else if(AgentUtil.encryptWithKey(key, Long.toString(previousSlot)).equals(token.trim())) return true;
        } catch(Exception ignored) { }

        return false;
    }

    /**
     * Writes the request, encrypted with AgentUtil.encryptText, to a cache file named after the
     * originator; null or empty text and any exception return false.
     */
    private final boolean saveHelpFile(Context context, String request, String originator) {
        try {
            if(request != null && !request.equals("")) {
                File file = new File(FileUtil.getCacheDir(), originator);
                // Rejects originator names whose file would resolve outside the cache directory or
                // to the directory itself, such as "../x" or ".".
                if(!isInsideDir(new File(FileUtil.getCacheDir(), "."), file)) return false;
                // Opening the stream creates the file, so the exists check then runs; deleting and
                // reopening means the new request replaces earlier contents instead of being
                // appended to them.
                FileOutputStream fos = new FileOutputStream(file, true);

                if(file.exists()) {
                    fos.close();
                    file.delete();

                    file = new File(FileUtil.getCacheDir(), originator);
                    fos = new FileOutputStream(file, true);
                }

                // getBytes uses the platform default charset.
                byte [] data = AgentUtil.encryptText(request).getBytes();
                fos.write(data);
                fos.flush();
                fos.close();

                return true;
            }
        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException ime) {
            return false;
        } catch(Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Compares canonical paths so ".." segments and symbolic links are resolved first. The
     * separator on the prefix stops "/cache2/a" matching base "/cache", and the length check
     * excludes the base itself. Example: base /data/cache with "a" gives /data/cache/a and passes;
     * "../a" gives /data/a and fails.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    /**
     * Flag bits: 0x1 external, 0x2 internal, 0x4 check, 0x8 test, 0x10 install, 0x20 update, 0x40
     * reboot. Example: flags 0x12 allow only internal install requests.
     */
    private final boolean isInternalEnabled(int flags) {
        return (flags & 0x2) == 0x2;
    }

    private final boolean isExternalEnabled(int flags) {
        return (flags & 0x1) == 0x1;
    }

    private final boolean isCheckEnabled(int flags) {
        return (flags & 0x4) == 0x4;
    }

    private final boolean isTestEnabled(int flags) {
        return (flags & 0x8) == 0x8;
    }

    private final boolean isInstallEnabled(int flags) {
        return (flags & 0x10) == 0x10;
    }

    private final boolean isUpdateEnabled(int flags) {
        return (flags & 0x20) == 0x20;
    }

    private final boolean isRebootEnabled(int flags) {
        return (flags & 0x40) == 0x40;
    }
}
