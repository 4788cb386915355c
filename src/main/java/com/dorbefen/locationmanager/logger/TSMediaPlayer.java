/*
 * Beeps for 150 ms on the notification stream while the config's debug flag is on; one shared
 * instance builds its ToneGenerator on first use and then reuses it.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/** Plays a short tone for an action while the config's debug is on. */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    private ToneGenerator toneGenerator;

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /**
     * Synchronized, so concurrent callers create only one ToneGenerator.
     */
    public synchronized void debug(Context context, String action) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
