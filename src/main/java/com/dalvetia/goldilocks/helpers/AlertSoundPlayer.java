/*
 * Plays short alarm sounds through a single-stream SoundPool and keeps each alarm from repeating
 * too often. The constructor builds the pool, registers this object for load callbacks and starts
 * loading each Alarm's raw resource into a map of entries. onLoadComplete later marks the matching
 * entry as loaded. playSound reaches the pool only when the alarm has an entry, its replay
 * interval has passed or the call is forced, and the entry is loaded. release detaches the
 * callback and frees the pool.
 */
package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;

import java.util.Map;
import java.util.TreeMap;

public class AlertSoundPlayer implements SoundPool.OnLoadCompleteListener {

    /**
     * Holds one entry per alarm, filled in the constructor; the TreeMap orders the enum keys by
     * declaration order, and onLoadComplete scans its values.
     */
    private final Map<Alarm, SoundEntry> sounds;

    private final SoundPool soundPool;

    public AlertSoundPlayer(Context cntx) {
        sounds = new TreeMap<>();
        soundPool = createSoundPool();
        // Registered before loadSounds starts any load, so each completion reaches onLoadComplete
        // and marks its entry.
        soundPool.setOnLoadCompleteListener(this);
        loadSounds(cntx);
    }

    public void release(){
        // Detaches this object first, so no load callback arrives for a pool that is being
        // released.
        soundPool.setOnLoadCompleteListener(null);
        soundPool.release();
    }

    /**
     * Throttled play: the same as playSound with isPlanner false, so the alarm's playInterval
     * applies.
     */
    public void play(Alarm sound) {

        playSound(sound, false);
    }

    public void playSound(Alarm sound, boolean isPlanner){

        // An alarm without an entry is only logged; loadSounds puts an entry for each of the eight
        // Alarm constants.
        if (sounds.containsKey(sound)) {
            long currentTimeMillis = System.currentTimeMillis();

            long lastPlayedMillis = sounds.get(sound).lastPlayedMillis;
            // lastPlayedMillis starts at 0, so the first delta is the whole epoch time and is
            // never throttled. Example: ALARM_ALT_LOW (10000 ms) last played at t and requested at
            // t+4000 gives delta 4000, which returns early unless isPlanner is true.
            long delta = currentTimeMillis - lastPlayedMillis;

            // Unless forced, a sound is not replayed within its play interval.
            if (!isPlanner && delta < sound.playInterval) {
                return;
            }

            // Logged before the loaded check, so this line appears even when the sound then turns
            // out not ready.
            LogManager.getInstance().log("SoundPlayer", LogManager.LogCategory.SOUND, "Playing the sound " + sound.name());

            if (sounds.get(sound).loaded) {
                // The timestamp moves only when the sound really plays, so an alarm requested
                // before its load finished is not throttled afterward.
                sounds.get(sound).lastPlayedMillis = currentTimeMillis;

                // Full left and right volume, priority 0, no loop, normal rate.
                soundPool.play(sounds.get(sound).soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            } else {
                LogManager.getInstance().log("SoundPlayer", LogManager.LogCategory.SOUND, "Sound not ready " + sound.name());
            }
        } else {
            LogManager.getInstance().log("SoundPlayer", LogManager.LogCategory.SOUND, "Sound not found " + sound.name());
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        // Linear search by the id that load returned; only the first matching entry is marked
        // loaded.
        for (SoundEntry soundEntry : sounds.values()) {
            if (soundEntry.soundId == soundId) {
                soundEntry.loaded = true;
                break;
            }
        }
    }

    private SoundPool createSoundPool() {
        // Attributes specify how the sound will be used.
        final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

        // Built with a single stream, so at most one of these sounds plays at a time.
        SoundPool soundPool = new SoundPool.Builder()
            .setAudioAttributes(attributes)
            .setMaxStreams(1)
            .build();


        return soundPool;
    }

    private void loadSounds(Context cntx) {
        // Each load returns its id at once while decoding goes on; the entry stays not loaded
        // until onLoadComplete sees that id.
        sounds.put(
            Alarm.ALARM1,
            new SoundEntry(soundPool.load(cntx, R.raw.alarm_1, 1)));
        sounds.put(
            Alarm.ALARM2,
            new SoundEntry(soundPool.load(cntx, R.raw.alarm_2, 1)));
        sounds.put(
            Alarm.ALARM3,
            new SoundEntry(soundPool.load(cntx, R.raw.alarm_3, 1)));
        sounds.put(
            Alarm.ALARM4,
            new SoundEntry(soundPool.load(cntx, R.raw.alarm_4, 1)));
        sounds.put(
            Alarm.ALARM_ALT_LOW,
            new SoundEntry(soundPool.load(cntx, R.raw.altitude_low, 1)));
        sounds.put(Alarm.ALARM_NO_FLY_ZONE_REACHED,
                new SoundEntry(soundPool.load(cntx,R.raw.no_fly_zone_reached,1)));
        sounds.put(Alarm.ALARM_GEOFENCE_REACHED,
                new SoundEntry(soundPool.load(cntx, R.raw.geofence_reached,1)));
        sounds.put(Alarm.LANDING_NOTIFICATION_BEEP,
                new SoundEntry(soundPool.load(cntx,R.raw.notification,1)));

    }

    public enum Alarm {
        ALARM1(1000),
        ALARM2(60000),
        ALARM3(60000),
        ALARM4(60000),
        ALARM_ALT_LOW(10000),
        ALARM_GEOFENCE_REACHED(60000),
        ALARM_NO_FLY_ZONE_REACHED(60000),
        LANDING_NOTIFICATION_BEEP(0);

        /**
         * Minimum milliseconds between two unforced plays of the alarm; 0 leaves
         * LANDING_NOTIFICATION_BEEP unthrottled.
         */
        long playInterval;

        Alarm(long playInterval) {
            this.playInterval = playInterval;
        }
    }

    /**
     * Per-alarm state: the pool id, whether its load has completed, and when it last played, where
     * 0 means never.
     */
    private class SoundEntry {

        private final int soundId;
        private boolean loaded;
        private long lastPlayedMillis;

        SoundEntry(int soundId) {
            this.soundId = soundId;
            this.loaded = false;
            this.lastPlayedMillis = 0;
        }
    }
}
