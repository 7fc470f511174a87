package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the presenters ("view domains"): lifecycle hooks the screen forwards to its presenter.
 * Each one does nothing here; presenters override the ones they need.
 */
public abstract class BaseViewDomain {

    /**
     * Called from the screen's onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Called with the screen's activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Fetches the session the presenter works on, when it was not given one.
     */
    public void initClientStore() {
    }

    /**
     * Stops reporting to the screen's callbacks.
     */
    public void clearListener() {
    }

    /**
     * Cancels the requests in flight.
     */
    public void cancelRequests() {
    }
}
