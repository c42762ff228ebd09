/*
 * Runs a screen-mirroring session. startMirroring and stopMirroring only post messages to a
 * private handler thread. There, performStartMirroring sets up the image capture model, negotiates
 * a transmit size through the sender and starts capture, and performStopMirroring takes it all
 * down. Capture callbacks then pass each frame to the sender as H.264 data or as a newly encoded
 * JPEG, and audio callbacks pass audio on. Orientation callbacks set a rotation degree and
 * renegotiate through playInCurrentState. The negotiated sizes, mIsMirroring and the base station
 * property are shared by the handler thread, the UI thread and the capture callbacks.
 */
package com.telverel.screenmirroring.mvvm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.MainApplication;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop2sdk.util.BaseStationCapability;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.mirrorop2sdk.util.BitmapUtil;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.screenmirroring.wps.OnOrientationChangedListener;
import com.telverel.screenmirroring.wps.OrientationManager;
import com.telverel.screenmirroring.wps.Tools;
import com.telverel.screenmirroring.wps.WPSGlobal;
import com.telverel.util.Size;
import com.telverel.util.TurboJpegJni;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class MirroringViewModel implements
        View.OnClickListener,
        WPSListener,
        OnOrientationChangedListener
{

    /**
     * Taken from the client adapter's sender adapter. It carries the startSend, sendVideo,
     * sendAudio and stopSend calls for the whole session.
     */
    private SenderUtil              mSenderUtil = null;
    private WPSClientAdapter        mWPSClient  = null;
    private Activity                mActivity   = null;
    /**
     * The caller's handler. This class only posts the empty messages 3 and 4 to it. The start and
     * stop paths post 3 on entry and 4 on every return, including each failure return.
     */
    private Handler                 mHandler = null;

    /**
     * Bound to mHandlerThread's looper, so posted start and stop requests run one after another,
     * off the UI thread.
     */
    private Handler                 mMirroringHandler = null;

    /**
     * Both are fetched again from MainActivity at each performStartMirroring.
     * negotiateTxResolution, refreshMirroringConfig, sendJpegImage and the audio listener read
     * ProtocolType from mBaseStationProperty, so they need a start to have run first.
     */
    private BaseStationCapability   mBaseStationCapability;
    private BaseStationProperty     mBaseStationProperty;

    private ImageCapModel           mImgCapModel = null;
    private AudioCapModel           mAudioCapModel = null;

    /**
     * One-element buffers used as out-parameters of getCapResolution, with the value at index 0.
     * The capture size is used when sending H.264 frames. The negotiated size is passed to
     * startSend and used for JPEG frames and the black screen.
     */
    private IntBuffer mCapWidth     = IntBuffer.allocate(1);
    private IntBuffer mCapHeight    = IntBuffer.allocate(1);
    private IntBuffer mNegWidth     = IntBuffer.allocate(1);
    private IntBuffer mNegHeight    = IntBuffer.allocate(1);

    /**
     * Seeded from the base station's preferred size on the first init. negotiateTxResolution may
     * shrink it under MOPV1 and compares it with the negotiated size to decide whether the
     * preferred resolution was granted.
     */
    private int mDevWidth      = 0;
    private int mDevHeight     = 0;
    /**
     * Passed to startSend, and to the sample rate converter when one is built.
     */
    private int mAudioTxSampleRate = AUDIO_SRC_SAMPLE_RATE_48000; // default
    private int mAudioTxChannels = AUDIO_SRC_CHANNELS_2; // default
    /**
     * Logged as PCM when it equals 100.
     */
    private int mAudioCodec = 100; // PCM

    /**
     * Passed to MainActivity.refreshUI after each start and stop.
     */
    private int  mFragmentId       = 3;
    /**
     * Set only after a start fully succeeds, and cleared at the top of a stop. The frame and audio
     * listeners send nothing while it is false.
     */
    private boolean mIsMirroring = false;
    /**
     * Points at this object. The same reference is passed to every register and unregister call,
     * so they match up.
     */
    private OnOrientationChangedListener mOrientationChangedListener = this;
    private ReentrantLock mLock = new ReentrantLock();

    /**
     * Built only for the unified protocol, where the audio listener resamples each buffer through
     * it.
     */
    private SampleRateConverter mSampleRateConverter = null;

    private HandlerThread mHandlerThread = null;
    /**
     * Message codes handled by mMirroringHandler, offset from a shared base value.
     */
    private static final int WHAT_MIRRORING_BASE = 1119;
    private static final int WHAT_START_MIRRORING = WHAT_MIRRORING_BASE + 1;
    private static final int WHAT_STOP_MIRRORING = WHAT_MIRRORING_BASE + 2;

    private static final int _ERROR = -1;
    /**
     * Split layout bytes. Some share a value: ShowMeOnly and ZoomIn are both 0, and ZoomOut and
     * QUAD1 are both 1, so a comparison cannot tell them apart. LAT_Default is the split used when
     * the start message carries none.
     */
    public static final byte LAT_UNKNOWN = 0;
    public static final byte LAT_Default     = (byte)0x80;
    public static final byte LAT_ShowMeOnly  = (byte)0x00;
    public static final byte LAT_ZoomIn      = (byte)0x00;
    public static final byte LAT_ZoomOut     = (byte)0x01;
    public static final byte LAT_QUAD1       = (byte)0x01;
    public static final byte LAT_QUAD2       = (byte)0x02;
    public static final byte LAT_QUAD3       = (byte)0x03;
    public static final byte LAT_QUAD4       = (byte)0x04;

    /**
     * Compared against mBaseStationProperty.ProtocolType to choose the negotiation, centering,
     * pacing and audio paths.
     */
    public static final int UNKNOWN_PROTOCOL = 0;
    public static final int MOPV1_PROTOCOL   = 10;
    public static final int UNIFIED_PROTOCOL = 20;
    public static final int UPC_PROTOCOL     = 30;

    private static final int AUDIO_BITS_PER_SAMPLE_16 = 16;

    /**
     * Source audio format given to the audio capture model and to the sample rate converter as its
     * input side.
     */
    private final static int AUDIO_SRC_CHANNELS_2          = 0x2;
    private final static int AUDIO_SRC_SAMPLE_RATE_48000 = 48000;

    /**
     * Gets the shared client adapter and its sender, stores the collaborators, then starts a
     * handler thread whose looper runs the start and stop messages. shutDown quits that thread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public MirroringViewModel(Activity activity, Handler handler, int fragmentId, final ImageCapModel imgCapModel, final AudioCapModel audioCapModel)
            throws NoSuchMethodError
    {
        mWPSClient = WPSClientAdapter.getInstance(activity);
        mSenderUtil = mWPSClient.mSenderAdapter.mSenderUtil;

        mActivity = activity;
        mHandler = handler;

        mFragmentId = fragmentId;

        mImgCapModel = imgCapModel;
        mAudioCapModel = audioCapModel;

        if (mHandlerThread == null)
        {
            mHandlerThread = new HandlerThread("MirroringViewModel");
        }
        // The thread must be started first. HandlerThread.getLooper returns null on a thread that
        // was never started.
        mHandlerThread.start();

        mMirroringHandler = new Handler(mHandlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle data = msg.getData();
                switch (msg.what)
                {
                    case WHAT_STOP_MIRRORING:
                        performStopMirroring();
                        break;

                    case WHAT_START_MIRRORING:
                        // The split travels in the message bundle and falls back to LAT_Default if
                        // the key is missing. mPlayImageDone is set on MainActivity after every
                        // start attempt, whether it succeeded or not.
                        performStartMirroring(data.getByte("split", (byte) (LAT_Default)));
                        ((MainActivity)mActivity).mPlayImageDone = true;
                        break;

                    default:
                        break;
                }
            }
        };
    }

    public void setFragmentId(int fragmentId)
    {
        mFragmentId = fragmentId;
    }

    /**
     * Sets the virtual display size from a resolution value and the base station's aspect ratio.
     * From API 17 the value is capped at the shorter side of the real display size. For one device
     * model, matched by name, the cap is 640 instead.
     */
    private void setVdRes(MirroringProperties mirroringProp, int res)
    {
        WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= 17)
        {
            // include navigation bar
            display.getRealSize(outPoint);

            int shorterSide = (outPoint.x < outPoint.y)? outPoint.x : outPoint.y;
            if (res > shorterSide) {
                if (Build.MODEL.toLowerCase().contains("mi 2s")) {
                    shorterSide = 640;
                }

                Log.w("AWSENDER_VM","[MirroringVM] Res value bigger than the short side, so we reset the res value from " + res + " to " + shorterSide);
                res = shorterSide;
            }
        }

        // Width divided by height of the base station's preferred size. Example: preferred
        // 1920x1080 gives about 1.778. With res 720, the width is 1280, which is already a
        // multiple of 32, and the height is 720 rounded down to 704.
        float orientationValue = (float)((MainActivity)mActivity).getBaseStationCapability().usPreferredWidth
                / (float)((MainActivity)mActivity).getBaseStationCapability().usPreferredHeight;
        // mVdWith must be multiple of 32
        mirroringProp.vdWidth = ((int)(res * orientationValue)) & ~0x1F;
        // mVdHeight must be multiple of 32
        mirroringProp.vdHeight = res & ~0x1F;
    }

    /**
     * Picks a bitrate from the quality level and vdHeight, so setVdRes must run first. Example:
     * quality 85 with height 704 hits the 640 step and gives 1800000. Heights under 480, or a
     * quality other than 100, 85 or 65, leave vdBitRate as it was.
     */
    private void setVdBitRate(MirroringProperties mirroringProp, int quality)
    {
        switch (quality)
        {
            case 100:
                if (mirroringProp.vdHeight >= 960)
                {
                    mirroringProp.vdBitRate = 10000000;
                }
                else if (mirroringProp.vdHeight >= 800)
                {
                    mirroringProp.vdBitRate = 6000000;
                }
                else if (mirroringProp.vdHeight >= 640)
                {
                    mirroringProp.vdBitRate = 3000000;
                }
                else if (mirroringProp.vdHeight >= 480)
                {
                    mirroringProp.vdBitRate = 1000000;
                }
                break;

            case 85:
                if (mirroringProp.vdHeight >= 960)
                {
                    mirroringProp.vdBitRate = 6000000;
                }
                else if (mirroringProp.vdHeight >= 800)
                {
                    mirroringProp.vdBitRate = 3600000;
                }
                else if (mirroringProp.vdHeight >= 640)
                {
                    mirroringProp.vdBitRate = 1800000;
                }
                else if (mirroringProp.vdHeight >= 480)
                {
                    mirroringProp.vdBitRate = 540000;
                }
                break;

            case 65:
                if (mirroringProp.vdHeight >= 960)
                {
                    mirroringProp.vdBitRate = 4000000;
                }
                else if (mirroringProp.vdHeight >= 800)
                {
                    mirroringProp.vdBitRate = 2400000;
                }
                else if (mirroringProp.vdHeight >= 640)
                {
                    mirroringProp.vdBitRate = 1200000;
                }
                else if (mirroringProp.vdHeight >= 480)
                {
                    mirroringProp.vdBitRate = 400000;
                }
                break;
        }
        Log.i("AWSENDER_VM", "[MirroringVM] virtual display bitrate: " + mirroringProp.vdBitRate);
    }

    /**
     * Asks the capture model for capture and negotiated sizes, then calls startSend with the
     * negotiated size. If startSend fails with any code other than two listed ones, it retries
     * once with fixOrientation forced on. It returns the last startSend result, or 0 when one
     * listed code is accepted. On success it reports the chosen configuration to the sender
     * adapter.
     */
    private int negotiateTxResolution(byte curSplit)
    {
        Log.i("AWSENDER_VM", "[MirroringVM] negotiateTxResolution");

        boolean fixOrientation = false;
        boolean preferResAvailable = true;
        int ret = _ERROR;

        if (mBaseStationProperty.ProtocolType == MOPV1_PROTOCOL)
        {
            // Under MOPV1 the device size is shrunk to fit within 1920x1080, keeping its ratio.
            // Example: 2880x1440 has ratio 2.0, at least 16:9, so it becomes 1920x960. 2560x1600
            // has ratio 1.6, so it becomes 1728x1080.
            if (mDevWidth > 1920 || mDevHeight > 1080)
            {
                float ratio = ((float)mDevWidth) / mDevHeight;
                final float A_SPEC_RADIO = 16.0f / 9.0f;
                if (ratio >= A_SPEC_RADIO)
                {
                    mDevWidth = 1920;
                    mDevHeight = (int)(mDevWidth / ratio);
                }
                else
                {
                    mDevWidth = (int)(ratio * 1080);
                    mDevHeight = 1080;
                }
            }
            fixOrientation = true;
        }

        mImgCapModel.getCapResolution(mDevWidth, mDevHeight, curSplit, fixOrientation, mCapWidth, mCapHeight, mNegWidth, mNegHeight);

        Log.i("AWSENDER_VM", "[MirroringVM] Get capture resolution:\n"
                + "CapWidth: " + mCapWidth.get(0)
                + "\nCapHeight: " + mCapHeight.get(0)
                + "\nNegWidth: " + mNegWidth.get(0)
                + "\nNegHeight: " + mNegHeight.get(0)
        );

        Log.i("AWSENDER_VM", "[MirroringVM] StartSend with: \n"
                + "NegWidth: " + mNegWidth.get(0)
                + "\nNegHeight: " + mNegHeight.get(0)
                + "\nSplit: " + curSplit
                + "\nCodec: " + ((mImgCapModel.getCodecFormat() == 4) ? "JPEG" : "H264")
                + "\nAudioSampleRate: " + mAudioTxSampleRate
                + "\nChannels: " + mAudioTxChannels
                + "\nBps: " + AUDIO_BITS_PER_SAMPLE_16
                + "\nCodec: " + ((mAudioCodec == 100) ? "PCM" : "UNKNOWN")
        );

        ret = mSenderUtil.startSend(mNegWidth.get(0), mNegHeight.get(0), curSplit, mImgCapModel.getCodecFormat(),
                mAudioTxSampleRate, mAudioTxChannels, AUDIO_BITS_PER_SAMPLE_16, mAudioCodec);
        if (ret < 0)
        {
            // These two codes are never retried. -6528316 is turned into success when the sender
            // adapter reports getDeviceReqForStart; otherwise the negative code is returned.
            if (ret == -6529002 || ret == -6528316)
            {
                if( ret == -6528316 && mWPSClient.mSenderAdapter.getDeviceReqForStart())
                {
                    Log.i("AWSENDER_VM", "[MirroringVM] StartSend fail. ret = " + ret);
                    ret = 0;
                }
            }
            else
            {
                Log.e("AWSENDER_VM", "[MirroringVM] Negotiate failed. Try using other resolution.");

                fixOrientation = true;
                // A retried negotiation is never reported as the preferred resolution, even if the
                // sizes happen to match.
                preferResAvailable = false;

                mImgCapModel.getCapResolution(mDevWidth, mDevHeight, curSplit, fixOrientation, mCapWidth, mCapHeight, mNegWidth, mNegHeight);
                Log.i("AWSENDER_VM", "[MirroringVM] getCapResolution:\n"
                        + "CapWidth: " + mCapWidth.get(0)
                        + "\nCapHeight: " + mCapHeight.get(0)
                        + "\nNegWidth: " + mNegWidth.get(0)
                        + "\nNegHeight: " + mNegHeight.get(0)
                );
                Log.i("AWSENDER_VM", "[MirroringVM] StartSend with: \n"
                        + "NegWidth: " + mNegWidth.get(0)
                        + "\nNegHeight: " + mNegHeight.get(0)
                        + "\nSplit: " + curSplit
                        + "\nCodec: " + ((mImgCapModel.getCodecFormat() == 4) ? "JPEG" : "H264")
                        + "\nAudioSampleRate: " + mAudioTxSampleRate
                        + "\nChannels: " + mAudioTxChannels
                        + "\nBps: " + AUDIO_BITS_PER_SAMPLE_16
                        + "\nCodec: " + ((mAudioCodec == 100) ? "PCM" : "UNKNOWN")
                );
                ret = mSenderUtil.startSend(mNegWidth.get(0), mNegHeight.get(0), curSplit, mImgCapModel.getCodecFormat(),
                        mAudioTxSampleRate, mAudioTxChannels, AUDIO_BITS_PER_SAMPLE_16, mAudioCodec);
            }
        }

        if (ret >= 0)
        {
            // Example: device 1920x1080 negotiated as 1280x720 clears the flag; exactly 1920x1080
            // keeps it.
            preferResAvailable &= (mNegWidth.get(0) == mDevWidth) && (mNegHeight.get(0) == mDevHeight);
            mWPSClient.mSenderAdapter.setVideoCurrConfig(mNegWidth.get(0), mNegHeight.get(0), mImgCapModel.getCodecFormat(), curSplit, preferResAvailable);
        }

        return ret;
    }

    /**
     * Builds a fresh properties object from the app settings. Resolution is set before quality,
     * because setVdBitRate reads the vdHeight that setVdRes writes. A stored index that no case
     * matches leaves the related fields at their defaults. It reads mBaseStationProperty, so it
     * needs a start to have fetched it.
     */
    private MirroringProperties refreshMirroringConfig()
    {
        MirroringProperties mirroringProp = new MirroringProperties();

        // The default index 1 selects Tools.RES_HIGH_VALUE.
        switch (MainApplication.getSettings().getInt(MainApplication.getInstance().getString(R.string.PREF_SCREEN_MIRRORING_MAX_RESOLUTION), 1))
        {
            case 0:
                mirroringProp.nResolution = Tools.RES_VERYHIGH_VALUE;
                setVdRes(mirroringProp, Tools.RES_VERYHIGH_VALUE);
                break;
            case 1:
                mirroringProp.nResolution = Tools.RES_HIGH_VALUE;
                setVdRes(mirroringProp, Tools.RES_HIGH_VALUE);
                break;
            case 2:
                mirroringProp.nResolution = Tools.RES_MEDIUM_VALUE;
                setVdRes(mirroringProp, Tools.RES_MEDIUM_VALUE);
                break;
            case 3:
                mirroringProp.nResolution = Tools.RES_LOW_VALUE;
                setVdRes(mirroringProp, Tools.RES_LOW_VALUE);
                break;
        }

        // The default index 1 selects quality 85.
        switch (MainApplication.getSettings().getInt(MainApplication.getInstance().getString(R.string.PREF_SCREEN_MIRRORING_QUALITY), 1))
        {
            case 0:
                mirroringProp.nQuality = 100;
                setVdBitRate(mirroringProp, 100);
                break;
            case 1:
                mirroringProp.nQuality = 85;
                setVdBitRate(mirroringProp, 85);
                break;
            case 2:
                mirroringProp.nQuality = 65;
                setVdBitRate(mirroringProp, 65);
                break;
        }

        int imageCodecValue = MainApplication.getSettings().getInt(MainApplication.getInstance().getString(R.string.PREF_SCREEN_MIRRORING_IMAGE_CODEC), 0);
        // Codec setting 0 selects H.264 with frames taken directly. KitKat and later use the
        // KitKat encoder flag; older versions use the MediaCodec flag. Any other value selects
        // JPEG with all four flags cleared.
        if (imageCodecValue == 0)
        {
            mirroringProp.bUseH264 = true;
            mirroringProp.bGetFrameDirectly = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                mirroringProp.bUseKitkat264 = true;
                mirroringProp.bUseMediaCodec = false;
            }
            else
            {
                mirroringProp.bUseMediaCodec = true;
                mirroringProp.bUseKitkat264 = false;
            }
        }
        else
        {
            mirroringProp.bUseH264 = false;
            mirroringProp.bUseMediaCodec = false;
            mirroringProp.bUseKitkat264 = false;
            mirroringProp.bGetFrameDirectly = false;
        }

        // The stored setting counts quarter turns. Example: 3 gives a deviation of 270 degrees.
        mirroringProp.mDeviationAngle = (MainApplication.getSettings().getInt(MainApplication.getInstance().getString(R.string.PREF_SCREEN_MIRRORING_AMGULAR_CORRECTION), 0)) * 90;

        int autoRotateValue = MainApplication.getSettings().getInt(MainApplication.getInstance().getString(R.string.PREF_SCREEN_MIRRORING_ROTATE), 0);
        // A value of 0 or less means auto-rotate. Otherwise the rotation is fixed at (value - 1) *
        // 90 degrees, so 2 gives 90.
        if (autoRotateValue <= 0)
        {
            mirroringProp.mAutoRotate = true;
        }
        else
        {
            mirroringProp.mAutoRotate = false;
            mirroringProp.mRotateDegree = (autoRotateValue - 1) * 90;
        }

        mirroringProp.mProtocolType = mBaseStationProperty.ProtocolType;

        return mirroringProp;
    }

    /**
     * Sends an all-black JPEG frame at the negotiated size by passing a null block to
     * sendJpegImage. Nothing is sent until a negotiation has left positive sizes in the buffers.
     */
    private void sendBlackScreen()
    {
        final int quality = 85;
        final int pixelFormat = 6;
        final int bitPerPixel = 16;
        boolean centerImage = true;

        if (mNegWidth.get(0) > 0 && mNegHeight.get(0) > 0)
        {
            sendJpegImage(null, quality, mNegWidth.get(0), mNegHeight.get(0), pixelFormat, bitPerPixel, centerImage);
        }
    }

    /**
     * Synchronized with sendJpegImage, so H.264 frames, JPEG frames and black screens reach the
     * sender one at a time. It sends the block's backing array up to its limit with format 7, at
     * the capture size rather than the negotiated one.
     */
    private synchronized int sendH264Image(final ImageBlock imageBlock)
    {
        Log.v("AWSENDER_VM", "[MirroringVM][Send264] txWidth: " + mCapWidth.get(0) + " txHeight: " + mCapHeight.get(0));
        int ret = mSenderUtil.sendVideo(imageBlock.pFB.array(), imageBlock.pFB.limit(), mCapWidth.get(0), mCapHeight.get(0), 7, 0);
        Log.v("AWSENDER_VM", "[MirroringVM][Send264] ret: " + ret);
        return ret;
    }

    /**
     * Encodes a block, or a black frame when the block is null, to JPEG through TurboJpegJni and
     * sends it with format 4. Rect.width() and height() are right-left and bottom-top, so the +1
     * gives an inclusive pixel count. Blocks larger than the transmit size are refused with _ERROR
     * before anything is allocated.
     */
    private synchronized int sendJpegImage(ImageBlock imageBlock, int quality, int txWidth, int txHeight, int pixelFormat, int bitPerPixel, boolean centerImage)
    {
        int ret = 0;

        Log.v("AWSENDER_VM", "[MirroringVM] ::sendJpegImage");

        if (imageBlock != null && (imageBlock.rectIB.width() + 1 > txWidth || imageBlock.rectIB.height() + 1 > txHeight))
        {
            Log.w("AWSENDER_VM", "[MirroringVM] ::sendJpegImage: Sent size is larger than negotiated resolution.\n"
                    + "NegWidth: " + txWidth + "\n"
                    + "NegHeight" + txHeight + "\n"
                    + "ImageWidth: " + (imageBlock.rectIB.width() + 1) + "\n"
                    + "ImageHeight: " + (imageBlock.rectIB.height() + 1)
            );
            ret = _ERROR;
            return ret;
        }

        // The output buffer holds txWidth * txHeight * bitPerPixel bytes. Its capacity is given to
        // the encoder as the limit, and the returned size is the number of bytes sent.
        ByteBuffer jpegBuffer = ByteBuffer.allocate(txWidth * txHeight * bitPerPixel);

        ByteBuffer srcBuffer;
        int srcWidth;
        int srcHeight;

        // The null-block case gives a zero-filled source of the full transmit size.
        if (imageBlock == null)
        {
            srcBuffer = ByteBuffer.allocate(txWidth * txHeight * bitPerPixel);
            Arrays.fill(srcBuffer.array(), (byte)0x00);
            srcBuffer.rewind();
            srcWidth = txWidth;
            srcHeight = txHeight;
        }
        else if (centerImage)
        {
            BitmapUtil bitmapUtil = new BitmapUtil();
            // Moves the block sideways so its middle lands on the middle of the frame, and keeps
            // its vertical position. Example: txWidth 1280 and a block spanning 0 to 719 (720
            // pixels) give an offset of 640 - 360 = 280, so the block is copied to 280 through
            // 999.
            Rect rect = new Rect(
                    txWidth / 2 - (imageBlock.rectIB.width() + 1) / 2 + imageBlock.rectIB.left,
                    imageBlock.rectIB.top,
                    txWidth / 2 - (imageBlock.rectIB.width() + 1) / 2 + imageBlock.rectIB.right,
                    imageBlock.rectIB.bottom
            );

            srcBuffer = ByteBuffer.allocate(txWidth * txHeight * bitPerPixel);

            bitmapUtil.CopyImageBuffer(imageBlock.pFB.array(), srcBuffer.array(), rect, new Size(txWidth, txHeight), bitPerPixel);

            srcWidth = txWidth;
            srcHeight = txHeight;
        }
        else
        {
            // Without centering, the block is encoded as is, and the transmit size becomes the
            // block's own size.
            srcBuffer = imageBlock.pFB;
            srcWidth = imageBlock.rectIB.width() + 1;
            srcHeight = imageBlock.rectIB.height() + 1;
            txWidth = imageBlock.rectIB.width() + 1;
            txHeight = imageBlock.rectIB.height() + 1;
        }

        Log.v("AWSENDER_VM", "[MirroringVM][EncodeJpeg] srcWidth: " + srcWidth + " srcHeight: " + srcHeight + " quality: " + quality);
        int size = TurboJpegJni.EncodeJpeg(srcWidth, srcHeight, pixelFormat, srcBuffer.array(), quality, jpegBuffer.array(), jpegBuffer.capacity());
        Log.v("AWSENDER_VM", "[MirroringVM][EncodeJpeg] size: " + size);
        Log.v("AWSENDER_VM", "[MirroringVM][SendJpeg] txWidth: " + txWidth + " txHeight: " + txHeight);
        ret = mSenderUtil.sendVideo(jpegBuffer.array(), size, txWidth, txHeight, 4, 0);

        Log.v("AWSENDER_VM", "[MirroringVM][SendJpeg] ret: " + ret);

        // Under the unified protocol, each JPEG frame is followed by a 50 ms pause, which caps the
        // rate near 20 frames per second. An interrupt during the pause is only printed, and the
        // frame's result is still returned.
        if (mBaseStationProperty.ProtocolType == UNIFIED_PROTOCOL)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Renegotiates and restarts capture for the current split and orientation. While this runs,
     * the orientation listener is unregistered on the UI thread and mRotating is set, so the
     * orientation callbacks ignore changes. Both are restored after capture restarts, and also
     * when renegotiation fails.
     */
    private int playInCurrentState(final byte curSplit)
    {
        Log.i("AWSENDER_VM", "[MirroringVM] playInCurrentState");

        // runOnUiThread runs at once on the UI thread and otherwise queues the task. So when this
        // runs from the mirroring thread, the unregister may happen after the steps below have
        // begun.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mImgCapModel.getMirroringProperties().mAutoRotate)
                {
                    WPSGlobal.mRotating = true;
                    ((MainActivity) mActivity).unregisterOrientationChangedEvent(mOrientationChangedListener);
                }
            }
        });

        // Sensor degree plus the configured deviation, wrapped to 0 to 359. Example: 270 plus 180
        // gives 90.
        int degree = (OrientationManager.getCurrentDegree() + mImgCapModel.getMirroringProperties().mDeviationAngle) % 360;

        if (mImgCapModel != null)
        {
            Log.i("AWSENDER_VM", "[MirroringVM] Suspend mImgCapModel");
            // Capture is suspended before the degree changes and before renegotiation. It is
            // restarted only after the new size is agreed.
            mImgCapModel.onSuspend();
            if (!mImgCapModel.selfHandleOrientation())
            {
                mImgCapModel.setDegree(degree);
            }
            Log.i("AWSENDER_VM", "[MirroringVM] Suspend mImgCapModel done");
        }
        // For JPEG, a black frame at the old negotiated size is sent before the size may change.
        if (mImgCapModel.getCodecFormat() == 4)
        {
            sendBlackScreen();
        }

        int ret = negotiateTxResolution(curSplit);
        if (ret < 0)
        {
            Log.w("AWSENDER_VM", "[MirroringVM] negotiateTxResolution error.");
            // On failure, capture stays suspended, the warning dialog shows the negotiation code,
            // and the orientation listener is still restored.
            mHandler.sendEmptyMessage(4);
            ((MainActivity) mActivity).displayWarningDialog(ret);

            mActivity.runOnUiThread(mRestoreOrientationListener);

            return ret;
        }

        if (mImgCapModel != null)
        {
            mImgCapModel.onStart(curSplit, mScreenCapListener);
        }

        mActivity.runOnUiThread(mRestoreOrientationListener);
        return 0;
    }

    /** Puts back what playInCurrentState turns off while it renegotiates, on the UI thread. */
    private final Runnable mRestoreOrientationListener = new Runnable()
    {
        @Override
        public void run()
        {
            if (mImgCapModel.getMirroringProperties().mAutoRotate)
            {
                ((MainActivity) mActivity).registerOrientationChangedEvent(mOrientationChangedListener);
                WPSGlobal.mRotating = false;
            }
        }
    };

    /**
     * When true, the unified protocol transmits audio at 22050 Hz mono instead of the 48000 Hz
     * stereo source format.
     */
    private final static boolean UES_AUDIO_SRC_SAMPLE_RATE_22050 = true; // default is 48000

    /**
     * Runs on the mirroring thread. A first start initialises the capture model, negotiates and
     * starts capture, then registers for orientation changes. A later start renegotiates through
     * playInCurrentState, or is refused while in conference control on fragment 23. Only a full
     * success records the split, sets mIsMirroring and moves the client to PLAY_IMAGE.
     */
    private int performStartMirroring(final byte curSplit)
    {
        mHandler.sendEmptyMessage(3);

        mBaseStationCapability = ((MainActivity)mActivity).getBaseStationCapability();
        mBaseStationProperty = ((MainActivity)mActivity).getBaseStationProperty();
        int ret = 0;

        WPSGlobal.bAudioProjection = false;
        if (WPSGlobal.bAudioProjection && mAudioCapModel != null && !mAudioCapModel.mInitiated)
        {
            if (mBaseStationProperty.ProtocolType == UNIFIED_PROTOCOL)
            {
                if (UES_AUDIO_SRC_SAMPLE_RATE_22050)
                {
                    mAudioTxSampleRate = 22050;
                    mAudioTxChannels = 0x1;
                }
            }
            else
            {
                mAudioTxSampleRate = AUDIO_SRC_SAMPLE_RATE_48000;
                mAudioTxChannels = AUDIO_SRC_CHANNELS_2;
            }

            mAudioCapModel.onInit(AUDIO_SRC_SAMPLE_RATE_48000, AUDIO_SRC_CHANNELS_2, AUDIO_BITS_PER_SAMPLE_16, mAudioCodec);
            if (mBaseStationProperty.ProtocolType == UNIFIED_PROTOCOL)
            {
                mSampleRateConverter = new SampleRateConverter();
                mSampleRateConverter.init(AUDIO_SRC_SAMPLE_RATE_48000, AUDIO_SRC_CHANNELS_2, mAudioTxSampleRate, mAudioTxChannels, AUDIO_BITS_PER_SAMPLE_16);
            }
        }

        // Audio capture starts once per session. Its data only reaches the sender while
        // mIsMirroring is true.
        if (mAudioCapModel != null && !mAudioCapModel.mStarted)
        {
            mAudioCapModel.onStart(mAudioCapListener);
        }

        // With no capture model, a black frame is attempted and 0 is returned. mIsMirroring is not
        // set, so no frames follow.
        if (mImgCapModel == null)
        {
            Log.w("AWSENDER_VM", "[MirroringVM] No ImageCapModel available.");

            sendBlackScreen();
            mHandler.sendEmptyMessage(4);

            return ret;
        }

        // Start
        if (!mImgCapModel.mInitiated)
        {
            // The first init aims for the base station's preferred size. negotiateTxResolution may
            // later shrink these values.
            mDevWidth = mBaseStationCapability.usPreferredWidth;
            mDevHeight = mBaseStationCapability.usPreferredHeight;

            ret = mImgCapModel.onInit(refreshMirroringConfig());
            if (ret < 0)
            {
                Log.w("AWSENDER_VM", "[MirroringVM] onInit error.");

                // The reference is dropped after a failed init, so later starts take the no-model
                // path until setImgCapModel supplies a model.
                mImgCapModel = null;
                mHandler.sendEmptyMessage(4);

                return _ERROR;
            }

            // Format 7 is the H.264 path. Any split other than default or show-me-only is refused
            // here, and the dialog offers to restart zoomed in or to stop.
            if (mImgCapModel.getCodecFormat() == 7)
            {
                if (curSplit != LAT_Default && curSplit != LAT_ShowMeOnly)
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            new AlertDialog.Builder(mActivity)
                                    .setMessage(mActivity.getString(R.string.STR_IDX_CANT_SUPPORT_H264_SPLIT_SCREEN))
                                    .setTitle(mActivity.getString(R.string.STR_IDX_WARNING))
                                    .setPositiveButton(mActivity.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The dialog buttons run on the UI thread. The
                                            // follow-up call is moved to a new thread, and there
                                            // it only posts a message to the mirroring handler.
                                            new Thread()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    mWPSClient.setCurrentSplitArea(LAT_ZoomIn);
                                                    startMirroring(LAT_ZoomIn);
                                                }
                                            }.start();
                                        }
                                    })
                                    .setNegativeButton(mActivity.getString(R.string.STR_IDX_CANCEL), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            new Thread()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    stopMirroring();
                                                }
                                            }.start();
                                        }
                                    })
                                    .show();
                        }
                    });
                    // Returns 0 without negotiating or starting capture. The model stays
                    // initiated, so the next start goes through the later branches.
                    mHandler.sendEmptyMessage(4);
                    return 0;
                }
            }

            // clear only resets position and limit. The old value at index 0 stays until
            // getCapResolution overwrites it.
            mCapWidth.clear();
            mCapHeight.clear();

            int negotiateRet = negotiateTxResolution(curSplit);
            if (negotiateRet < 0)
            {
                Log.w("AWSENDER_VM", "[MirroringVM] negotiateTxResolution error.");

                mHandler.sendEmptyMessage(4);
                ((MainActivity) mActivity).displayWarningDialog(negotiateRet);

                return _ERROR;
            }

            if (mImgCapModel.onStart(curSplit, mScreenCapListener) < 0)
            {
                Log.w("AWSENDER_VM", "[MirroringVM] onStart error.");

                mHandler.sendEmptyMessage(4);
                return _ERROR;
            }

            ((MainActivity) mActivity).registerOrientationChangedEvent(this);
        }
        else if (mWPSClient.mSenderAdapter.isInConferenceControl(curSplit) && mIsMirroring && ((MainActivity) mActivity).getCurrentFragmentID() == 23)
        {
            mHandler.sendEmptyMessage(4);
            ((MainActivity) mActivity).displayWarningDialog(-6528316);

            return _ERROR;
        }
        else
        {
            // A model that is already initiated is renegotiated and restarted in place for the new
            // split.
            if (playInCurrentState(curSplit) < 0)
            {
                Log.w("AWSENDER_VM", "[MirroringVM] playInCurrentState error.");

                mHandler.sendEmptyMessage(4);
                return _ERROR;
            }
        }

        mWPSClient.setCurrentSplitArea(curSplit);
        mIsMirroring = true;

        // A disconnected status is never overwritten.
        if (mWPSClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED)
        {
            mWPSClient.setStatus(WPSManager.STATUS.STATUS_PLAY_IMAGE);
        }

        ((MainActivity) mActivity).refreshUI(mFragmentId);

        mHandler.sendEmptyMessage(4);

        return ret;
    }

    /**
     * Runs on the mirroring thread. The teardown happens only if a start succeeded. mIsMirroring
     * is cleared first, so the frame and audio listeners stop sending before capture is released
     * and the sender stops. Status, mStopImageDone and the UI refresh are updated even when
     * nothing was running.
     */
    private int performStopMirroring()
    {
        mHandler.sendEmptyMessage(3);
        if (mIsMirroring)
        {
            mIsMirroring = false;
            ((MainActivity) mActivity).unregisterOrientationChangedEvent(this);

            if (mAudioCapModel != null
                    && mAudioCapModel.mStarted)
            {
                mAudioCapModel.onStop();
            }

            if (mImgCapModel != null)
            {
                mImgCapModel.onRelease();
            }

            mSenderUtil.stopSend();
        }

        if (mWPSClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED)
        {
            mWPSClient.setStatus(WPSManager.STATUS.STATUS_STOP);
        }

        ((MainActivity)mActivity).mStopImageDone = true;
        ((MainActivity) mActivity).refreshUI(mFragmentId);

        mHandler.sendEmptyMessage(4);

        return 0;
    }

    public boolean isMirroring()
    {
        return mIsMirroring;
    }

    /**
     * Only queues the request with its split and returns 0 at once. The real outcome is reported
     * through messages 3 and 4, MainActivity flags and warning dialogs.
     */
    public synchronized int startMirroring(final byte curSplit)
    {
        Message msg = new Message();
        Bundle param = new Bundle();
        param.putByte("split", curSplit);
        msg.setData(param);
        msg.what = WHAT_START_MIRRORING;

        mMirroringHandler.sendMessage(msg);

        return 0;
    }

    /**
     * Only queues the request. performStopMirroring does the work on the mirroring thread.
     */
    public synchronized int stopMirroring()
    {
        mMirroringHandler.sendEmptyMessage(WHAT_STOP_MIRRORING);
        return 0;
    }

    /**
     * mRotating is raised around the unregister call. The degree is applied before release. With
     * release true the orientation listener is unregistered and the reference is dropped, so the
     * next start takes the no-model path.
     */
    public synchronized void stopImgCap(boolean release)
    {
        if (mImgCapModel != null
                && mImgCapModel.mInitiated)
        {
            if (mImgCapModel.getMirroringProperties().mAutoRotate)
            {
                WPSGlobal.mRotating = true;
                ((MainActivity) mActivity).unregisterOrientationChangedEvent(mOrientationChangedListener);
                WPSGlobal.mRotating = false;
            }
            // The same degree formula as in playInCurrentState, so the model is left with the
            // current orientation when released.
            int degree = (OrientationManager.getCurrentDegree() + mImgCapModel.getMirroringProperties().mDeviationAngle) % 360;
            if (!mImgCapModel.selfHandleOrientation())
            {
                mImgCapModel.setDegree(degree);
            }
            mImgCapModel.onRelease();
        }
        if (release)
        {
            ((MainActivity) mActivity).unregisterOrientationChangedEvent(mOrientationChangedListener);
            // A repeated unregister here covers a model that was never initiated, or one that does
            // not auto-rotate.
            mImgCapModel = null;
        }
    }

    /**
     * The previous model is released only if it was initiated and is a different instance. Passing
     * the current model again just keeps it.
     */
    public void setImgCapModel(ImageCapModel imgCapModel)
    {
        if (mImgCapModel != null
                && mImgCapModel.mInitiated
                && mImgCapModel != imgCapModel)
        {
            mImgCapModel.onRelease();
        }
        mImgCapModel = imgCapModel;
    }

    /**
     * Pushes freshly read settings to the current model. It reads ProtocolType, so a start must
     * have fetched the base station property.
     */
    public void setImgCapModelProperties()
    {
        if (mImgCapModel != null)
        {
            mImgCapModel.setMirroringProperties(refreshMirroringConfig());
        }
    }

    public ImageCapModel getImgCapModel()
    {
        return mImgCapModel;
    }

    /**
     * Delegates to the client adapter, which is also where a start records the split.
     */
    public byte getCurrentSplitArea()
    {
        return mWPSClient.getCurrentSplitArea();
    }

    /**
     * Quitting the looper drops any start or stop messages still queued. Messages posted
     * afterwards are not delivered.
     */
    public void shutDown()
    {
        if (mHandlerThread != null)
        {
            mHandlerThread.quit();
        }
    }

////////////////////////////////////////////////////////////////////
// OnOrientationChangedListener
////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTopUp()
    {
        // Returns true without acting when the KitKat H.264 path is on. It returns false while a
        // renegotiation has mRotating raised, or when the model handles orientation itself.
        // Otherwise it sets the degree to the deviation alone and returns true only if it
        // renegotiated while playing. The renegotiation runs on the calling thread.
        if (mImgCapModel.getMirroringProperties().bUseKitkat264)
        {
            return true;
        }
        else if (!WPSGlobal.mRotating && !mImgCapModel.selfHandleOrientation())
        {
            Log.i("AWSENDER_VM", "Screen:: Detect auto rotate degree: 0");
            // Top up adds 0 degrees to the configured deviation.
            mImgCapModel.setDegree(mImgCapModel.getMirroringProperties().mDeviationAngle % 360);

            if (mWPSClient.getStatus() == WPSManager.STATUS.STATUS_PLAY_IMAGE)
            {
                playInCurrentState(getCurrentSplitArea());
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The same rules as onTopUp, with 180 degrees added to the deviation.
     */
    @Override
    public boolean onBottomUp()
    {
        if (mImgCapModel.getMirroringProperties().bUseKitkat264)
        {
            return true;
        }
        else if (!WPSGlobal.mRotating && !mImgCapModel.selfHandleOrientation())
        {
            Log.i("AWSENDER_VM", "[MirroringVM] Detect auto rotate degree: 180");
            // Example: a deviation of 270 gives (270 + 180) % 360 = 90.
            mImgCapModel.setDegree((mImgCapModel.getMirroringProperties().mDeviationAngle + 180) % 360);

            if (mWPSClient.getStatus() == WPSManager.STATUS.STATUS_PLAY_IMAGE)
            {
                playInCurrentState(getCurrentSplitArea());
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The same rules as onTopUp, with 270 degrees added. Left up adds 90, so the two sides are
     * mirror images.
     */
    @Override
    public boolean onRightUp()
    {
        if (mImgCapModel.getMirroringProperties().bUseKitkat264)
        {
            return true;
        }
        else if (!WPSGlobal.mRotating && !mImgCapModel.selfHandleOrientation())
        {
            Log.i("AWSENDER_VM", "[MirroringVM] Detect auto rotate degree: 270");
            mImgCapModel.setDegree((mImgCapModel.getMirroringProperties().mDeviationAngle + 270) % 360);

            if (mWPSClient.getStatus() == WPSManager.STATUS.STATUS_PLAY_IMAGE)
            {
                playInCurrentState(getCurrentSplitArea());
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The same rules as onTopUp, with 90 degrees added to the deviation.
     */
    @Override
    public boolean onLeftUp()
    {
        if (mImgCapModel.getMirroringProperties().bUseKitkat264)
        {
            return true;
        }
        else if (!WPSGlobal.mRotating && !mImgCapModel.selfHandleOrientation())
        {
            Log.i("AWSENDER_VM", "[MirroringVM] Detect auto rotate degree: 90");
            // Example: a deviation of 270 gives (270 + 90) % 360 = 0.
            mImgCapModel.setDegree((mImgCapModel.getMirroringProperties().mDeviationAngle + 90) % 360);

            if (mWPSClient.getStatus() == WPSManager.STATUS.STATUS_PLAY_IMAGE)
            {
                playInCurrentState(getCurrentSplitArea());
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

////////////////////////////////////////////////////////////////////
// ImageCapModel.ScreenCapListener
////////////////////////////////////////////////////////////////////
    private ImageCapModel.ScreenCapListener mScreenCapListener = new ImageCapModel.ScreenCapListener()
    {
        // Sends each captured block while mirroring: format 7 as H.264, anything else as JPEG at
        // the negotiated size. Only MOPV1 centers the block. Send results are not passed back, and
        // the method returns 0.
        @Override
        public int onScreenChanged(ImageBlock imgBlock, byte[] pixels)
                throws WPSException
        {
            if (mIsMirroring)
            {
                if (mImgCapModel.getCodecFormat() == 7)
                {
                    sendH264Image(imgBlock);
                }
                else
                {
                    boolean centerImage = mBaseStationProperty.ProtocolType == MOPV1_PROTOCOL;

                    sendJpegImage(imgBlock, mImgCapModel.getMirroringProperties().nQuality,
                            mNegWidth.get(0), mNegHeight.get(0), mImgCapModel.getPixelFormat(), mImgCapModel.getBitPerPixel(), centerImage);
                }
            }

            return 0;
        }

        // Any start error leads to a stop. The stop is requested from a new thread, so the capture
        // callback is not blocked, and the error code is not inspected.
        @Override
        public int onStartError(int errorCode)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    stopMirroring();
                }
            }.start();

            return 0;
        }
    };

////////////////////////////////////////////////////////////////////
// AudioCapModel.AudioCapListener
////////////////////////////////////////////////////////////////////
    private AudioCapModel.AudioCapListener mAudioCapListener = new AudioCapModel.AudioCapListener()
    {
        // Sends audio only while mirroring. Under the unified protocol each buffer is first
        // resampled by mSampleRateConverter. It returns the sender's result, or 0 when not
        // mirroring.
        @Override
        public int onGotAudioData(byte[] data, int length, int timestamp)
        {
            int ret = 0;
            if (mIsMirroring)
            {
                if (mBaseStationProperty.ProtocolType == UNIFIED_PROTOCOL)
                {
                    byte []down_buf = null;
                    down_buf = mSampleRateConverter.SRC(data, length);
                    ret = mSenderUtil.sendAudio(down_buf, down_buf.length , timestamp);
                }
                else
                {
                    ret = mSenderUtil.sendAudio(data, length , timestamp);
                }
            }
            return ret;
        }
    };

////////////////////////////////////////////////////////////////////
// WPSListener
////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // do nothing
    }

    /**
     * A negative warning type skips the start. Otherwise mirroring starts with the split the
     * client adapter holds.
     */
    @Override
    public void onLoginDone(String csID, WPSManager.STATUS curState, int warningType)
    {
        if (warningType < 0)
            return;

        this.startMirroring(mWPSClient.getCurrentSplitArea());
    }

    @Override
    public void onLogOutDone()
    {
        stopMirroring();
    }

    /**
     * Both play-done callbacks only post message 4 to the caller's handler.
     */
    @Override
    public void onStartPlayImageDone(boolean success, Exception e, int codecFormat)
    {
        mHandler.sendEmptyMessage(4);
    }

    @Override
    public void onStopPlayImageDone(boolean success, Exception e)
    {
        mHandler.sendEmptyMessage(4);
    }

    @Override
    public void onRequestFullFrame()
    {
    }

    @Override
    public void onResolutionChanged(int width, int height)
    {
    }

    @Override
    public void onSendIBError()
    {
    }

    /**
     * Start, stop and connection-close events from the client are turned into queued requests on
     * the mirroring thread.
     */
    @Override
    public void onStartPlayImage(byte curSplit)
    {
        this.startMirroring(curSplit);
    }

    @Override
    public void onStopPlayImage()
    {
        this.stopMirroring();
    }

    @Override
    public void onConnectClose()
    {
        this.stopMirroring();
    }
}
