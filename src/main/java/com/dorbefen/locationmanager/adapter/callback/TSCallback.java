package com.dorbefen.locationmanager.adapter.callback;

/** Completion callback of an asynchronous operation. */
public interface TSCallback {
    void onSuccess();
    /**
     * The error can be null when it comes from an exception with no message.
     */
    void onFailure(String error);
}
