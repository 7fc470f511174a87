/*
 * Defines the backend environments the app can target, each carrying a full set of service base
 * URLs plus a client token. The constructor puts the shared https scheme in front of each host
 * string and exposes the results as public final fields, so callers read values such as apiUrl
 * straight from the chosen constant. In the shown code every constant is built from identical
 * arguments, so switching constants changes which enum value is referenced but not the URLs or
 * token it yields.
 */
package com.galrelor.converters;

public enum ApiEnvironment{

    DEVELOPMENT("connect.studio-booking.example/", "payments.studio-booking.example/", "api.studio-booking.example/", "auth.studio-booking.example/", "connect.studio-booking.example/", "api.studio-booking.example", "brandedapp.studio-booking.example","YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    DISASTER_RECOVERY("connect.studio-booking.example/", "payments.studio-booking.example/", "api.studio-booking.example/", "auth.studio-booking.example/", "connect.studio-booking.example/", "api.studio-booking.example", "brandedapp.studio-booking.example","YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    PRODUCTION("connect.studio-booking.example/", "payments.studio-booking.example/", "api.studio-booking.example/", "auth.studio-booking.example/", "connect.studio-booking.example/", "api.studio-booking.example", "brandedapp.studio-booking.example","YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    STAGING("connect.studio-booking.example/", "payments.studio-booking.example/", "api.studio-booking.example/", "auth.studio-booking.example/", "connect.studio-booking.example/", "api.studio-booking.example", "brandedapp.studio-booking.example","YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    INTEGRATION("connect.studio-booking.example/", "payments.studio-booking.example/", "api.studio-booking.example/", "auth.studio-booking.example/", "connect.studio-booking.example/", "api.studio-booking.example", "brandedapp.studio-booking.example","YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    MOCK("connect.studio-booking.example/", "payments.studio-booking.example/", "api.studio-booking.example/", "auth.studio-booking.example/", "connect.studio-booking.example/", "api.studio-booking.example", "brandedapp.studio-booking.example", "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg==");


    /**
     * Put in front of every host in the constructor; as a final field with a constant initializer
     * it already holds its value when the constructor body reads it.
     */
    private final String protocol = "https://";

    public final String connectUrl;
    
    public final String paymentsUrl;

    public final String apiUrl;

    public final String authUrl;

    public final String connectHostUrl;

    public final String apiHostUrl;

    public final String brandedAppUrl;

    /**
     * Stored exactly as passed, with no scheme prefix.
     */
    public final String clientToken;

    ApiEnvironment(String base, String payments, String api, String auth, String connectHost, String apiHost, String brandedApp, String token) {
        connectUrl = protocol + base;
        paymentsUrl = protocol + payments;
        apiUrl = protocol + api;
        authUrl = protocol + auth;
        connectHostUrl = protocol + connectHost;
        // apiHost is passed without a trailing slash, so apiHostUrl ends at the host name while
        // the other URLs end in a slash; code that appends a path must allow for this.
        apiHostUrl = protocol + apiHost;
        brandedAppUrl = protocol + brandedApp;
        clientToken = token;
    }

}
