/*
 * Lazily created singleton that stores country and state JSON text in the private preferences file
 * "ingenious", the same file the remember-me holder opens. That file is separate from the
 * "PREFS_NAME" file that AppSession clears. Getters return "" when nothing was saved.
 */
package com.meldatix.Utils;

import android.content.Context;
import android.content.SharedPreferences;

// this class allow to keep track the data stored on the phone which is not removed upon logout
public class AppDataHolderNoFlushOnLogOut {

    private static SharedPreferences prefsNoClear;
    private static AppDataHolderNoFlushOnLogOut session;
    public static Context mContext;

    public String getCountryJsonArray() {
        return prefsNoClear.getString("countryJson", "");
    }

    public void setCountryJsonArray(String countryJson) {
        prefsNoClear.edit().putString("countryJson", countryJson).apply();
    }

    public String getStateJsonArray() {
        return prefsNoClear.getString("stateJson", "");
    }

    public void setStateJsonArray(String stateJson) {
        prefsNoClear.edit().putString("stateJson", stateJson).apply();
    }

    public static AppDataHolderNoFlushOnLogOut getSession(Context ctx) {
        if (session == null) {
            session = new AppDataHolderNoFlushOnLogOut();
            // Preferences and context come from the application context, so the static fields hold
            // nothing tied to the caller's lifetime; ctx arguments on later calls are ignored.
            prefsNoClear = ctx.getApplicationContext().getSharedPreferences("ingenious", Context.MODE_PRIVATE);
            mContext = ctx.getApplicationContext();
        }
        return session;
    }

}
