package com.galrelor.contracts.interfaces;

/**
 * Callback for a task that completes with one result.
 */
public interface TaskCallback<T> {

    void onTaskComplete(T result);
}
