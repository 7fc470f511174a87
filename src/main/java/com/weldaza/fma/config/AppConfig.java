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

    /**
     * Base URL of the rewards (Perkville) service, outside the studio's servers; the same setting
     * points it at the path rewards/ under that server.
     */
    public static final String REWARDS_URL = rewardsUrl();

    /**
     * This app's key at the rewards service, which names the studio's rewards program.
     */
    public static final String REWARDS_API_KEY = "hcp-rewards-7f3a9c21";

    public static final boolean HOME_LOCATION_ENABLED = false;

    /**
     * Whether phone numbers are shown as entered instead of formatted for the studio's country.
     */
    public static final boolean skipPhoneFormatting = false;

    /**
     * Whether the point-of-sale lists are for looking only (no item can be chosen).
     */
    public static final boolean disableSelection = false;

    /**
     * Whether this app may not sell the studio's services (a booking that needs one then only
     * says so).
     */
    public static final boolean RESTRICT_SERVICE_PURCHASE = false;

    private AppConfig() {
    }

    private static String baseUrl() {
        String server = System.getProperty("studio.server.url");
        if (server == null || server.isEmpty()) {
            return "https://brandedapp.studio-booking.example/fma/";
        }
        return (server.endsWith("/") ? server : server + "/") + "fma/";
    }

    private static String rewardsUrl() {
        String server = System.getProperty("studio.server.url");
        if (server == null || server.isEmpty()) {
            return "https://api.rewards-partner.example/v2/";
        }
        return (server.endsWith("/") ? server : server + "/") + "rewards/";
    }
}
