/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException, written from this
 * app's callers. The app calls MapsInitializer.initialize both inside a catch of this exception and
 * without one, so it is unchecked here; the stand-in MapsInitializer never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends RuntimeException {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
