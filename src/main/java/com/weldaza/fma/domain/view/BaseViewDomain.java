package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the presenters ("view domains"): lifecycle hooks the screen forwards to its presenter.
 * Presenters override the ones they need.
 */
public abstract class BaseViewDomain {

    /**
     * The requests the presenter keeps (see keep) while they are in flight.
     */
    private final List<Request<?>> requests = new ArrayList<>();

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
     * Drops the screen's listeners, so late responses reach no one: the requests kept in flight
     * are cancelled (presenters drop their listeners themselves).
     */
    public void detach() {
        cancelRequests();
    }

    /**
     * Cancels the requests in flight that the presenter keeps.
     */
    public void cancelRequests() {
        for (Request<?> request : requests) {
            request.cancel();
        }
        requests.clear();
    }

    /**
     * Keeps the request, which cancelRequests cancels while it is in flight.
     */
    protected <R extends Request<?>> R keep(R request) {
        requests.removeIf(Request::hasHadResponseDelivered);
        requests.add(request);
        return request;
    }

    /**
     * Stops the presenter's work, as when its screen no longer needs it: the requests in flight
     * are cancelled.
     */
    public void reset() {
        cancelRequests();
    }
}
