package com.dorbefen.locationmanager.service;

/**
 * Holds the activity that the device's activity recognition last reported.
 * No device reports one here, so it keeps its initial value.
 */
public class ActivityRecognitionService {
    private static String mostProbableActivity = "unknown";

    /**
     * Always returns "unknown", since nothing in this class assigns the field.
     */
    public static String getMostProbableActivity() {
        return mostProbableActivity;
    }
}
