/*
 * Base frame-buffer capture type whose lifecycle and setting methods are empty defaults, so a
 * concrete capture source has to override them. For example, Open returns 0, Start returns true
 * and GetStatus reports STATUS_STOP. It holds one-element arrays that describe the buffer layout,
 * and GetFbColorFormat reads them to map bit depth and channel offsets to a numeric format code.
 * Two static helpers move pixel rows between a full frame buffer and a packed rectangle.
 * CopyImageBuffer writes a packed rectangle into the frame. NoMask, which IBMask also reaches,
 * extracts a rectangle from the frame into a packed buffer.
 */
package com.telverel.screenmirroring.wps;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.telverel.screenmirroring.mvvm.ImageCapModel;
import com.telverel.screenmirroring.mvvm.MirroringProperties;
import com.telverel.util.Size;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSManager;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class FrameBufferBase{

    /**
     * Layout values are one-element arrays that are read only at index 0. The constructor leaves
     * them null, so they must be assigned before GetFbColorFormat runs, or indexing them throws
     * NullPointerException.
     */
    protected long[] smem_len;			// based on bytes
    protected long[] line_length;		// based on bytes
    protected int[] xres;				// frame buffer width
    protected int[] yres;				// frame buffer height, virtual_yres
    protected long[] xoffset;
    protected long[] yoffset;
    protected int[] bits_per_pixel;
    /**
     * Bit positions of the red, green and blue channels inside one pixel. GetFbColorFormat matches
     * them against fixed layouts.
     */
    protected int[] roffset;
    protected int[] goffset;
    protected int[] boffset;

    public enum FB_STATUS
    {
        STATUS_STOP,
        STATUS_PLAY,
        STATUS_PAUSE
    }

    /**
     * NoMask gives CF_UNKNOW and both 16BPP values 2 bytes per pixel, and gives the three 32BPP
     * values 4 bytes per pixel.
     */
    public static enum COLOR_FORMAT
    {
        CF_UNKNOW,

        CF_16BPP_0555,
        CF_16BPP_565,

        CF_32BPP_0888,
        CF_32BPP_8888,
        CF_32BPP_X888,
    }

    public FrameBufferBase()
    {
        smem_len = null;
        line_length = null;
        xres = null;
        yres = null;
        xoffset = null;
        yoffset = null;
        bits_per_pixel = null;

        roffset = null;
        goffset = null;
        boffset = null;
    }

    /**
     * Base version ignores every argument and returns 0 without throwing.
     */
    public int Open(WPSManager.WPSProxy pxyWPS, MirroringProperties cfgProperties, ImageCapModel.ScreenCapListener screenCapListener, byte[] byRfbPixelFormat, int nWidth, int nHeight)
            throws WPSException{
        return 0;
    }

    public void Close(){
    }

    public boolean Start(byte byCompress) throws WPSException{
        return true;
    }

    public void Pause(){

    }
    public void Resume(){

    }

    public void RefreshScreen() throws WPSException{

    }

    public void SetColorFormat(COLOR_FORMAT format){

    }
    public void Set16BitRGB(boolean bEnable){

    }
    public void SetBitCount(short wBitCount){

    }
    public void SetMaxFPS(int wFPS){

    }
    public void SetMaxFrameTime(int dwMieSec){

    }
    public void SetSelectFmt(IBClient.IB_FORMAT enumFormat){

    }
    public void SetCursorMode(boolean bEnabled){

    }
    public void SetRectDist(int dwDist){

    }
    public void SetRotateDegree(int nDegree){

    }

    public void SetCursorPosition(Point ptLocation){

    }

    public void GetFrameBufSize(IntBuffer width, IntBuffer height){

    }

    public FB_STATUS GetStatus(){
        return FB_STATUS.STATUS_STOP;
    }

    public void GetWindowSize(IntBuffer width, IntBuffer height){

    }

    public void SetWindowCapture(View cameraView) {
    }

    public int GetFbColorFormat(){
        // Checks six exact layouts in order. At 16 bpp, red 0, green 5, blue 11 gives 0, and the
        // mirrored order gives 1. At 32 bpp, red/green/blue offsets of 0/8/16 give 2, 16/8/0 give
        // 3, 8/16/24 give 4 and 24/16/8 give 5.
        if (16 == bits_per_pixel[0] && roffset[0] == 0 && goffset[0] == 5 && boffset[0] == 11)
        {
            return 0;
        }
        else if (16 == bits_per_pixel[0] && boffset[0] == 0 && goffset[0] == 5 && roffset[0] == 11)
        {
            return 1;
        }
        else if (32 == bits_per_pixel[0] && roffset[0] == 0 && goffset[0] == 8 && boffset[0] == 16)
        {
            // for 0x000000FF 0x0000FF00 0x00FF0000: rfbPF.redShift = 0; rfbPF.greenShift = 8; rfbPF.blueShift = 16;
            return 2;
        }
        else if (32 == bits_per_pixel[0] && boffset[0] == 0 && goffset[0] == 8 && roffset[0] == 16)
        {
            // for 0x000000FF 0x0000FF00 0x00FF0000: rfbPF.redShift = 16; rfbPF.greenShift = 8; rfbPF.blueShift = 0;
            return 3;
        }
        else if (32 == bits_per_pixel[0] && roffset[0] == 8 && goffset[0] == 16 && boffset[0] == 24)
        {
            // for 0x0000FF00 0x00FF0000 0xFF000000: rfbPF.redShift = 8; rfbPF.greenShift = 16; rfbPF.blueShift = 24;
            return 4;
        }
        else if (32 == bits_per_pixel[0] && boffset[0] == 8 && goffset[0] == 16 && roffset[0] == 24)
        {
            // for 0x0000FF00 0x00FF0000 0xFF000000: rfbPF.redShift = 24; rfbPF.greenShift = 16; rfbPF.blueShift = 8;
            return 5;
        }
        else
        {
            // Fallback when no layout matches: 16 bpp returns 1 and 32 bpp returns 2. Any other
            // depth returns 0 after logging an error, so the method never throws for an unmatched
            // layout.
            int nColorFormat = 0;	//default: 0
            Log.w("AWSENDER", String.format("DLCapCore:: Frame buffer color foramt unknown: red-off: %d, green-off: %d, blue-off: %d", roffset[0], goffset[0], boffset[0]));
            if (16 == bits_per_pixel[0])
            {
                nColorFormat = 1;
                Log.i("AWSENDER", "DLCapCore:: Auto set to BGR565");
            }
            else if (32 == bits_per_pixel[0])
            {
                nColorFormat = 2;
                Log.i("AWSENDER", "DLCapCore:: Auto set to RGBA8888");
            }
            else
            {
                Log.e("AWSENDER", "DLCapCore:: Unknown color format and incompatible color depth will cause a fatal error soon!");
            }
            return nColorFormat;
        }
    }

    /**
     * The source holds the rectangle packed row after row with no padding. The destination is the
     * whole frame, with a row stride of FrameBuffSize.cx pixels. Bytes per pixel come from integer
     * division by 8.
     */
    static void CopyImageBuffer(/*__in*/ byte[] pby_src, /*__out*/  byte[] pby_dst, /*__in*/  Rect rectDraw, /*__in*/  Size FrameBuffSize, /*__in*/  int nBitsPerPixel)
    {
        //im this code, nBitsPerPixel should be 16,24 or 32.
        int nBytesPerPixel = nBitsPerPixel/8;
        // Edges are inclusive, so a row spans right - left + 1 pixels. Example at 32 bpp in a
        // frame 10 pixels wide, with left 2, top 1, right 4, bottom 2: each packed row is 12 bytes
        // and a frame row is 40 bytes. The first destination offset is (2 + 1*10)*4 = 48, so the
        // two rows land at 48 and 88 while the source moves from 0 to 12.
        int nLineSize = (rectDraw.right - rectDraw.left + 1) * nBytesPerPixel;
        int nFrameLineSize = (FrameBuffSize.cx * nBytesPerPixel);

        int nOffset_src = 0;
        int nOffset_Dst = (rectDraw.left + (rectDraw.top * FrameBuffSize.cx)) * nBytesPerPixel;

        for (int yy = rectDraw.top; yy <= rectDraw.bottom; yy++)
        {
            System.arraycopy(pby_src, nOffset_src, pby_dst, nOffset_Dst, nLineSize);
            nOffset_src += nLineSize;
            nOffset_Dst += nFrameLineSize;
        }
    }

    /**
     * Inverse of CopyImageBuffer: it reads the rectangle out of the full-frame array and writes it
     * packed into the buffer's backing array, starting at its array offset. The buffer must be
     * array-backed and writable, because array() throws otherwise. The buffer's position is not
     * moved.
     */
    static void NoMask(/*__out*/  ByteBuffer pMaskBits,
                                    /*__in*/   byte[] pPixelsBits,
                                    /*__in*/   Size FrameBuffSize,
                                    /*__in*/   Rect rectDraw,
                                    /*__in*/   COLOR_FORMAT cfColorFormat)
    {
        int nBytesPerPixel = 2;
        switch (cfColorFormat)
        {
            case CF_UNKNOW:	// for unknown, we assue it is the RGB565
            case CF_16BPP_0555:
            case CF_16BPP_565: nBytesPerPixel = 2; break;
            case CF_32BPP_0888:
            case CF_32BPP_8888:
            case CF_32BPP_X888: nBytesPerPixel = 4; break;
        }

        int nFrameLineSize = (FrameBuffSize.cx * nBytesPerPixel);
        int nLineSize = (rectDraw.right - rectDraw.left + 1) * nBytesPerPixel;

        byte[] pDestPixelsBuffer = pMaskBits.array();
        int nOffset_Dst = pMaskBits.arrayOffset();
        // The source starts at the rectangle's top-left pixel and advances by a full frame row,
        // while the destination advances by one packed row.
        int nOffset_pby_src = (rectDraw.left + (rectDraw.top * FrameBuffSize.cx)) * nBytesPerPixel;

        for (int yy = rectDraw.top; yy <= rectDraw.bottom; yy++)
        {
            System.arraycopy(pPixelsBits, nOffset_pby_src, pDestPixelsBuffer, nOffset_Dst, nLineSize);
            nOffset_pby_src += nFrameLineSize;
            nOffset_Dst += nLineSize;
        }
    }

    public static void IBMask(/*__out*/  ByteBuffer pMaskBits,
                              /*__in*/   byte[] pPixelsBits,
                              /*__in*/   Size FrameBuffSize,
                              /*__in*/   Rect rectDraw,
                              /*__in*/   COLOR_FORMAT cfColorFormat)
    {
        // Forwards unchanged to NoMask, so the output is a plain packed copy.
        NoMask(pMaskBits, pPixelsBits, FrameBuffSize, rectDraw, cfColorFormat);
    }

}
