/*
 * Builds a Ringtone from one JSON entry; "name" and "url" are required and throw JSONException
 * when missing.
 */
package fr.allano.agent.custo.data.response;

import fr.allano.agent.custo.data.Ringtone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for ringtones
 *
 */
public final class RingtoneParser {

    public Ringtone parse(JSONObject rawRingtone) throws JSONException {
        Ringtone ringtone = new Ringtone();
        ringtone.setTitle(rawRingtone.getString("name"));
        ringtone.setUri(rawRingtone.getString("url"));
        // Keys are reused with other meanings: "force" sets auto-play and "set" sets looping, each
        // false when absent.
        ringtone.setAutoPlay(rawRingtone.optBoolean("force"));
        ringtone.setLooping(rawRingtone.optBoolean("set"));
        ringtone.setBouyguesOnly(rawRingtone.optBoolean("bouyguesonly"));
        return ringtone;
    }
}
