package com.galrelor.android.util.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls run together and run again as a whole: a caller whose reply says "not ready yet" (a
 * catalog feed still being built) asks the batch to retry, which runs every call again a moment
 * later.
 */
public class ApiBatch {

    /**
     * One call of the batch.
     */
    public interface Call {
        void run();
    }

    private static final long RETRY_DELAY_MS = 1000;

    private final List<Call> calls = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void add(Call call) {
        calls.add(call);
    }

    public void start() {
        for (Call call : new ArrayList<>(calls)) {
            call.run();
        }
    }

    /**
     * Runs the calls again after a short delay.
     */
    public void retry() {
        handler.postDelayed(this::start, RETRY_DELAY_MS);
    }
}
