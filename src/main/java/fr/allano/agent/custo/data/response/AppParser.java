/*
 * Maps one app entry of the JSON response onto a new App, copying each key through its matching
 * setter.
 */
package fr.allano.agent.custo.data.response;

import fr.allano.agent.custo.data.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for apps
 *
 */
public final class AppParser {

    /**
     * Only "order" and "name" are read with getters that throw JSONException when the key is
     * missing; every other key is optional and defaults to 0, an empty string or false.
     */
    public App parse(JSONObject rawApp) throws JSONException {
        App app = new App();

        app.setOrder(rawApp.getInt("order"));
        app.setName(rawApp.getString("name"));
        app.setVersionCode(rawApp.optInt("version"));
        app.setPackageName(rawApp.optString("package"));
        // Several keys differ from the setter they feed: "dependency" fills the needed package,
        // "checksum" the SHA-1 and, below, "shortcutnowizard" the icon wait flag.
        app.setNeededPackageName(rawApp.optString("dependency"));
        app.setLaunchIntent(rawApp.optString("intent"));
        app.setLaunchIntentDelay(rawApp.optInt("intentdelay"));
        app.setSha1(rawApp.optString("checksum"));
        app.setShortcut(rawApp.optString("shortcut"));
        app.setShortcutActivity(rawApp.optString("activity"));
        app.setIconUrl(rawApp.optString("icon"));
        app.setIconWaitEndWizard(rawApp.optBoolean("shortcutnowizard"));
        app.setApkUrl(rawApp.optString("apkurl"));
        app.setMaxTries(rawApp.optInt("maxtries"));
        app.setMaxWait(rawApp.optInt("maxwait"));
        app.setFirst(rawApp.optBoolean("first"));
        app.setForce(rawApp.optBoolean("force"));
        app.setNext(rawApp.optBoolean("next"));
        app.setMR(rawApp.optBoolean("mr"));
        app.setUpdateIfVersionInferiorTo(rawApp.optInt("updateifversioninferiorto"));
        app.setUpdate(rawApp.optBoolean("update"));
        app.setInstall(rawApp.optBoolean("install"));
        app.setRemove(rawApp.optBoolean("remove"));
        app.setLaunchIntentDuringWizard(rawApp.optBoolean("intentduringwizard"));
        app.setNoKill(rawApp.optBoolean("nokill"));
        app.setBouyguesOnly(rawApp.optBoolean("bouyguesonly"));
        app.setAppHelperKey(rawApp.optString("helperkey"));

        return app;
    }

}
