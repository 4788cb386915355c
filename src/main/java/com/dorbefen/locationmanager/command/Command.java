/*
 * Turns JSON command arrays into Command objects, keeps them in one shared static list, and runs
 * them one at a time on the BackgroundGeolocation thread pool. enqueue parses and appends under
 * the list's lock, then starts processQueue only if it flips the running flag from false to true.
 * processQueue removes the head command and executes it with a Callback whose success and failure
 * both call processNext, which loops back into processQueue until the list is empty and the flag
 * is cleared. run picks a handler by a case-insensitive match on the method string, and the next
 * command starts only after the current handler reports through its callback. The Context is held
 * weakly and is checked again on the worker thread.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a queue-based mechanism for executing commands via JSON.
 *
 * Commands enqueued to Command are FIFO'd so that only 1 command is ever executed at a given time.
 *
 * The JSON format is either a 2-D array of commands, or a single command
 * of the form [ method, argument ] where the argument is optional.
 */
public class Command implements Runnable{
    /**
     * Completion callback of a command.
     * The queue supplies one which dequeues the next command, if available.
     */
    interface Callback {
        void onFailure(CommandException error);
        void onSuccess();
    }
    /**
     * Carries a plain message string, and toString adds a fixed prefix from Application.decode;
     * that string is what add and processQueue write to the log.
     */
    static class CommandException extends Exception {
        private final String message;
        CommandException(String error) {
            message = error;
        }
        @Override
        public String toString() {
            return Application.decode("") + message;
        }
    }
    public final static String TAG = Application.decode("");

    private static final String PREFIX = Application.decode("");
    private static final List<Command> queue = new ArrayList<>();  // <-- Holds all enqueued commands.
    /**
     * Stays true from when enqueue wins the compareAndSet until processQueue finds the list empty,
     * so a second enqueue call does not start a parallel processing chain while one is active.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /** Command will weakly hold a reference to Context. */
    private WeakReference<Context> contextRef;
    /** Completion callback of this command. */
    private Callback callback;

    private final String method;
    /**
     * Stays null when the command array has a single element; checkArgument then rejects handlers
     * that need an argument, while removeGeofences swaps in an empty array.
     */
    private Object argument = null;

    /**
     * Element 1, if present, is kept as the raw JSON value (for example a JSONObject, JSONArray,
     * String or Boolean). An empty array makes getString(0) throw, and the JSONException becomes a
     * CommandException so add can log and skip it.
     */
    private Command(JSONArray command) throws CommandException {
        try {
            method = command.getString(0);
            if (command.length() > 1) {
                argument = command.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decode(""));
        }
    }

    /**
     * Called from each command's completion callback to move on to the next queued command.
     */
    static void processNext(Context ctx) { processQueue(ctx); }

    /**
     * Stores the context and callback on this instance before handing it to the pool, so run and
     * the handlers can read them on the worker thread.
     */
    private void execute(final Context context, Callback callback) {
        contextRef  = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * The shape is chosen by the type of element 0: if it is a JSONArray, each element is one
     * command, so [[a],[b, true]] queues two; otherwise the whole array is one command, such as
     * [b, true]. An empty array throws from get(0) and is only logged.
     */
    public static void enqueue(Context context, JSONArray commands) {
        synchronized (queue) {
            try {
                if (commands.get(0).getClass() == JSONArray.class) {
                    int length = commands.length();
                    for (int i = 0; i < length; i++) {
                        // A non-array element makes getJSONArray throw out of the loop, so
                        // commands before it stay queued and later ones are dropped; a one-command
                        // array that fails to parse is skipped inside add and the loop continues.
                        add(commands.getJSONArray(i));
                    }
                } else {
                    add(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decode("") + e.getMessage()));
            }
        }
        // Only the caller that flips running to true starts processing; any other caller relies on
        // the active chain to pick up what it added.
        if (running.compareAndSet(false, true)) {
            processQueue(context);
        }
    }
    /**
     * Requires an exact class match, so a subtype or a different number type fails; for example
     * changePace with argument 1 (an Integer) is rejected against Boolean.class.
     */
    private void checkArgument(Class<?> clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(method + Application.decode("") + clazz + Application.decode(""));
        }
        if (argument.getClass() != clazz) {
            throw new CommandException(method + Application.decode("") + clazz + Application.decode("") + argument.getClass().toString());
        }
    }
    /**
     * Expects the caller to hold the queue lock, as enqueue does; a command that fails to parse is
     * logged and left out without affecting the others.
     */
    private static void add(JSONArray commandArray) {
        try {
            Command command = new Command(commandArray);
            queue.add(command);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Copies only the keys present in params onto the builder, leaving absent ones at the
     * builder's defaults, and build() may still throw TSGeofence.Exception. Boolean and Integer
     * values are cast straight from get, so a wrong JSON type raises ClassCastException, which run
     * turns into a failure.
     */
    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (params.has(Application.decode(""))) {
            builder.setIdentifier(params.getString(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setLatitude(params.getDouble(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setLongitude(params.getDouble(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setRadius((float)params.getDouble(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setNotifyOnEntry((Boolean)params.get(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setNotifyOnExit((Boolean)params.get(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setNotifyOnDwell((Boolean)params.get(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            // The Integer cast needs an integral JSON value; a value such as 1.5 arrives as a
            // Double and fails the cast.
            builder.setLoiteringDelay((Integer) params.get(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setExtras(params.getJSONObject(Application.decode("")));
        }
        return builder.build();
    }

    // Dispatches the command by its method name.
    @Override
    public void run() {
        TSLog.logger.info(Application.decode("") + this.method + Application.decode("") + this.argument + Application.decode(""));
        try {
            // Every branch reports through callback, either directly or from an asynchronous
            // listener, and an unknown method name reports failure, so the queue keeps advancing.
            if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.stop();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.setTrackingMode(1);
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.setTrackingMode(0);
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.startSchedule();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.stopSchedule();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.changePace();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.updateConfig();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.addGeofence();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.addGeofences();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.removeGeofence();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.removeGeofences();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.uploadLog();
            } else if (this.method.equalsIgnoreCase(Application.decode(""))) {
                this.destroyLog();
            }  else {
                callback.onFailure(new CommandException(Application.decode("") + this.method));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        } catch (RuntimeException e) {
            callback.onFailure(new CommandException(e.toString()));
        }

    }

    /**
     * Clearing running while still holding the lock means an enqueue that adds after this point
     * sees false and starts a new chain.
     */
    private static void processQueue(final Context context) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                running.set(false);
                return;
            }
            // Removing index 0 while appends go to the end gives first-in, first-out order.
            Command command = queue.remove(0);

            command.execute(context, new Callback() {
                public void onSuccess() {
                    processNext(context);
                }
                public void onFailure(CommandException ex) {
                    TSLog.logger.error(TSLog.error(ex.toString() + Application.decode("")), ex);
                    processNext(context);
                }
            });
        }
    }
    /**
     * Reads enabled and the stored mode before writing the new mode, because the comparison must
     * use the previous value. The mode is switched only when tracking is enabled and the mode
     * really differs; an unchanged mode or a disabled state goes to TrackingService.start. The
     * command finishes when the location callback delivers a location or an error code.
     */
    private void setTrackingMode(int trackingMode) throws CommandException {
        final Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        boolean enabled             = config.getEnabled();
        boolean trackingModeChanged = config.getTrackingMode() != trackingMode;
        config.setTrackingMode(trackingMode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer code) {
                callback.onFailure(new CommandException(code.toString()));
            }
        };

        if (trackingModeChanged && enabled) {
            // Tracking-mode changed while enabled: switch the running tracking mode.
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Calls the adapter only when the requested state differs from the stored one; for example,
     * requesting true while already moving succeeds at once.
     */
    private void changePace() throws CommandException {
        this.checkArgument(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;

        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    // Ignore and report success.
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Reports success as soon as addGeofence returns, since that call takes no callback; JSON or
     * builder errors become a failure.
     */
    private void addGeofence() throws CommandException {
        checkArgument(JSONObject.class);

        try {
            Context context = this.getContext();
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

            bgGeo.addGeofence(buildGeofence((JSONObject) argument));

            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * Builds every geofence before adding any, so one bad entry fails the whole command and
     * nothing is added; an empty array passes an empty list on.
     */
    private void addGeofences() throws CommandException {
        checkArgument(JSONArray.class);
        JSONArray json = (JSONArray) argument;
        // Parse the JSONArray into a list of geofences.
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                TSGeofence geofence = buildGeofence(json.getJSONObject(i));
                geofences.add(geofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The context is weakly held and may be collected before the worker runs; handlers call this
     * and fail the command when it is gone.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef .get();
        if (context == null) {
            throw new CommandException(Application.decode(""));
        }
        return context;
    }

    private void updateConfig() throws CommandException {
        this.checkArgument(JSONObject.class);

        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        JSONObject params = (JSONObject) argument;

        config.updateWithJSONObject(params);
        // No listener for updated so just execute success();
        callback.onSuccess();
    }

    /**
     * Only a String argument passes checkArgument, so a numeric identifier is rejected here.
     */
    private void removeGeofence() throws CommandException {
        this.checkArgument(String.class);
        Context context = getContext();
        String identifier = String.valueOf(argument);

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                // Failures are reported as success.
                callback.onSuccess();
            }
        });
    }

    /**
     * Each element is turned into text with toString, so a numeric id 5 becomes "5"; a missing
     * argument becomes an empty identifier list.
     */
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            // No argument given: use an empty array.
            argument = new JSONArray();
        }
        checkArgument(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray json = (JSONArray) argument;
            for (int i = 0, len = json.length(); i < len; i++) {
                identifiers.add(json.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                // Failures are reported as success.
                callback.onSuccess();
            }
        });
    }

    /**
     * Synchronous call with no argument, so success is reported as soon as it returns.
     */
    private void startSchedule() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.startSchedule();
        callback.onSuccess();
    }

    /**
     * Synchronous call with no argument, so success is reported as soon as it returns.
     */
    private void stopSchedule() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.stopSchedule();
        callback.onSuccess();
    }

    /**
     * Completion follows the adapter's stop callback, so the next queued command waits until
     * stopping has finished.
     */
    private void stop() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());

        bgGeo.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The String argument is passed as the upload URL together with a new SQLQuery from create(),
     * and the upload's own callback decides success or failure.
     */
    private void uploadLog() throws CommandException {
        this.checkArgument(String.class);

        final Context context = getContext();
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(context, url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Completion follows the adapter's callback, so the next queued command waits until destroyLog
     * has finished.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());

        bgGeo.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }
}
