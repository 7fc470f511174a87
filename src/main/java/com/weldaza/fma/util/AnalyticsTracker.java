package com.weldaza.fma.util;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;

import app.logging.AppLog;

/**
 * Analytics facade. No analytics service is linked into this build, so events and user
 * properties go to the app's log.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    private Integer userId;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * The properties come as name, value pairs.
     */
    public void trackEvent(String event, Object... properties) {
        AppLog.log("Analytics event %s (user %s) %s", event, userId, Arrays.toString(properties));
    }

    public void trackEvent(String event, Map<String, String> properties) {
        AppLog.log("Analytics event %s (user %s) %s", event, userId, properties);
    }

    /**
     * A checkout that went through, or failed: the cart's id, state, item count and total.
     */
    public void trackCheckout(com.galrelor.android.api.sales.model.pos.cart.Cart cart, boolean failed) {
        trackEvent("(POS) | Checkout", "Cart", cart.getId(), "State", cart.getState(),
                "Items", cart.getItems() == null ? 0 : cart.getItems().length, "Total", cart.getTotal(),
                "Failed", failed);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserProperties(Object... properties) {
        AppLog.log("Analytics user %s properties %s", userId, Arrays.toString(properties));
    }

    public void reset() {
        userId = null;
    }
}
