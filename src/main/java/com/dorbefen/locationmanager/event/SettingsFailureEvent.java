package com.dorbefen.locationmanager.event;

/** Posted when the settings could not be verified. */
public class SettingsFailureEvent {
    private final String title;
    private final String body;

    /**
     * Title and body are kept as given, with no check.
     */
    public SettingsFailureEvent(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
