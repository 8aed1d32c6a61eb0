package com.meldatix.volleyjolly;

import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Callbacks of a JSON request; callers override both and call super.
 */
public class TaskListener {

    public void onResponse(JSONObject response) {
    }

    public void onErrorResponse(VolleyError error) {
        Log.e("NetworkCall", "request failed", error);
    }
}
