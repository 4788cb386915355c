package com.dorbefen.locationmanager.storage;

import android.content.Context;

/** Tells whether the app's storage has room for more records. */
public class StorageChecker {
    /** Usable bytes below which nothing more is stored. */
    private static final long MIN_FREE_BYTES = 1024 * 1024;
    private static final StorageChecker instance = new StorageChecker();

    public static StorageChecker getInstance() {
        return instance;
    }

    public boolean canPersist(Context context) {
        // Strictly more than 1,048,576 usable bytes (1 MiB) is needed to store.
        return context.getFilesDir().getUsableSpace() > MIN_FREE_BYTES;
    }
}
