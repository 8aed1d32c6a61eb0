package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (Play services), which can't be had here: accepts the
 * initialisation call and does nothing else.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
