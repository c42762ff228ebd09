/*
 * Decodes an image file into a downsampled RGB_565 bitmap, turns it upright from its EXIF
 * orientation plus an extra per-file angle, and can stretch the call to a minimum duration.
 * bitmapGen drives the work: it waits briefly for the file to appear, asks calculateInSampleSize
 * for an even downsampling factor, and decodes through decodeJpgStream. It then hands the result
 * to convertBmpToARGB and ChangePicOrientation, each of which recycles its input once it has built
 * a replacement. Decode failures and exceptions inside bitmapGen's main try are logged and turned
 * into a null return.
 */
package com.telverel.file;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class BitmapUtil {
	/**
	 * Set afresh on every bitmapGen call; because bitmapGen is synchronized, one call's reader is
	 * not overwritten by another while in use.
	 */
	ExifInterface exifReader;
	private static BitmapUtil sBitmapUtil = null;
	private BitmapUtil() {
		sBitmapUtil = BitmapUtil.this;
	}
	
	/**
	 * The constructor stores itself in sBitmapUtil, so the first call creates the instance and
	 * later calls get that same one.
	 */
	public static BitmapUtil getInstance() {
		return sBitmapUtil != null ? sBitmapUtil : new BitmapUtil();
	}
	
	/**
	 * Returns null when decoding fails. Being synchronized serializes callers, including the
	 * optional wait at the end, so a long waittime also delays other callers.
	 */
	@SuppressLint("NewApi")
	public synchronized Bitmap bitmapGen(final String filePath, final int reqWidth, final int reqHeight, final int waittime, HashMap<String, Integer> mRotations){
		long time = System.currentTimeMillis();
		Bitmap bitmap = null;
		File file = null;
		file = new File(filePath);
		int retryCount = 0;
		// Waits at most 3 x 300 ms for the file to exist and be non-empty, then decodes anyway; a
		// file that is still missing ends in the FileNotFoundException branch.
		final int BE_RETRY_LIMIT = 3;		// Retry 3 times. Fail to decode the file if over.
		while ( (file.exists() == false) || (file.length() <= 0))	{
			if (retryCount < BE_RETRY_LIMIT)	{
				try {
					TimeUnit.MILLISECONDS.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	 	
			}	else	break;
			retryCount++;
		}
		int options = calculateInSampleSize(filePath, reqWidth, reqHeight);
		Options opt = new BitmapFactory.Options();
		try {
			opt.inSampleSize = options;
			// With inScaled off the decoder does no density scaling, so only inSampleSize shrinks
			// the image; RGB_565 halves memory per pixel compared with ARGB_8888, but the decoder
			// treats it only as a preference.
			opt.inScaled = false;
			opt.inPreferredConfig = Config.RGB_565;
			bitmap = decodeJpgStream(filePath, opt);
			// Some images still decode as RGBA_F16 despite the preference, and those are copied to
			// ARGB_8888. A null decode result fails at its first use and lands in the generic
			// catch.
			if ( (Build.VERSION.SDK_INT >= 26) && (bitmap.getConfig() == Config.RGBA_F16) )	{
				bitmap = convertBmpToARGB(bitmap);
			}
			// If it needs to rotate a picture. 
			int rotateAngle = 0;
			try { 
				exifReader= new ExifInterface(filePath);
			} catch (IOException e) { 
				exifReader = null;
				e.printStackTrace(); 
			}

			// A value of -1 (no reader or no tag) leaves rotateAngle at 0, as do UNDEFINED and
			// NORMAL and any flip or transpose value, since the switch lists none of them.
			int orientation = (exifReader == null) ? -1 : exifReader.getAttributeInt ( 
				ExifInterface.TAG_ORIENTATION, 
					-1);
			boolean rotate = true;
			rotate &= (orientation != ExifInterface.ORIENTATION_UNDEFINED);
			rotate &= (orientation != ExifInterface.ORIENTATION_NORMAL);

			if (rotate) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: 
					rotateAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270: 
					rotateAngle = 270;
					break;
				}
			}	 

			// The map holds an extra user rotation per path, and a path not yet present is stored
			// with 0 as a side effect. Example: EXIF ROTATE_90 plus a stored 270 gives (90 + 270)
			// % 360 = 0, so no rotation is done.
			if (mRotations != null) {
				if (mRotations.get(filePath) == null) {
					mRotations.put(filePath, 0);
				}
				rotateAngle = (rotateAngle + mRotations.get(filePath)) % 360;
			}
			if (rotateAngle % 360 != 0){
				bitmap = ChangePicOrientation(bitmap, rotateAngle);
			}

			
			Log.i("AWSENDER", "ImageLoader::bitmapGen() the bitmap final size is "+bitmap.getWidth()+"*"+bitmap.getHeight());
		} catch (FileNotFoundException e) {
			Log.w("AWSENDER", "ImageLoader bitmapGen the file doesn't exists file = " + filePath);
			return null;
		} catch (OutOfMemoryError e) {
			System.gc();
			Log.e("AWSENDER", "ImageLoader::bitmapGen() GenBitmap outOfMemory ");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AWSENDER", "ImageLoader::bitmapGen() GenBitmap Exception " + e);
			return null;
		}
		Log.d("AWSENDER","ImageLoader::bitmapGen() width ="+ bitmap.getWidth() +" height = "+bitmap.getHeight());
		// Stretches the whole call, counted from entry, to at least waittime ms by polling every
		// 50 ms; a decode that already took longer returns at once.
		if (waittime != 0) {
			while ((System.currentTimeMillis() - time ) < waittime) {
				try {
					TimeUnit.MILLISECONDS.sleep(50);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns 1 when either requested size is 0, or when the image area is no larger than
	 * reqWidth*reqHeight. Otherwise it takes the larger of the rounded width and height ratios and
	 * raises an odd result by one. Example: 3000x2000 against 1000x1000 gives ratios 3 and 2, so
	 * scale 3, which is returned as 4; 4000x3000 gives 4 and 3 and returns 4.
	 */
	public static int calculateInSampleSize(String filePath, int reqWidth, int reqHeight) {
		final int fixedSize = reqWidth*reqHeight;
		int scale = 1;
		if(fixedSize == 0)
			return 1;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the header dimensions and MIME type, without allocating pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);
		int imageHeight = o.outHeight;
		int imageWidth = o.outWidth;
		String imageType = o.outMimeType;
		
		Log.d("AWSENDER", "ImageLoader::calculateInSampleSize() " +
				"imageWidth = " + imageWidth + 
				" imageHeight = " + imageHeight +
				" reqWidth = " + reqWidth +
				" reqHeight = " + reqHeight +
				" imageType = " + imageType);
		
		if(imageWidth*imageHeight > fixedSize) {
			final int widthRatio = (imageWidth> reqWidth)? Math.round((float) imageWidth / (float) reqWidth) : 1;
			final int heightRatio = (imageHeight> reqHeight)? Math.round((float) imageHeight / (float) reqHeight) : 1;
			if (widthRatio >= heightRatio) {
				scale = widthRatio;
			} else {
				scale = heightRatio;
			}			
			if (scale >= 1 && (scale % 2 != 0)) {
				scale++;
			}
		}
		return scale;
	}
	
	/**
	 * Returns a new rotated bitmap and recycles the input, so callers must use only the return
	 * value. On null input or out of memory it returns null and leaves the input unrecycled.
	 */
	public Bitmap ChangePicOrientation(Bitmap bitmap, int rotateAngle) {
		Matrix matrix = new Matrix();
		matrix.setRotate(0);
		if (rotateAngle % 360 != 0) {
			matrix.setRotate(rotateAngle);
		}
		Bitmap resizedBM = null;
		try {
			if (bitmap != null) {
				resizedBM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
	
			if (resizedBM != null) {
				bitmap.recycle();
			} else {
				Log.i("AWSENDER", "ImageLoader:: ChangePicOrientation, resizedBM == null.");
			}
		} catch (OutOfMemoryError eom) {
			Log.i("AWSENDER", "ImageLoader:: ChangePicOrientation, create resized bitmap out of memory.");
		}
		return resizedBM;
	}
	
	/**
	 * Copies into a mutable ARGB_8888 bitmap and recycles the source only when the copy succeeds;
	 * on failure it returns null and the source stays usable.
	 */
	public Bitmap convertBmpToARGB(Bitmap bitmap) {
		Bitmap ARGBBitmap = null;
		try {
			if (bitmap != null) {
				ARGBBitmap = bitmap.copy(Config.ARGB_8888, true);
			}
			if (ARGBBitmap != null) {
				bitmap.recycle();
			} else {
				Log.i("AWSENDER", "BitmapUtil:: convertBmpToARGB, convertBM == null.");
			}
		} catch (Exception e) {
			Log.i("AWSENDER", "BitmapUtil:: convertBmpToARGB failed. " + e.getLocalizedMessage());
		}
		return ARGBBitmap;
	}
	
	/**
	 * A missing file is logged and rethrown, so bitmapGen's FileNotFoundException branch returns
	 * null; the stream is closed in finally whether or not decoding succeeds.
	 */
	private Bitmap decodeJpgStream(final String file, final BitmapFactory.Options opt) throws FileNotFoundException{
		File f = null;
		FileInputStream fis;
		try {
			f = new File(file);
			fis =  new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log.e("AWSENDER", "ImageLoader::decodeJpgStream() the file is not exists file = "+f.getPath());
			throw e ; 
		} catch (OutOfMemoryError e){
			Log.e("AWSENDER", "ImageLoader::decodeJpgStream() Out of Memory");
			throw e;
		}
		try {
			return BitmapFactory.decodeStream(fis, null, opt);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
