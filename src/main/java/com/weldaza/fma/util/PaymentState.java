package com.weldaza.fma.util;

import android.os.Bundle;

import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.util.AuthUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * What a payment screen has loaded: the studio's payment configuration, the client's payment
 * methods and, at checkout, how the cart is split across them. Configuration and methods are kept
 * in a saved-state bundle (under BUNDLE_KEY); the cart split is not, as the cart is loaded again.
 */
public class PaymentState {

    public static final String BUNDLE_KEY = "PaymentState.BUNDLE";

    private static final String KEY_CONFIGURATION = "PaymentState.CONFIGURATION";
    private static final String KEY_METHODS = "PaymentState.METHODS";

    private PaymentConfiguration paymentConfiguration;
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    private CartPaymentState cartState = new CartPaymentState(null);

    /**
     * The state kept in a screen's saved state (which holds it under BUNDLE_KEY); an empty state
     * when there is none.
     */
    public static PaymentState fromBundle(Bundle savedInstanceState) {
        PaymentState state = new PaymentState();
        Bundle bundle = savedInstanceState == null ? null : savedInstanceState.getBundle(BUNDLE_KEY);
        if (bundle != null) {
            state.paymentConfiguration = AuthUtils.fromJson(bundle.getString(KEY_CONFIGURATION),
                    PaymentConfiguration.class);
            ArrayList<PaymentMethod> methods = (ArrayList<PaymentMethod>) AuthUtils.fromJson(
                    bundle.getString(KEY_METHODS), new TypeToken<ArrayList<PaymentMethod>>() { }.getType());
            if (methods != null) {
                state.paymentMethods = methods;
            }
        }
        return state;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (paymentConfiguration != null) {
            bundle.putString(KEY_CONFIGURATION, AuthUtils.toJson(paymentConfiguration));
        }
        bundle.putString(KEY_METHODS, AuthUtils.toJson(paymentMethods));
        return bundle;
    }

    /**
     * Forgets what was loaded, so the screen loads it again.
     */
    public void clear() {
        paymentConfiguration = null;
        paymentMethods = new ArrayList<>();
        cartState = new CartPaymentState(null);
    }

    public PaymentConfiguration getPaymentConfiguration() {
        return paymentConfiguration;
    }

    public void setPaymentConfiguration(PaymentConfiguration paymentConfiguration) {
        this.paymentConfiguration = paymentConfiguration;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods == null ? new ArrayList<>() : paymentMethods;
    }

    public CartPaymentState getCartState() {
        return cartState;
    }

    public void setCartState(CartPaymentState cartState) {
        this.cartState = cartState;
    }
}
