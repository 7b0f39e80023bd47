/*
 * Looks up a numeric site id for the current device model and saves it under the "sid" preference
 * that CompanionUtil.buildUrl falls back to. The lookup is an exact, case-sensitive match of
 * Build.MODEL against a fixed table that is rebuilt on each call.
 */
package fr.allano.agent.custo.companion.network;

import android.content.Context;
import android.os.Build;

import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.companion.prefs.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

public final class SiteIdResolver {
    /**
     * Returns 0 for no context, an unlisted model, a non-numeric entry or any exception. In those
     * cases any "sid" stored earlier is left untouched.
     */
    public static int resolveSiteId(Context ctx) {
        int siteId;
        if (ctx == null) {
            ctx = MainApplication.getAppContext();
        }
        if (ctx == null) {
            return 0;
        }
        try {
            String model = Build.MODEL;
            Map<String, String> models = new HashMap<>();
            models.put("SM-G318H", "9715");
            models.put("SM-G935F", "9690");
            models.put("SM-G930F", "9719");
            models.put("SM-G928F", "9720");
            models.put("SM-G925F", "9721");
            models.put("SM-G920F", "9722");
            models.put("SM-G903F", "9694");
            models.put("SM-G800F", "9692");
            models.put("SM-G900F", "9691");
            models.put("GT-I9505", "9695");
            models.put("SM-N910F", "9696");
            models.put("SM-N7505", "9723");
            models.put("SM-N9005", "9698");
            models.put("SM-J710F", "9714");
            models.put("SM-J320FN", "9724");
            models.put("SM-J120FN", "9699");
            models.put("SM-G531F", "9725");
            models.put("SM-G530FZ", "9700");
            models.put("SM-G361F", "9727");
            models.put("SM-G850F", "9697");
            models.put("SM-A510F", "9726");
            models.put("SM-A500FU", "9701");
            models.put("SM-A310F", "9728");
            models.put("SM-A300FU", "9702");
            models.put("LG-K350", "9703");
            models.put("LG-H850", "9704");
            models.put("HUAWEI CUN-L21", "9705");
            models.put("HUAWEI VNS-L31", "9712");
            models.put("EVA-L09", "9707");
            models.put("HTC One M9", "9706");
            models.put("HTC Desire 825", "9710");
            models.put("HTC Desire 820", "9708");
            models.put("HTC Desire 626", "9709");
            models.put("HTC Desire 530", "9711");
            models.put("HTC 10", "9713");
            if (!models.containsKey(model)) {
                return 0;
            }
            siteId = 0;
            try {
                // Integer.valueOf is unboxed to int. A value that fails to parse leaves siteId at
                // 0, which the next check treats like an unlisted model.
                siteId = Integer.valueOf(models.get(model));
            } catch (NumberFormatException e) {
            }
            if (siteId == 0) {
                return 0;
            }
            // Only a non-zero id is written, so this method never stores 0 over an earlier match.
            PreferenceStore.setInt(ctx, "sid", siteId);
            return siteId;
        } catch (Exception e) {
            Logger.logError("localIDs", e);
            return 0;
        }
    }
}
