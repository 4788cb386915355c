package com.dorbefen.locationmanager.settings;

/** Describes one setting that SettingsManager loads, checks, assigns and persists. */
public class SettingEntry {
    /** Name of the setting, and of the SettingsManager field it is assigned to. */
    public String name;
    /** 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array. */
    public int type;
    public Object defaultValue;
    public Object minValue;
    /** Name of a SettingsManager method that converts the value, or null. */
    public String converter;
    /** Internal settings are not loaded from JSON. */
    public boolean internal;
    /** Read-only settings keep their stored value over the default. */
    public boolean readOnly;
}
