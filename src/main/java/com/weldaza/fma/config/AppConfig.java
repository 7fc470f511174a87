package com.weldaza.fma.config;

/**
 * Build settings of this studio's app.
 */
public final class AppConfig {

    /**
     * Base URL of the studio app service (version check, app init, gym data and the client
     * calls). The setting "studio.server.url" (a system property) points it at another server.
     */
    public static final String BASE_URL = baseUrl();

    public static final boolean HOME_LOCATION_ENABLED = false;

    private AppConfig() {
    }

    private static String baseUrl() {
        String server = System.getProperty("studio.server.url");
        if (server == null || server.isEmpty()) {
            return "https://brandedapp.studio-booking.example/fma/";
        }
        return (server.endsWith("/") ? server : server + "/") + "fma/";
    }
}
