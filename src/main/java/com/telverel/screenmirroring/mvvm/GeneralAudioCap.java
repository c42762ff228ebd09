/*
 * Captures microphone sound as 16-bit PCM for the mirroring session. onInit checks the format,
 * sizes the read chunks and opens the recorder. onStart starts recording and a thread that passes
 * each chunk to the listener. onStop ends that thread, then stops and releases the recorder, so
 * onInit must run again before the next start.
 */
package com.telverel.screenmirroring.mvvm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;

/**
 * 16-bit PCM capture through AudioRecord. onStart does nothing until onInit has succeeded, since
 * the view model starts the audio model even when audio mirroring is off.
 */
public class GeneralAudioCap extends AudioCapModel {
    private static final int PCM_CODEC = 100;
    /** Each read delivers this many milliseconds of sound. */
    private static final int CHUNK_MS = 20;

    private AudioRecord mAudioRecord = null;
    private Thread mCaptureThread = null;
    private int mChunkBytes = 0;
    /** Read by the capture thread, cleared by onStop on another thread. */
    private volatile boolean mCapturing = false;

    @Override
    public int onInit(int sampleRate, int channels, int bitsPerSample, int codec) {
        if (codec != PCM_CODEC || bitsPerSample != 16 || (channels != 1 && channels != 2)) {
            Log.e(MOPGlobal.szLogTag, "GeneralAudioCap::onInit unsupported format " + sampleRate + "/" + channels + "/" + bitsPerSample + "/" + codec);
            return -1;
        }
        int channelMask = (channels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Two bytes per 16-bit sample; at 44100 Hz stereo a chunk is 44100 * 2 * 2 * 20 / 1000 =
        // 3528 bytes.
        mChunkBytes = sampleRate * channels * 2 * CHUNK_MS / 1000;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // The recorder buffer holds at least four chunks; if getMinBufferSize returns a
            // negative error code, Math.max still picks the four-chunk size.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, mChunkBytes * 4));
            // The constructor can return without throwing and still leave the recorder unusable,
            // so the state is checked and the object released.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(MOPGlobal.szLogTag, "GeneralAudioCap::onInit AudioRecord not initialized");
                mAudioRecord.release();
                mAudioRecord = null;
                return -1;
            }
        } catch (Exception e) {
            Log.e(MOPGlobal.szLogTag, "GeneralAudioCap::onInit " + e);
            mAudioRecord = null;
            return -1;
        }
        mInitiated = true;
        return 0;
    }

    @Override
    public int onStart(final AudioCapListener audioCapListener) {
        if (!mInitiated || mAudioRecord == null) {
            return -1;
        }
        // A repeated start while capturing reports success without creating a second thread.
        if (mStarted) {
            return 0;
        }
        mAudioRecord.startRecording();
        mStarted = true;
        mCapturing = true;
        mCaptureThread = new Thread("GeneralAudioCap") {
            @Override
            public void run() {
                // The same array is refilled on every read, so the listener must use the data
                // before it returns.
                byte[] buffer = new byte[mChunkBytes];
                long startTime = SystemClock.elapsedRealtime();
                while (mCapturing) {
                    int read = mAudioRecord.read(buffer, 0, buffer.length);
                    // A read of zero loops again; a negative error code ends the thread.
                    if (read > 0) {
                        audioCapListener.onGotAudioData(buffer, read, (int) (SystemClock.elapsedRealtime() - startTime));
                    } else if (read < 0) {
                        Log.e(MOPGlobal.szLogTag, "GeneralAudioCap::run read error " + read);
                        break;
                    }
                }
            }
        };
        mCaptureThread.start();
        return 0;
    }

    @Override
    public int onStop() {
        mStarted = false;
        mCapturing = false;
        if (mCaptureThread != null) {
            try {
                // Waiting for the thread to leave its loop keeps read from running on a recorder
                // that is about to be stopped and released.
                mCaptureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCaptureThread = null;
        }
        if (mAudioRecord != null) {
            // A model that was initialised but never started is not recording, so only release is
            // needed.
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        mInitiated = false;
        return 0;
    }
}
