/*
 * Keeps SDK configuration in public static fields and keeps them in step with SharedPreferences
 * through a table of SettingEntry records. Each record gives a name, a type code, a default, an
 * optional minimum and an optional converter method name. loadFromJson walks that table for a JSON
 * config: readFromJson coerces and clamps each present value, resolveValue runs the named
 * converter by reflection, assignField writes the result into the static field of the same name,
 * and writeSetting stores the unconverted value under that name. saveDefaults follows the same
 * path with each entry's default, and buildSettingsJson reads stored values back for logging.
 * verifyApp compares a digest of the package name with a manifest meta-data key and reports a
 * mismatch through the log and an EventBus event.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.availability.ProviderChecker;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK's settings as static fields.
 * <p>
 * Settings are loaded from JSON, checked against their minimum values,
 * assigned to the matching static fields by reflection and persisted
 * via SharedPreferences.
 */
public class SettingsManager {
    /**
     * Boxed setting fields such as this one stay null until assignField fills them from a
     * SettingEntry whose name equals the field name. Getters that return a primitive unbox them
     * and throw NullPointerException while they are still null.
     */
    public static Long backoffMillis;
    public static final long SAMPLE_COUNT = 5L;
    public static Integer locationTimeoutField;
    public static final float HUNDRED_PERCENT = 100.0F;
    public static ArrayList<Integer> activityTypesValue;
    public static Boolean debugOverrideActive;
    public static final long TIMEOUT_MS = 10000L;
    public static Integer speedLimit;
    public static final int DEFAULT_PERCENT = 75;
    public static Long updateIntervalValue;
    public static Boolean internetEnabledValue;
    public static final boolean DEBUG_FLAG = false;
    public static Boolean hasFilterValue;
    public static final int ZERO_VALUE = 0;
    public static Integer maxRecordsValue;
    public static final boolean FORCE_FLAG = false;
    public static Integer fastestIntervalValue;
    public static final int ONE_VALUE = 1;
    public static String customUrlValue;
    public static final int NO_VALUE = -1;
    public static String queueName;
    public static Boolean enabledValue;
    public static Integer minElapsedTimeValue;
    public static final boolean ENABLED_FLAG = true;
    public static Boolean periodicFlag;
    public static Integer heartbeatMinutesValue;
    public static final boolean HEADLESS_FLAG = false;
    public static JSONObject pendingConfigValue;
    public static final int UNSET_VALUE = -1;
    public static JSONObject locationConfigValue;
    public static JSONObject geofenceConfigValue;
    public static String uuidValue;
    public static String url;
    public static String hostName;
    public static String notificationTitle;
    public static final boolean SKIP_FLAG = false;
    public static Integer distanceFilterValue;
    public static final boolean ACCEPT_FLAG = true;
    public static Long lastSyncTimeValue;
    public static final boolean PERSIST_FLAG = false;
    public static Boolean batchModeFlag;
    public static final boolean RETRY_FLAG = false;
    public static Boolean runningValue;
    public static final int INVALID_ID = -1;
    public static Boolean startOnBootValue;
    public static final boolean VERBOSE_FLAG = false;
    public static Integer motionThresholdValue;
    public static Boolean usingGpsValue;
    public static Boolean usingGmsValue;
    public static Boolean fastestEnabledValue;
    /**
     * Every read and write in this class goes through this store. Entries are stored under their
     * own names, so a preference key, a JSON key and a static field name are the same string.
     */
    private static SharedPreferences prefs;
    public static Boolean stopOnExitValue;
    public static Boolean forceReloadValue;
    public static Boolean preventSuspendValue;
    public static final int SPEED_LIMIT_RETRIES = 5;
    public static Integer batteryThresholdValue;
    public static final int MIN_RETRIES = 3;
    public static Boolean oreo;
    public static Boolean foregroundValue;
    public static Integer notificationPriorityValue;
    public static Boolean headless;
    public static String headersValue;
    public static String deviceIdValue;
    public static String accountNameValue;
    public static Boolean verboseLoggingValue;
    public static String taskNameValue;
    public static Float stationaryRadius;
    public static String licenseKeyValue;
    public static String mapKeyValue;
    public static final int MODE_NONE = 0;
    public static Float minDisplacement;
    public static String licenseOverride;
    public static final long SECOND_MS = 1000L;
    public static Integer activityTypeValue;
    public static String tagValue;
    public static final long LONG_TIMEOUT_MS = 10000L;
    public static Float accuracyMetersValue;
    public static JSONArray geofenceArrayValue;
    public static final long INTERVAL_MS = 1000L;
    public static Long stopTimeoutValue;
    public static String activityLabelValue;
    public static final boolean ACTIVE_FLAG = true;
    public static Long maxDurationValue;
    public static Boolean debugLoggingValue;
    public static Integer desiredAccuracyValue;
    public static final boolean REJECT_FLAG = false;
    public static Long elapsedMillisValue;
    public static Integer locationRetriesValue;
    public static Boolean hasGpsFixValue;
    public static final long ZERO_LONG = 0L;
    public static Float displacementMultiplier;
    public static final int PRECISION_VALUE = 25;
    public static Boolean heartbeatEnabledValue;
    /**
     * These are initialised at declaration, so they are assigned before the static block below
     * runs.
     */
    public static final String keyPrefix = Application.decode("");
    public static final String logTag = Application.decode("");
    public static final String errorTag = Application.decode("");
    public static final String emptyMarker = Application.decode("");
    public static final String blankValue;
    public static final String defaultLabel;
    public static final String hashAlgorithm;
    public static final String shaPrefixHolder;
    public static final String emptyTag;
    public static final String shaPrefix;
    private static final String metaDataKey;
    public static final String serviceTag;
    public static final String nullName;
    public static final String placeholder;
    public static final String dataKey;
    public static final Float percentScale;
    /**
     * This table drives loadFromJson, saveDefaults and buildSettingsJson in list order. A later
     * entry sharing a name with an earlier one overwrites its field and stored value.
     */
    public static ArrayList<SettingEntry> settingEntries;
    /**
     * Holds the names processed by the most recent loadFromJson and is cleared at the start of
     * each load. A name is added before its value is read, so it stays listed even if reading
     * throws.
     */
    public static ArrayList<String> loadedKeys;
    /**
     * Held in memory only. While it is set, isEnabled reports false whatever enabledValue holds.
     */
    private static boolean suspended;
    /**
     * markInitialized sets initialized during verifyApp, and readLicenseKey sets metaDataFound
     * when the manifest key exists. checkConfiguration falls back to saveDefaults on a
     * non-debuggable build unless initialized, contextChecked and metaDataFound are all true.
     */
    private static boolean initialized;
    private static boolean contextChecked;
    /**
     * When true, checkConfiguration runs verifyApp instead of the default pass.
     */
    private static boolean verificationRequired;
    private static boolean metaDataFound;
    /**
     * verifyApp sets this from isDebuggable, and logFailure reads it to swap in fixed title and
     * body text.
     */
    private static boolean debugBuild;
    /**
     * Set only at the end of loadFromJson and exposed through isConfigured.
     */
    private static boolean ready;
    public static final Float defaultAccuracy;
    public static final Integer defaultIntervalSec;
    public static final Float defaultDisplacement;
    public static final Integer defaultSpeed;
    public static final Boolean defaultFlag;
    public static final Integer zeroIntValue;
    public static final Integer defaultIntervalHolder;
    public static final Integer defaultPriority;
    public static final String nullValue;
    public static Boolean debugTracingValue;
    /**
     * This field is not final, so a setting entry with this name can overwrite it by reflection.
     * loadFromJson pushes it and defaultLogHistory to TSLog after each load.
     */
    public static Integer defaultLogLevel;
    public static Integer defaultLogHistory;

    static {
        blankValue = "";
        defaultLabel = "";
        hashAlgorithm = Application.decode("");
        shaPrefixHolder = "";
        emptyTag = "";
        shaPrefix = Application.decode("");
        metaDataKey = Application.decode("");
        serviceTag = Application.decode("");
        nullName = "";
        placeholder = "";
        dataKey = Application.decode("");
        percentScale = 100.0F;
        settingEntries = new ArrayList<>();
        loadedKeys = new ArrayList<>();
        suspended = false;
        initialized = false;
        contextChecked = false;
        verificationRequired = false;
        metaDataFound = false;
        debugBuild = false;
        ready = false;
        defaultAccuracy = 10.0F;
        defaultIntervalSec = 60;
        defaultDisplacement = 1.0F;
        defaultSpeed = 25;
        defaultFlag = false;
        zeroIntValue = 0;
        defaultIntervalHolder = 60000;
        // defaultPriority and debugTracingValue copy values assigned earlier in this block, so
        // these lines must stay below zeroIntValue and defaultFlag.
        defaultPriority = zeroIntValue;
        nullValue = null;
        debugTracingValue = defaultFlag;
        defaultLogLevel = 5;
        defaultLogHistory = 3;
    }

    /**
     * Latches oreo to true on API 26 or newer and never clears it. On older releases the result is
     * whatever oreo already holds, with null read as false.
     */
    private static boolean isOreoOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreo = true;
        }
        return Boolean.TRUE.equals(oreo);
    }

    private static boolean batchMode() {
        return batchModeFlag;
    }

    private static long lastSyncTime() {
        return lastSyncTimeValue;
    }

    /**
     * Maps an empty hostName to null. hostName itself must be non-null.
     */
    private static String hostNameOrNull() {
        return !hostName.isEmpty() ? hostName : null;
    }

    private static JSONObject locationConfig() {
        return locationConfigValue;
    }

    private static String activityLabel() {
        return activityLabelValue;
    }

    private static Integer batteryThreshold() {
        return batteryThresholdValue;
    }

    /**
     * A null queueName is replaced by a fixed string, while an empty queueName is returned as is.
     */
    private static String queueNameOrEmpty() {
        return queueName == null ? Application.decode("") : queueName;
    }

    private static String uuid() {
        return uuidValue;
    }

    private static Integer distanceFilter() {
        return distanceFilterValue;
    }

    private static boolean isHeadless() {
        return headless;
    }

    /**
     * Applies the same empty-to-null rule as hostNameOrNull, here to url.
     */
    private static String urlOrNull() {
        return !url.isEmpty() ? url : null;
    }

    private static Integer desiredAccuracy() {
        return desiredAccuracyValue;
    }

    private static long stopTimeout() {
        return stopTimeoutValue;
    }

    /**
     * notificationTitle is accepted only when it equals one of two fixed strings, ignoring case.
     * Anything else is logged and replaced in the field itself, so later calls see the
     * replacement, but this method does not write it to preferences.
     */
    private static String notificationTitleOrDefault() {
        if (!notificationTitle.equalsIgnoreCase(Application.decode(""))
                && !notificationTitle.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + notificationTitle));
            notificationTitle = Application.decode("");
        }
        return notificationTitle;
    }

    private static int logLevel() {
        return defaultLogLevel;
    }

    private static int logMaxHistory() {
        return defaultLogHistory;
    }

    private static int heartbeatMinutes() {
        return heartbeatMinutesValue;
    }

    private static int maxRecords() {
        return maxRecordsValue;
    }

    private static Integer fastestInterval() {
        return fastestIntervalValue;
    }

    private static Integer locationTimeout() {
        return locationTimeoutField;
    }

    private static String taskName() {
        return taskNameValue;
    }

    private static String licenseKey() {
        return licenseKeyValue;
    }

    private static String tag() {
        return tagValue;
    }

    private static Integer notificationPriority() {
        return notificationPriorityValue;
    }

    /**
     * A non-empty licenseOverride takes precedence. An empty one falls back to licenseKeyValue,
     * which may itself be null.
     */
    private static String effectiveLicenseKey() {
        return !licenseOverride.isEmpty() ? licenseOverride : licenseKeyValue;
    }

    /**
     * The minimum displacement is widened by distance only when the distance is positive and there
     * is no GPS fix; otherwise minDisplacement is returned unchanged. hasGpsFix unboxes
     * hasGpsFixValue, so that field must be set before a positive distance is passed.
     */
    private static float scaledDisplacement(float distance) {
        if (!(distance <= 0.0F) && !hasGpsFix()) {
            // Round to the nearest step of 5, expressed in steps
            float roundedSteps = (float) (Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);
            float steps = !(roundedSteps < 0.0F) ? roundedSteps : 0.0F;
            // Example: distance 12 gives floor(2.4 + 0.5) = 2 steps, so with minDisplacement 10
            // and multiplier 0.5 the result is 10 + 10 * 0.5 * 2 = 20. Distance 12.5 rounds up to
            // 3 steps and gives 25.
            return minDisplacement + minDisplacement * displacementMultiplier * steps;
        }
        return minDisplacement;
    }

    private static long backoffMillis() {
        return backoffMillis;
    }

    /**
     * True when the last loadFromJson found this name in its config and processed it.
     */
    private static Boolean isLoadedKey(String keyName) {
        return loadedKeys.contains(keyName);
    }

    /**
     * Reads an entry's stored value with the preferences getter that matches its type code: 0
     * string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object and 6 JSON array, the last two
     * stored as text. Unknown codes yield null.
     */
    private static Object readSetting(SettingEntry entry) {
        String message;

        try {
            String defaultString;
            switch (entry.type) {
                case 0:
                    if (entry.defaultValue != null) {
                        defaultString = entry.defaultValue.toString();
                    } else {
                        defaultString = null;
                    }
                    // String defaults pass through toString, so a non-string default still works
                    // here. A null default gives null for a missing key.
                    return prefs.getString(entry.name, defaultString);
                case 1:
                    return prefs.getInt(entry.name, (Integer) entry.defaultValue);
                case 2:
                    return prefs.getFloat(entry.name, (Float) entry.defaultValue);
                case 3:
                    return prefs.getBoolean(entry.name, (Boolean) entry.defaultValue);
                case 4:
                    return prefs.getLong(entry.name, (Long) entry.defaultValue);
                case 5:
                    try {
                        // For a missing key the default's toString is parsed, so JSON entries need
                        // a non-null default. Unparseable text is logged and replaced by an empty
                        // object rather than thrown.
                        return new JSONObject(prefs.getString(entry.name, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.name));
                        e.printStackTrace();
                        return (new JSONObject());
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(entry.name, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.name));
                        e.printStackTrace();
                        return (new JSONArray());
                    }
                default:
                    return null;
            }

        } catch (ClassCastException e) {
            // Reached when the stored value has a different type than the entry declares, or when
            // the default cannot be cast to it. The entry's default is returned in place of the
            // stored value.
            message = (Application.decode("")
                    + entry.name
                    + Application.decode(""));
            TSLog.logger.warn(TSLog.warn(message));
            return entry.defaultValue;
        }
    }

    /**
     * Turns a raw entry value into the value the field receives. Null becomes the default. Then,
     * if the entry names a converter, the static method of that name on this class that takes the
     * entry's boxed type is called by reflection, and its return value is used.
     */
    private static Object resolveValue(Object value, SettingEntry entry) {
        if (value == null) {
            value = entry.defaultValue;
        }

        Method method = null;
        if (entry.converter != null) {
            try {
                // Only string, int, float and long entries can reach a converter. For boolean and
                // JSON entries with a converter set, no method is looked up, so the else branch
                // below discards the value and returns the default.
                if (entry.type == 0 /*string*/) {
                    method = SettingsManager.class.getMethod(entry.converter, String.class);
                } else if (entry.type == 1 /*int*/) {
                    method = SettingsManager.class.getMethod(entry.converter, Integer.class);
                } else if (entry.type == 2 /*float*/) {
                    method = SettingsManager.class.getMethod(entry.converter, Float.class);
                } else if (entry.type == 4 /*long*/) {
                    method = SettingsManager.class.getMethod(entry.converter, Long.class);
                }
                if (method != null) {
                    // The receiver argument is ignored for a static method, so passing the class
                    // object has no effect.
                    value = method.invoke(SettingsManager.class, value);
                } else {
                    value = entry.defaultValue;
                }
            } catch (NoSuchMethodException e) {
                // Any reflection failure, including an exception thrown inside the converter, is
                // logged and leaves null as the resolved value.
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
                value = null;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
                value = null;
            } catch (InvocationTargetException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
                value = null;
            }
        }
        return value;
    }

    /**
     * Reads one entry from a config object already known to contain its name. Types 1 to 4 are
     * coerced with the matching getter, so a string "30" for an int entry becomes 30. String,
     * object and array entries keep the raw value.
     */
    private static Object readFromJson(JSONObject config, SettingEntry entry) throws JSONException {
        Object value = config.get(entry.name);
        // JSONObject.NULL reports equality with null, which is how an explicit null in the config
        // is detected and mapped to the default.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            switch (entry.type) {
                case 0:
                    // String
                    break;
                case 1:
                    value = config.getInt(entry.name);
                    break;
                case 2:
                    value = (float) config.getDouble(entry.name);
                    break;
                case 3:
                    value = config.getBoolean(entry.name);
                    break;
                case 4:
                    value = config.getLong(entry.name);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            // use default value
            TSLog.logger.warn(TSLog.warn((Application.decode("")
                    + entry.name
                    + Application.decode(""))
                    + value
                    + Application.decode("")
                    + entry.defaultValue
                    + Application.decode("")));
            // A coercion failure logs the raw value and the default, then skips the minimum check
            // below.
            return entry.defaultValue;
        }

        // Values below minValue are raised to it: an int entry with minimum 50 given 30 ends as
        // 50, while an equal value passes. Boolean and string entries are never clamped.
        if (entry.minValue != null) {
            boolean belowMinimum = false;
            switch (entry.type) {
                case 0:
                    break;
                case 1:
                    // The casts unbox both the coerced value and the minimum, so minValue must
                    // have the entry's boxed type.
                    belowMinimum = ((int) value < (int) entry.minValue);
                    break;
                case 2:
                    belowMinimum = ((float) value < (float) entry.minValue);
                    break;
                case 4:
                    belowMinimum = ((long) value < (long) entry.minValue);
                    break;
            }
            if (belowMinimum) {
                TSLog.logger.warn(TSLog.warn((Application.decode("")
                        + entry.name
                        + Application.decode(""))
                        + value + Application.decode("")
                        + entry.minValue));
                value = entry.minValue;
            }
        }

        return value;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously.
     */
    private static void setLastSyncTime(long time) {
        SharedPreferences.Editor editor;

        lastSyncTimeValue = time;
        editor = prefs.edit();
        editor.putLong(
                Application.decode(""),
                lastSyncTimeValue
        );
        editor.apply();
    }

    /**
     * Like setLastSyncTime, this keeps the field and its preference in step. setStationaryRadius,
     * setDeviceId, setForeground and setVerboseLogging follow the same pattern.
     */
    private static void setHeadless(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        headless = value;
        editor
                .putBoolean(
                        Application.decode(""),
                        value
                );
        editor.apply();
    }

    private static void setStationaryRadius(Float value) {
        SharedPreferences.Editor editor;

        stationaryRadius = value;
        editor = prefs.edit();
        editor.putFloat(
                Application.decode(""),
                stationaryRadius
        );
        editor.apply();
    }

    /**
     * Memory only: speedLimit is not written to preferences here. The same holds for setCustomUrl,
     * setMinDisplacement and setSuspended.
     */
    private static void setSpeedLimit(Integer value) {
        speedLimit = value;
    }

    /**
     * Stores a raw value under the entry's name with the preferences setter for its type code.
     * JSON objects and arrays are stored as text, which readSetting parses back. Numeric and
     * boolean types unbox the value, so it must be non-null and of the declared boxed type.
     * Unknown codes write nothing.
     */
    private static void writeSetting(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                // String
                if (value != null) {
                    editor.putString(
                            entry.name,
                            value.toString()
                    );
                } else {
                    editor.putString(
                            entry.name,
                            null
                    );
                }
                break;
            case 1:
                editor.putInt(entry.name, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.name, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.name, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.name, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(entry.name, value.toString());
                break;
        }
    }

    /**
     * Logs a boxed message at info level and posts a SettingsFailureEvent with the same title and
     * body to the default EventBus, so subscribers see exactly what was logged. On a debuggable
     * build, as last recorded by verifyApp, both parts are first replaced with fixed text.
     */
    private static void logFailure(String msgType, String msgBody) {
        StringBuffer stringBuffer;
        String outputStr;
        String title = msgType;
        String body = msgBody;
        if (debugBuild) {
            title = Application.decode("");
            body = Application.decode("");
        }
        stringBuffer = new StringBuffer();
        stringBuffer = stringBuffer
                .append(TSLog.header(title));
        stringBuffer = stringBuffer
                .append(TSLog.boxRow(body));
        outputStr = stringBuffer.toString();
        Log.i(
                Application.decode(""),
                outputStr);
        SettingsFailureEvent event = new SettingsFailureEvent(title, body);
        EventBus.getDefault().post(event);
    }

    /**
     * Entries marked internal and names absent from the config are skipped, so an omitted key
     * keeps its current field and stored value. For every other entry the converted value goes to
     * the field, while preferences hold the value as given in the config, not the converter's
     * output.
     */
    private static void loadFromJson(JSONObject config) {
        loadedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            if (entry.internal || !config.has(entry.name)) {
                continue;
            }
            try {
                loadedKeys.add(entry.name);
                // readFromJson may substitute the default or the minimum, and that substituted
                // value is both converted and stored.
                Object computedValue = readFromJson(config, entry);
                Object paramValue = resolveValue(computedValue, entry);
                assignField(paramValue, entry);
                writeSetting(computedValue, entry, editor);
            } catch (JSONException e) {
                // A JSONException skips only this entry. The loop continues, and the name stays in
                // loadedKeys.
                e.printStackTrace();
            }
        }

        // The log settings are pushed after the loop, so values loaded into defaultLogLevel and
        // defaultLogHistory in this pass take effect.
        TSLog.setLogLevel(SettingsManager.logLevel());
        TSLog.setMaxHistory(SettingsManager.logMaxHistory());

        // All preference writes share one editor and are applied once, after the fields have
        // already been assigned.
        editor.apply();
        ready = true;
    }

    private static void setSuspended(boolean value) {
        suspended = value;
    }

    private static boolean isVerified(Context context) {
        return verifyApp(context);
    }

    private static String accountName() {
        return accountNameValue;
    }

    // Maps a desired-accuracy value to a location request priority
    private static Integer toLocationPriority(Integer value) {
        int intValue = value;
        int priority;
        // Traced cases: -2, -1 and 0 give high accuracy, 10 gives balanced, 100 gives low power,
        // and 1000 or 3000 give no power. Any other value, for example 50, falls back to balanced.
        if (intValue != -2 && intValue != -1 && intValue != 0) {
            if (intValue != 10) {
                if (intValue == 100) {
                    priority = LocationRequest.getPRIORITY_LOW_POWER();
                } else if (intValue == 1000 || intValue == 3000) {
                    priority = LocationRequest.getPRIORITY_NO_POWER();
                } else {
                    priority = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
                }
            } else {
                priority = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
            }
        } else {
            priority = LocationRequest.getPRIORITY_HIGH_ACCURACY();
        }
        return priority;
    }

    private static void setMinDisplacement(float value) {
        minDisplacement = value;
    }

    /**
     * Runs either the key check or, on a non-debuggable build that lacks any of the three
     * readiness flags, the default pass. The result of verifyApp is not used here, and a
     * debuggable build with verificationRequired false does nothing.
     */
    private static void checkConfiguration(Context context) {
        if (verificationRequired) {
            verifyApp(context);
        } else if (!isDebuggable(context) && (!initialized || !contextChecked || !metaDataFound)) {
            saveDefaults();
        }
    }

    // Assigns the value to the static field named by the entry
    private static void assignField(Object value, SettingEntry entry) {
        try {
            // The entry name must match a static field declared on this class. Field.set ignores
            // its first argument for static fields. A final field rejects the write with
            // IllegalAccessException, which is logged like a missing field.
            Field declaredField = SettingsManager.class.getDeclaredField(entry.name);
            declaredField.set(declaredField, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")
                    + entry.name));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")
                    + entry.name));
            e.printStackTrace();
        }
    }

    private static void setDeviceId(String value) {
        deviceIdValue = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""),
                deviceIdValue);
        editor.apply();
    }

    private static void setForeground(boolean value) {
        foregroundValue = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean heartbeatEnabled() {
        return heartbeatEnabledValue;
    }

    private static String headers() {
        return headersValue;
    }

    // Keeps -2..2 as they are; other values are returned unchanged
    private static Integer toNotificationPriority(Integer value) {
        int intValue = value;
        int priority = -2;
        if (intValue != -2) {
            priority = -1;
            if (intValue != -1) {
                if (intValue == 0) {
                    value = 0;
                    return value;
                }
                priority = 1;
                if (intValue != 1) {
                    priority = 2;
                    if (intValue != 2) {
                        return value;
                    }
                }
            }
        }
        value = priority;
        return value;
    }

    /**
     * Reads a string from the application's manifest meta-data. 128 is the
     * PackageManager.GET_META_DATA flag, which is needed for metaData to be filled in.
     * metaDataFound is set only when the key is present, and an unknown package returns null
     * without changing it.
     */
    private static String readLicenseKey(Context context) {
        try {
            String key = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData
                    .getString(Application.decode(""));
            if (key == null) {
                return null;
            }
            metaDataFound = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setCustomUrl(String value) {
        customUrlValue = value;
    }

    private static void setVerboseLogging(boolean value) {
        verboseLoggingValue = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""),
                value);
        editor.apply();
    }

    /**
     * enabledValue must be non-null here, and suspended overrides it.
     */
    private static boolean isEnabled() {
        return enabledValue && !suspended;
    }

    private static Float stationaryRadius() {
        return stationaryRadius;
    }

    private static Integer minElapsedTime() {
        return minElapsedTimeValue;
    }

    /**
     * Removes every match of one regex from the input, splits the rest on another, and maps each
     * token, ignoring case, to a DetectedActivity constant from five fixed names. Unrecognised
     * tokens are logged and skipped. Order and duplicates are kept, so an input naming one type
     * twice yields a two-element list.
     */
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String name : Arrays.asList(value.replaceAll(Application.decode(""), "")
                .split(Application.decode("")))) {
            int activityType;
            if (name.equalsIgnoreCase(Application.decode(""))) {
                activityType = DetectedActivity.getIN_VEHICLE();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                activityType = DetectedActivity.getON_BICYCLE();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                activityType = DetectedActivity.getON_FOOT();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                activityType = DetectedActivity.getRUNNING();
            } else {
                if (!name.equalsIgnoreCase(Application.decode(""))) {
                    TSLog.logger.warn(TSLog.error(Application.decode("")
                            + name));
                    continue;
                }
                activityType = DetectedActivity.getWALKING();
            }
            list.add(Integer.valueOf(activityType));
        }
        return list;
    }

    /**
     * Reads a mask from a static int field of ApplicationInfo, looked up by name, and tests it
     * against this package's application flags. A missing field, denied access or an unknown
     * package each yield false.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            int flags;
            int flagMask;
            try {
                Field declaredField = ApplicationInfo.class
                        .getDeclaredField(Application.decode(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                // The Field object is passed as the receiver, which is ignored because the field
                // is static.
                flagMask = declaredField.getInt(declaredField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // Any bit shared by the application flags and the mask counts as debuggable.
            return (flags & flagMask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown package: treated as not debuggable
        }
        return false;
    }

    private static JSONObject pendingConfig() {
        return pendingConfigValue;
    }

    private static boolean periodic() {
        return periodicFlag;
    }

    /**
     * Both service entry points only delegate to ProviderChecker and do not consult ready or any
     * setting.
     */
    public static boolean canStartService(Context context) {
        return ProviderChecker.isAvailable(context);
    }

    /**
     * True only when the filter flag is set and fastestIntervalValue is non-zero. Both fields must
     * be non-null.
     */
    private static boolean hasFilterTimeout() {
        return hasFilterValue && fastestIntervalValue.intValue() != 0;
    }

    private static Integer locationRetries() {
        return locationRetriesValue;
    }

    public static void startService(Context context) {
        ProviderChecker.checkAvailable(context);
    }

    private static JSONArray geofenceArray() {
        return geofenceArrayValue;
    }

    private static String mapKey() {
        return mapKeyValue;
    }

    // Compares a hash of the package name with the key from the manifest meta-data
    private static boolean verifyApp(Context context) {
        // debugBuild is refreshed first, so logFailure sees the current build type on every
        // failing path.
        debugBuild = isDebuggable(context);
        String packageName = context.getPackageName();
        String storedKey = readLicenseKey(context);
        String messageText;
        // When the meta-data has no key, both the message and the reported package name are
        // replaced by fixed text before logging.
        if (storedKey == null) {
            messageText = Application.decode("");
            packageName = Application.decode("");
        } else {
            // Leaving this labelled block, because the digest algorithm is unavailable or because
            // the comparison fails, falls through to the mismatch message. Only a match returns
            // early.
            verify:
            {
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance(Application.decode(""));
                } catch (Exception e) {
                    break verify;
                }
                // initialized is marked as soon as a digest exists and before the comparison, so
                // it becomes true even when the key does not match.
                markInitialized();
                try {
                    byte[] hashBytes = digest.digest((packageName + Application.decode("")
                            + Application.decode(""))
                            .getBytes(Application.decode("")));
                    // BigInteger with signum 1 reads the digest as a non-negative number. The
                    // number spliced into the format pattern is twice the digest length, for
                    // example 64 for a 32-byte digest. The formatted text is compared with the
                    // stored key, ignoring case.
                    if (String.format(Application.decode("") + hashBytes.length * 2 + Application.decode(""),
                            new BigInteger(1, hashBytes)).equalsIgnoreCase(storedKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    // Encoding or formatting failures are logged and treated as a mismatch.
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            messageText = Application.decode("");
        }
        // Every failing path ends here: the failure is logged and posted, and false is returned.
        logFailure(messageText, packageName);
        return false;
    }

    private static boolean verboseLogging() {
        return verboseLoggingValue;
    }

    private static boolean debugTracing() {
        return debugTracingValue;
    }

    private static boolean startOnBoot() {
        return startOnBootValue;
    }

    private static long elapsedMillis() {
        return elapsedMillisValue;
    }

    /**
     * Builds a JSON object from stored preferences only, in table order, so entries never stored
     * are left out rather than shown with defaults. Floats go through their string form, so a
     * stored 0.1f appears as 0.1 instead of the widened 0.10000000149011612.
     */
    private static JSONObject buildSettingsJson() {
        String name;
        Object value;
        SettingEntry entry;

        JSONObject json = new JSONObject();
        for (int i = 0; i < settingEntries.size(); i++) {
            entry = settingEntries.get(i);
            name = entry.name;
            if (!prefs.contains(name)) {
                continue;
            }
            value = readSetting(entry);
            if (entry.type == 2) {
                value = Double.valueOf(value.toString());
            }
            try {
                json.put(name, value);
            } catch (JSONException e) {
                // A value org.json rejects, such as a non-finite number, is logged and left out.
                // Other entries are still added.
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") +
                        name + Application.decode("")), e);
            }
        }
        return json;
    }

    private static Integer activityType() {
        return activityTypeValue;
    }

    private static Integer speedLimit() {
        return speedLimit;
    }

    private static float accuracyMeters() {
        return accuracyMetersValue;
    }

    private static Integer motionThreshold() {
        return motionThresholdValue;
    }

    private static boolean isSuspended() {
        return suspended;
    }

    private static boolean internetEnabled() {
        return internetEnabledValue;
    }

    private static boolean hasGpsFix() {
        return hasGpsFixValue;
    }

    private static boolean running() {
        return runningValue;
    }

    private static boolean hasDebugOverride() {
        return debugOverrideActive;
    }

    private static long updateInterval() {
        return updateIntervalValue;
    }

    private static float minDisplacement() {
        return minDisplacement;
    }

    private static String deviceId() {
        return deviceIdValue;
    }

    private static float displacementMultiplier() {
        return displacementMultiplier;
    }

    private static ArrayList<Integer> activityTypes() {
        return activityTypesValue;
    }

    private static boolean debugLogging() {
        return debugLoggingValue;
    }

    private static String customUrl() {
        return customUrlValue;
    }

    private static boolean foreground() {
        return foregroundValue;
    }

    private static void noop() {
    }

    private static JSONObject geofenceConfig() {
        return geofenceConfigValue;
    }

    /**
     * Reports whether loadFromJson has completed at least once. saveDefaults does not set this
     * flag.
     */
    public static boolean isConfigured() {
        return ready;
    }

    private static long maxDuration() {
        return maxDurationValue;
    }

    /**
     * True when the device id equals a fixed string, ignoring case. deviceIdValue must be
     * non-null.
     */
    private static boolean hasDeviceId() {
        return deviceIdValue.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean stopOnExit() {
        return stopOnExitValue;
    }

    /**
     * Writes a header and the stored settings, indented by two spaces, to the info log. If
     * formatting throws, the header and trailer are still logged without the settings.
     */
    private static void logSettings() {
        StringBuffer buffer = new StringBuffer(4096);
        buffer
                .append(TSLog.header(Application.decode("")));

        try {
            JSONObject settings = buildSettingsJson();
            String output = settings.toString(2);
            buffer.append(output);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        buffer.append(Application.decode(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean fastestEnabled() {
        return fastestEnabledValue;
    }

    // Applies defaults to entries that are not stored yet or not kept across loads
    private static void saveDefaults() {
        String entryB;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry entry = settingEntries.get(i);
            entryB = entry.name;
            // Stored read-only entries are skipped entirely, so both their field and their stored
            // value stay as they are. Every other entry is reset, so values loaded earlier are
            // overwritten by defaults.
            if (!prefs.contains(entryB) || !entry.readOnly) {
                Object value = resolveValue(entry.defaultValue, entry);
                assignField(value, entry);
                // As in loadFromJson, the converted default goes to the field and the raw default
                // goes to preferences.
                writeSetting(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static boolean forceReload() {
        return forceReloadValue;
    }

    private static void markInitialized() {
        initialized = true;
    }

    private static boolean usingGps() {
        return usingGpsValue;
    }

    private static boolean usingGms() {
        return usingGmsValue;
    }

    private static boolean preventSuspend() {
        return preventSuspendValue;
    }
}
