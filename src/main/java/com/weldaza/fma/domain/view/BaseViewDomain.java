package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the presenters ("view domains"): lifecycle hooks the screen forwards to its presenter.
 * Each one does nothing here; presenters override the ones they need.
 */
public abstract class BaseViewDomain {

    /**
     * Prepares the presenter before the screen uses it.
     */
    public void init() {
    }

    /**
     * Called from the screen's onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Puts the presenter's state into the screen's saved state.
     */
    public void saveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Takes the presenter's state back from the screen's saved state (null on a first start).
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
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
     * Drops the screen's listeners, so late responses reach no one.
     */
    public void detach() {
    }

    /**
     * Cancels the requests in flight.
     */
    public void cancelRequests() {
    }

    /**
     * Stops the presenter's work, as when its screen no longer needs it: the requests in flight
     * are cancelled.
     */
    public void reset() {
        cancelRequests();
    }
}
