/*
 * Reads the zip code from the first entry of a response's address array.
 */
package fr.allano.agent.custo.data.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for addresses
 *
 */
public final class AddressParser {

    public String parseZipCode(JSONObject rawResponse) throws JSONException {
        // A missing "address" array or an empty one throws JSONException, while a missing zipCode
        // gives an empty string.
        return rawResponse.getJSONArray("address").getJSONObject(0).optString("zipCode");
    }

}
