package com.weldaza.fma.config;

/**
 * Switches of features this build has off: the exchange (partner network) cards.
 */
public final class FeatureFlags {

    /**
     * Whether exchange cards may pay.
     */
    public static boolean exchangeEnabled = false;

    /**
     * Whether an exchange card's "Balance" value is reset before its methods are shown.
     */
    public static boolean exchangeBalanceTemplates = false;

    private FeatureFlags() {
    }
}
