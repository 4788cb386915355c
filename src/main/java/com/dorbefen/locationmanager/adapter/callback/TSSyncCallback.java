package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/** Completion callback of a sync: the locations uploaded, or why none were. */
public interface TSSyncCallback {
    /**
     * The locations sent; they are already deleted from the store by then.
     */
    void onSuccess(List<LocationModel> locations);
    void onFailure(String error);
}
