/*
 * Turns a JSON array of strings that was kept as text into a Java array.
 */
package com.meldatix.Utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonHelper {

    /**
     * The names in a stored JSON array (e.g. ["India","Nepal"]); null when nothing is stored.
     */
    public static String[] getListOFCountries(String jsonArray) {
        // Null, the empty string and malformed JSON all give null; an empty array [] gives a
        // zero-length array.
        if (TextUtils.isEmpty(jsonArray)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(jsonArray);
            String[] names = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                names[i] = array.getString(i);
            }
            return names;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
