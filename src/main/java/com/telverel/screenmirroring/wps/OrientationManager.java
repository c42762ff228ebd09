/*
 * Polls the default display's rotation on a background thread every 50 ms and posts each reading
 * to a Handler. The Handler maps the reading to a side and calls the listener only after that side
 * has been seen more than twice while it differs from the accepted side. All state is static, so
 * one listener and one polling thread exist at a time: startListening replaces any earlier session
 * and stopListening ends it. getCurrentDegree converts the latest reading into degrees, not the
 * accepted one.
 */
package com.telverel.screenmirroring.wps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.telverel.mirrorop.presenter.MainApplication;

import java.util.concurrent.TimeUnit;

public class OrientationManager{

	private static boolean supported;
	private static volatile boolean running = false;

	enum Side { 
		 TOP 
		,BOTTOM 
		,LEFT 
		,RIGHT 
	};
	
	/**
	 * currentSide is overwritten on every message, even before the listener accepts it. oldSide
	 * changes only when a callback returns true, and it persists across start/stop sessions.
	 */
	private static Side oldSide, currentSide;
	private static OnOrientationChangedListener listener;
	private static OrientationHandler mOrientationHandler;
	private static Thread mMonitorThread=null;

	/**
	 * Starts polling the display rotation.
	 * 
	 * @param listener The Listener will be called when orientation is changed. 
	 */
	public static void startListening(OnOrientationChangedListener listener, Context context) {
		// Stopping first lets any earlier polling thread end, or its 5 s wait expire, before the
		// shared handler and flag are replaced.
		stopListening();
		OrientationManager.listener = listener;
		// A Handler built without a Looper argument binds to the calling thread's Looper. This
		// call must therefore come from a thread that has a Looper, and listener callbacks run on
		// that thread.
		mOrientationHandler=new OrientationHandler();
		running=true;
		mMonitorThread = new Thread(){
			@Override
			public void run(){
				Display display = ((WindowManager)MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				while (running) {
					int rotation=display.getRotation();
					Message m=new Message();
					Bundle b=new Bundle();
					b.putInt("rotation", rotation);
					m.obj=b;
					mOrientationHandler.sendMessage(m);
					try {
						// An interrupt is only logged and does not end the loop; polling stops
						// only when running is cleared.
						TimeUnit.MILLISECONDS.sleep(50);//should get rotation period of 50ms
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mMonitorThread.start();
	}

	/**
	 * Stops listening and waits for the polling thread to end.
	 */
	public static void stopListening() {
		running=false;
		try {
			if (mMonitorThread!=null) {
				// The thread sees running as false at its next loop check, which comes after at
				// most one 50 ms sleep.
				mMonitorThread.join(5000);
			}
			mOrientationHandler=null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the orientation listener is listening.
	 * 
	 * @return true if listening, false otherwise.
	 */
	public static boolean isListening() {
		return running;
	}

	/**
	 * Check if device supports orientation listener.
	 * 
	 * @return true if device supports orientation listener, false otherwise.
	 */
	public static boolean isSupported() {
		// Always reports true.
		supported = true;
		return supported;
	}
	
	private static class OrientationHandler extends Handler{
		/**
		 * Scores belong to each handler, so every startListening begins counting from zero. With
		 * threshold 2, a new side needs three readings: after TOP is accepted, three ROTATION_90
		 * polls raise rightScore to 1, 2 and 3, and the third poll calls onRightUp.
		 */
		short topScore=0,bottomScore=0,leftScore=0,rightScore=0;
		short threshold=2;
		@Override
		public void handleMessage(Message msg) {
			switch (((Bundle)msg.obj).getInt("rotation")) {
			case Surface.ROTATION_270:
				currentSide = Side.LEFT;
				break;
			case Surface.ROTATION_90:
				currentSide = Side.RIGHT;
				break;
			case Surface.ROTATION_180:
				currentSide = Side.BOTTOM;
				break;
			case Surface.ROTATION_0:
				currentSide = Side.TOP;
				break;
			}
			// If a callback returns false, the score keeps growing and the callback is asked again
			// on each later reading of that side. Any reading of the accepted side resets all
			// scores, which discards short flickers.
			if(currentSide != null && !currentSide.equals(oldSide)){
				switch (currentSide) {				
				case BOTTOM:
					bottomScore++;
					if(bottomScore>threshold){
						if(listener.onBottomUp()){
							oldSide = currentSide;
							resetScore();							
						}
					}
					break;
				case LEFT:
					leftScore++;
					if(leftScore>threshold){
						if(listener.onLeftUp()){
							oldSide = currentSide;
							resetScore();							
						}
					}
					break;
				case RIGHT:
					rightScore++;
					if(rightScore>threshold){
						if(listener.onRightUp()){
							oldSide = currentSide;
							resetScore();							
						}
					}
					break;
				case TOP:
					topScore++;
					if(topScore>threshold){
						if(listener.onTopUp()){
							oldSide = currentSide;
							resetScore();							
						}
					}
					break;		
				}				
			}else if(currentSide != null && currentSide.equals(oldSide)){
				resetScore();
			}						
		}
		private void resetScore(){
			topScore=0;
			bottomScore=0;
			leftScore=0;
			rightScore=0;			
		}
	}

	public static int getCurrentDegree() {
		// ROTATION_270 (LEFT) maps to 90 degrees and ROTATION_90 (RIGHT) maps to 270. Before any
		// message has been handled, currentSide is null and the result is 0.
		int degree = 0;  
		if(currentSide != null){
			switch (currentSide) {				
			case BOTTOM:
				degree = 180;	
				break;
			case LEFT:
				degree = 90;
				break;
			case RIGHT:
				degree = 270;
				break;				
			default:
				degree = 0;
				break;		
			}				
		}		
		return degree;
	}
}
