/*
 * The two sounds of the QR payment: beep1 for a confirmed payment, beep2 for an error.
 */
package sk.meldelor.qrpay_lib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * One SoundPool is shared by the whole process. init must run before beep1 or beep2, because both
 * play through that pool.
 */
public class Sounds {
    private static SoundPool soundPool;
    private static int beep1;
    private static int beep2;

    public static synchronized void init(Context context) {
        // Repeated calls keep the first pool and its sound ids; synchronized keeps two threads
        // from building two pools.
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()).build();
            beep1 = soundPool.load(context, R.raw.beep, 1);
            beep2 = soundPool.load(context, R.raw.beep2, 1);
        }
    }

    public static void beep1() {
        // Plays at full volume on both channels, priority 1, no loop, normal rate. Loading is
        // asynchronous, so a beep right after init may stay silent.
        soundPool.play(beep1, 1, 1, 1, 0, 1);
    }

    public static void beep2() {
        soundPool.play(beep2, 1, 1, 1, 0, 1);
    }
}
