package com.weldaza.fma.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The requests that put a purchase into the cart (an item, the class it books, a package): the
 * listener hears once, when every request added has answered, whether all of them succeeded.
 */
public class CartItemBatch {

    /**
     * Hears the end of a batch.
     */
    public interface BatchListener {

        void onItemsAdded();

        /**
         * At least one request failed; error is the first failure.
         */
        void onItemsFailed(VolleyError error);
    }

    private final BatchListener listener;
    private int added;
    private int answered;
    private VolleyError firstError;
    private boolean reported;

    public CartItemBatch(BatchListener listener) {
        this.listener = listener;
    }

    /**
     * Counts a request sent with this batch's listeners.
     */
    public void add(Request<?> request) {
        added++;
        reportIfDone();
    }

    public <T> Response.Listener<T> getListener() {
        return response -> {
            answered++;
            reportIfDone();
        };
    }

    public Response.ErrorListener getErrorListener() {
        return error -> {
            answered++;
            if (firstError == null) {
                firstError = error;
            }
            reportIfDone();
        };
    }

    private void reportIfDone() {
        if (reported || added == 0 || answered < added) {
            return;
        }
        reported = true;
        if (listener != null) {
            if (firstError == null) {
                listener.onItemsAdded();
            } else {
                listener.onItemsFailed(firstError);
            }
        }
    }
}
