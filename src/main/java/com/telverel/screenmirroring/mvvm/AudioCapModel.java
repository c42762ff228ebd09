package com.telverel.screenmirroring.mvvm;

/**
 * Base of the audio sources that MirroringViewModel sends from. mInitiated is set by a successful
 * onInit and mStarted while capture runs; onStop clears both.
 */
public abstract class AudioCapModel {

    /**
     * Receives captured PCM; timestamp is in milliseconds since capture started.
     */
    public interface AudioCapListener {
        int onGotAudioData(byte[] data, int length, int timestamp);
    }

    public boolean mInitiated = false;
    public boolean mStarted = false;

    /** codec 100 is PCM. */
    public abstract int onInit(int sampleRate, int channels, int bitsPerSample, int codec);

    public abstract int onStart(AudioCapListener audioCapListener);

    public abstract int onStop();
}
