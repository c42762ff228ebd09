package com.telverel.screenmirroring.mvvm;

import java.util.Arrays;

/**
 * Converts interleaved 16-bit little-endian PCM to another rate and channel count. Channels are
 * averaged (or copied) first, then the rate is changed by linear interpolation. The position and
 * the last frame carry over between calls, so consecutive buffers join without a gap.
 */
public class SampleRateConverter {
    private int mSrcChannels = 2;
    private int mDstChannels = 1;
    private double mStep = 1.0;
    /** Position of the next output frame in source frames; -1 is the last frame of the previous buffer. */
    private double mPos = 0;
    private int[] mPrev = new int[1];

    /**
     * Only 16 bits per sample is handled; bitsPerSample is kept for the caller's call form.
     */
    public void init(int srcRate, int srcChannels, int dstRate, int dstChannels, int bitsPerSample) {
        mSrcChannels = srcChannels;
        mDstChannels = dstChannels;
        mStep = (double) srcRate / dstRate;
        mPos = 0;
        mPrev = new int[dstChannels];
    }

    public byte[] SRC(byte[] in, int length) {
        int frames = length / (2 * mSrcChannels);
        if (frames == 0) {
            return new byte[0];
        }

        int[] mixed = new int[frames * mDstChannels];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < mSrcChannels; c++) {
                int idx = (f * mSrcChannels + c) * 2;
                int sample = (short) ((in[idx] & 0xFF) | (in[idx + 1] << 8));
                if (mSrcChannels == mDstChannels) {
                    mixed[f * mDstChannels + c] = sample;
                }
                sum += sample;
            }
            if (mSrcChannels != mDstChannels) {
                for (int c = 0; c < mDstChannels; c++) {
                    mixed[f * mDstChannels + c] = sum / mSrcChannels;
                }
            }
        }

        byte[] out = new byte[((int) ((frames - mPos) / mStep) + 2) * mDstChannels * 2];
        int n = 0;
        double p = mPos;
        while (p < frames - 1) {
            int i = (int) Math.floor(p);
            double frac = p - i;
            for (int c = 0; c < mDstChannels; c++) {
                int a = (i < 0) ? mPrev[c] : mixed[i * mDstChannels + c];
                int b = mixed[(i + 1) * mDstChannels + c];
                int v = (int) Math.round(a + (b - a) * frac);
                v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                out[n++] = (byte) v;
                out[n++] = (byte) (v >> 8);
            }
            p += mStep;
        }
        mPos = p - frames;
        for (int c = 0; c < mDstChannels; c++) {
            mPrev[c] = mixed[(frames - 1) * mDstChannels + c];
        }
        return Arrays.copyOf(out, n);
    }
}
