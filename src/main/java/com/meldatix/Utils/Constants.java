package com.meldatix.Utils;

public class Constants {

    public static String WEB_BASE_URL = "http://203.0.113.12/meldatixWS/rest/";
    /**
     * Base of Google's web APIs (Places, Directions); every Google web URL is built from it
     */
    public static String GOOGLE_API_URL = "https://maps.googleapis.com/maps/api/";
    public static final long POINT_RADIUS = 500;
    public static final long PROX_ALERT_EXPIRATION = -1;
    public static final String PROX_ALERT_INTENT = "com.places.ProximityAlert";
    public static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 1;
    public static final long MINIMUM_TIME_BETWEEN_UPDATE = 1000;
    public static final String WEB_GOOGLE_API = "https://maps.googleapis.com/maps/api/place/add/json?key=YOUR_GOOGLE_API_KEY";

    /**
     * Web URL for Country list
     */
    public static final String WEBURL_COUNTRYLIST ="http://203.0.113.12/meldatixWS/rest/country/countryList";
}
