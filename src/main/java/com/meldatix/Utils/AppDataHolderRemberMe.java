/*
 * Lazily created singleton that stores the given user name and password strings under keys
 * "userName" and "password" in the private preferences file "ingenious"; getters return "" until
 * set. Setters write with apply, so the disk write finishes in the background.
 */
package com.meldatix.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppDataHolderRemberMe {

    private static SharedPreferences prefsRememberMe;
    private static AppDataHolderRemberMe session;
    public static Context mContext;
    private String userName;
    private String password;

    public String getUserName() {
        return prefsRememberMe.getString("userName", "");
    }

    public void setUserName(String userName) {
        prefsRememberMe.edit().putString("userName", userName).apply();
    }

    public String getPassword() {
        return prefsRememberMe.getString("password", "");
    }

    public void setPassword(String password) {
        prefsRememberMe.edit().putString("password", password).apply();
    }

    public static AppDataHolderRemberMe getSession(Context ctx) {
        if (session == null) {
            session = new AppDataHolderRemberMe();
            // Only the first call's context is used; later calls return the same instance.
            prefsRememberMe = ctx.getApplicationContext().getSharedPreferences("ingenious", Context.MODE_PRIVATE);
            mContext = ctx.getApplicationContext();
        }
        return session;
    }


}
