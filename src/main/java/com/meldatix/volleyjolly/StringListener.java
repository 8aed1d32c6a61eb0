package com.meldatix.volleyjolly;

import android.util.Log;

import com.android.volley.VolleyError;

/**
 * Callbacks of a request whose answer is read as text (the multipart upload).
 */
public class StringListener {

    public void onResponse(String response) {
    }

    public void onErrorResponse(VolleyError error) {
        Log.e("NetworkCall", "request failed", error);
    }
}
