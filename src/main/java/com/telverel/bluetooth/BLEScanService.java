/*
 * Android service that keeps looking for the nearest matching BLE device and stores it in
 * MOPGlobal.mBleDevice. On create it checks that Bluetooth is on, initialises BLECentral2 and
 * registers a result callback. Each start command either scans back to back, starting a new scan
 * after every result, or, when the intent's "value" extra is non-zero, scans on a timer every that
 * many minutes. A result whose strongest median RSSI is -90 or better becomes the selected device
 * and notifies a one-shot listener. The service stops itself when Bluetooth is off, BLE is
 * unsupported, or ten attempts in a row to start a scan throw.
 */
package com.telverel.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BLEScanService extends Service{

    /* scan interval in minutes.
        0 means a new scan is started after every result. */
	private int mScanTimer;
	private boolean isSupportBLE;
	private BLECentral2 mBleCentral;
	private Timer mTimerSchedule;
	private TimerTask mTask;
	private int mScanFail;
	
	public BLEScanService() {
		super();
		mBleCentral = null;
		isSupportBLE = false;
		mTimerSchedule = null;
		mTask = null;
		mScanFail = 0;
		mScanTimer = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override  
	public void onCreate() {  

		Log.d("AWSENDER","===============BLE Scan Service Create===============");
		if (!BLECentral2.isEnableBluetooth()){     
			Log.d("AWSENDER","Bluetooth doesn't enable. Stop BLE Scan Service.");
			isSupportBLE = false;
			stopSelf();
		}else { 
			mBleCentral = BLECentral2.getInstance(getApplicationContext());
			int result = mBleCentral.init(getApplicationContext());
			MOPGlobal.mBleDevice = null;

			Log.d("AWSENDER","===============BLE Scan Service init="+result+"===============");
			switch (result) {
			case 0:
				isSupportBLE = true;
				mBleCentral.setScanResultCallback(mScanCallback);
				break;
			case -1:  //no BluetoothManager
				Log.d("AWSENDER","Device doesn't support Bluetooth!");
				isSupportBLE = false;
				stopSelf();
				break;
			case -2:	//BLE NOT SYSTEM_FEATURE
				Log.d("AWSENDER","Device support Bluetooth but doesn't support BLE!");
				isSupportBLE = false;
				stopSelf();
				break;
			default:
				Log.d("AWSENDER","Device doesn't support BLE!");
				isSupportBLE = false;
				stopSelf();
			}
		}
	}

    public interface BLEServiceListener {
        public void onBLEScanFinished();
    }

    /**
     * Static, so a listener set through any instance is shared; it is cleared after its first
     * notification and on destroy.
     */
    private static BLEServiceListener mBLEScanListener;

    public void setBLEScanListener(BLEServiceListener listener) {
        mBLEScanListener = listener;
    }

	@Override  
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId); 
		// A repeated start command cancels the previous timer, so periodic scans from earlier
		// commands do not pile up.
		if (mTimerSchedule != null) {
			mTimerSchedule.cancel();
		}
		mTimerSchedule = new Timer();

		if (intent!= null){
			mScanTimer = intent.getIntExtra("value", 0);
		} else {  //service killed.
			mScanTimer = 0;
		}

		Log.d("AWSENDER","===============BLE Scan Service Start, timer="+mScanTimer+"===============");

		if (mScanTimer == 0) {
			startScan();
		} else {
			if (mTask!=null){
				mTask.cancel();
			}

			mTask = new TimerTask() {
				public void run() {
					startScan();
				}
			};

			// With a value of 5, the first scan runs after 60 000 ms and then every 300 000 ms.
			mTimerSchedule.schedule(mTask, 60 * 1000, mScanTimer * 60 * 1000);
		}
	}

	public void onDestroy() {
		isSupportBLE = false;
		MOPGlobal.mBleDevice = null;

		if (mTimerSchedule != null) {
			mTimerSchedule.cancel();
		}
		mBLEScanListener = null;

		Log.d("AWSENDER","===============BLE Scan Service Destroy===============");
	}  	

	BLECentral2.ScanResultCallback mScanCallback = new BLECentral2.ScanResultCallback() {
		@Override
		public void scanResult(ArrayList<BLECentral2.BleDeviceInfo> scannedList) {
			// The list is sorted strongest first, so only the entry at index 0 is tested against
			// -90; -92 counts as a failure.
			if (scannedList.size()==0 || scannedList.get(0).rssi.get(0) < -90){
				Log.i("AWSENDER","BLEScanService BLE scan result = fail.");
				// In timer mode no new scan is started here; the next timer tick starts it.
				if (mScanTimer == 0) {
					startScan();
				}
			}
			else{
				Log.i("AWSENDER","BLEScanService BLE scan result = success.");
				mScanFail = 0;
				MOPGlobal.mBleDevice = scannedList.get(0);
                if (mBLEScanListener != null) {
                    mBLEScanListener.onBLEScanFinished();
                    mBLEScanListener = null;
                }

                if (mScanTimer == 0) {
                    startScan();
                }
			}
		}
	};

	private void startScan() {
		if (isSupportBLE && BLECentral2.isEnableBluetooth()){
			int i = 0;
			// Retries up to ten times only when starting the scan throws; the first start that
			// returns normally breaks out with i below 10.
			for (i=0; i<10; i++) {
				try {
					Log.d("AWSENDER","===============BLE Scan Service Start Scan===============");
					mBleCentral.startScanBLE(4*1000);
					break;
				} catch(Exception e) {
					Log.d("AWSENDER","===============BLE Scan Service exception===============");
					e.printStackTrace();
				}
			}
			if (i>=10){
				Log.i("AWSENDER","BLEScanService BLE scan exception over 10 times, stop service.");
				MOPGlobal.mBleDevice = null;
				isSupportBLE = false;

				// The timer exists only in periodic mode, and cancelling it stops later ticks from
				// trying to scan after the service stops.
				if (mScanTimer != 0) {
					mTimerSchedule.cancel();
				}
				stopSelf();
			}
		} else {
			Log.i("AWSENDER","BLEScanService bluetooth is disable or not support BLE scan, stop service.");
			MOPGlobal.mBleDevice = null;
			isSupportBLE = false;

			if (mScanTimer != 0) {
				mTimerSchedule.cancel();
			}
			stopSelf();
		}
	}

}
