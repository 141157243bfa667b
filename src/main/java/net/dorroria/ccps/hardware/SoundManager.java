/*
 * Plays short sounds for scripts. playSound plays the system default ringtone for a
 * RingtoneManager type. playTone plays a ToneGenerator tone on the notification stream and keeps a
 * single generator in a shared static field.
 */
package net.dorroria.ccps.hardware;

import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class SoundManager {

    private final static Logger LOG = LoggerFactory.IMPL;

    /**
     * Held between calls; the next playTone releases it and replaces it.
     */
    private static ToneGenerator toneG;

    @ScriptCallable
    public static void playSound(int type) {
        try {
            Uri notification =
                RingtoneManager.getDefaultUri(type);
            Ringtone r =
                RingtoneManager.getRingtone(ActivityRegistry.getCurrentInstance().getApplicationContext(), notification);
            r.play();
        } catch (Exception ex) {
            // Any exception from the lookup or from playback is only logged, without the exception
            // itself.
            LOG.warn(SoundManager.class, "Failed to play sound " + type);
        }
    }

    @ScriptCallable
    public static void playTone(int tone, int volume) {
        // The class lock stops two callers from releasing and replacing toneG at the same time.
        synchronized (SoundManager.class) {
            if (toneG != null) {
                toneG.release();
            }
            toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
            toneG.startTone(tone);
        }
    }

}
