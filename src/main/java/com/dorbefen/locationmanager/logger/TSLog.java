/*
 * Keeps the library's log: each Logger method writes to Logcat under the tag TSLog, then keep()
 * appends a timestamped record to an in-memory list if its level is within logLevel, after
 * dropping records older than maxHistory days from the front. The records list is also the lock
 * for itself, logLevel and maxHistory. uploadLog copies the records in the query's time range on a
 * pool thread, orders and limits them, and POSTs them as one text line each. error, warn, header
 * and boxRow only build strings.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The library's log: each record goes to Logcat and, within the log level, to a history held in memory
 * for maxHistory days, which uploadLog sends to a server.
 */
public class TSLog {
    private static final String TAG = "TSLog";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Indexed by a record's level, so level 3 prints INFO; Logger uses only levels 1 to 4.
     */
    private static final String[] LEVELS = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};

    public static final Logger logger = new Logger();

    private static final List<Record> records = new ArrayList<>();
    private static int logLevel = 5;
    private static int maxHistory = 3;

    private static class Record {
        final long time;
        final int level;
        final String message;

        Record(long time, int level, String message) {
            this.time = time;
            this.level = level;
            this.message = message;
        }

        @Override
        public String toString() {
            // A new formatter on each call, in the default time zone, so no formatter is shared
            // between threads.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(this.time));
            // For example, the level-3 message "x" prints as "timestamp INFO x".
            return time + " " + LEVELS[level] + " " + message;
        }
    }

    /** Writes to Logcat and keeps the record. */
    public static class Logger {
        public void error(String message) {
            Log.e(TAG, message);
            keep(1, message);
        }

        public void error(String message, Throwable error) {
            Log.e(TAG, message, error);
            // The throwable joins the kept text through its toString; only Logcat gets the stack
            // trace.
            keep(1, message + " " + error);
        }

        public void warn(String message) {
            Log.w(TAG, message);
            keep(2, message);
        }

        public void info(String message) {
            Log.i(TAG, message);
            keep(3, message);
        }

        public void debug(String message) {
            Log.d(TAG, message);
            keep(4, message);
        }
    }

    private static void keep(int level, String message) {
        long now = System.currentTimeMillis();
        synchronized (records) {
            // This filter applies only to the history, because the message has already gone to
            // Logcat. With logLevel 0, nothing is kept.
            if (level > logLevel) {
                return;
            }
            // With maxHistory 3, this is now minus 259,200,000 ms; with 0 it is now, so every
            // earlier record is pruned.
            long oldest = now - maxHistory * DAY_MS;
            // Pruning runs only here, when a record is kept, so uploadLog can still see older
            // records until the next keep.
            while (!records.isEmpty() && records.get(0).time < oldest) {
                records.remove(0);
            }
            records.add(new Record(now, level, message));
        }
    }

    /** 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose. */
    public static void setLogLevel(int level) {
        synchronized (records) {
            logLevel = level;
        }
    }

    /** Days a record is kept. */
    public static void setMaxHistory(int days) {
        synchronized (records) {
            maxHistory = days;
        }
    }

    /**
     * Only builds the prefixed text; nothing is logged until a caller passes it to logger.
     */
    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    /** The opening lines of a boxed block with the given title. */
    public static String header(String title) {
        String line = "+" + "-".repeat(60) + "\n";
        return "\n" + line + "| " + title + "\n" + line;
    }

    /** One row of a boxed block. */
    public static String boxRow(String row) {
        return "|  " + row + "\n";
    }

    public static void destroyLog() {
        synchronized (records) {
            records.clear();
        }
    }

    /** POSTs the selected records, one line each, as text to the url. */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // The copy, formatting and POST run on the pool thread, and the callback is called from
        // that thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<Record> selected = new ArrayList<>();
                // The records are copied under the lock, so the network call runs without holding
                // it.
                synchronized (records) {
                    for (Record record : records) {
                        if (record.time >= query.start && record.time <= query.end) {
                            selected.add(record);
                        }
                    }
                }
                if (query.order == SQLQuery.ORDER_DESC) {
                    Collections.reverse(selected);
                }
                // A negative limit means no limit. With 5 matches, ORDER_DESC and limit 2, the two
                // newest are sent; limit 0 sends an empty body.
                if (query.limit >= 0 && selected.size() > query.limit) {
                    selected = selected.subList(0, query.limit);
                }
                StringBuilder body = new StringBuilder();
                for (Record record : selected) {
                    body.append(record).append('\n');
                }
                try {
                    int status = BackgroundGeolocation.post(url, "text/plain; charset=utf-8", body.toString());
                    // Any 2xx status counts as success; other statuses and an IOException both
                    // reach onFailure with a message.
                    if (status >= 200 && status < 300) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("Log upload failed: HTTP " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure("Log upload failed: " + e.getMessage());
                }
            }
        });
    }
}
