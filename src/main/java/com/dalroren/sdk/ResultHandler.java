package com.dalroren.sdk;

/**
 * Callback used by some async methods of the SDK.
 */
public interface ResultHandler {
    /**
     * Empty ResultHandler that do nothing
     */
    ResultHandler EMPTY = new ResultHandler() {
        // Ignores every result; use it where the caller does not need the outcome.
        @Override
        public void onResult(boolean success, String message) {
        }
    };

    /**
     * Generic callback invoked by some async operations in order to deliver success/failure.
     *
     * @param success Indicate if async operation was successful.
     * @param message Error message when failure otherwise null.
     */
    void onResult(boolean success, String message);
}
