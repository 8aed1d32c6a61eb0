/*
 * Holds the name of the app's custom maps-receive permission as a string constant.
 */
package com.meldatix;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.meldatix.permission.MAPS_RECEIVE";
    }
}
