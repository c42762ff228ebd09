/*
 * Finds nearby BLE advertisers whose device name equals scanName, pulls an encrypted packet out of
 * each matching raw scan record, decrypts it into an IPv4 address, a four-digit code and a name
 * fragment, and collects RSSI samples per device. Entries are keyed by Bluetooth address plus
 * decrypted IP, and name fragments from one- or two-packet advertisements are stitched into a
 * 48-byte name buffer. init must run before startScanBLE, since it sets mAdapter and, on Lollipop
 * and later, mScanCallback. When the scan time elapses the scan is stopped, each device's samples
 * are reduced to a median, and the list, strongest first, goes to the registered
 * ScanResultCallback.
 */
package com.telverel.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.util.OpenSSLDESJni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class BLECentral2 {
    static final String TAG = "PresentSense";
    private static BLECentral2 mBLECentral = null;
    BluetoothManager mManager;
    BluetoothAdapter mAdapter;
    Context mContext;
    String scanName;
    ArrayList<BleDeviceInfo> scannedDevicesList;  //after sorted
    ArrayList<BleDeviceInfo> allScanedDevicesList;  //original scan result
    Handler scanEndHandler;
    byte[] deviceName;

    int pkg_index, pkg_total, nameLength, packetLength, index;
    String decry_code, decry_ip;
    byte[] info, decry_name;

    LollipopScanCallback mScanCallback;
    ScanResultCallback mScanResultCallback;

    byte flag[] = new String("…").getBytes();

    /**
     * Stores itself in the static slot, so the first call to getInstance creates the shared object
     * and later calls return it.
     */
    private BLECentral2()
    {
        scanEndHandler = new Handler();
        mBLECentral = this;
    }


    public static BLECentral2 getInstance(Context context) {
        if(mBLECentral == null) {
            return new BLECentral2();
        } else {
            return mBLECentral;
        }
    }

    static public boolean isEnableBluetooth(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.isEnabled();
    }

    /**
     * Returns -1 when no BluetoothManager is available, -2 when the platform lacks the BLE
     * feature, and 0 otherwise. The feature check runs only while mManager is still null, so it
     * happens on the first call that gets a manager.
     */
    public int init(Context context) {
        if (mManager == null) {
            mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mManager == null) {
                return -1;
            } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return -2;
            }
        }

        if (mAdapter == null) {
            mAdapter = mManager.getAdapter();
        }

        mContext = context;
        isBLEAvaliable = true;
        // Lollipop and later scan through BluetoothLeScanner with this callback object; older
        // releases use mLeScanCallback, so both paths reach AddDeviceToScanedList.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new LollipopScanCallback();
        }

        return 0;
    }


    private boolean isBLEAvaliable = false;
    public boolean isBLEAvaliable() {
        return isBLEAvaliable;
    }

    BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    AddDeviceToScanedList(device, rssi, scanRecord);
                }
            };

    /**
     * Parse state lives in instance fields, so it is reset at the start of every advertisement
     * before any of it is read.
     */
    void AddDeviceToScanedList(BluetoothDevice device, int rssi, byte[] scanRecord){

        pkg_index = 0; pkg_total = 0;nameLength = 0;packetLength = 0; index = 0;
        decry_code = ""; decry_ip = "";

        if (device!=null && device.getName()!= null && device.getName().equals(scanName)){
            String bles = new String(scanRecord);
            // The record is searched as text for the name; with the default name "PS", index + 2
            // lands on the byte just after the name, which holds the packet length.
            index = bles.indexOf(scanName);
            index += 2;

            packetLength = scanRecord[index]&0xFF;
            // The packet carries 10 bytes beyond the name part, so a packetLength of 20 leaves a
            // 10-byte name fragment and a 16-byte payload read from index + 5.
            nameLength = packetLength-10;
            // high nibble: packet count, low nibble: packet number
            pkg_total = scanRecord[(index+4)]>>4;
            // For example 0x21 gives total 2 and number 1. The shift is signed, so a byte with the
            // high bit set yields a negative total, which the check below rejects.
            pkg_index = scanRecord[(index+4)]&0x0f;
            if (packetLength<10 || nameLength<=0 || pkg_total<=0 || pkg_index<=0 || (packetLength+index)>scanRecord.length){
                Log.i(TAG,"PresentSense packet error");
                return;
            }

            // 4 bytes ip, 2 bytes code, then the name part
            info = new byte[6+nameLength];
            decry_name = new byte[nameLength];
            deviceName = new byte[48];

            System.arraycopy(scanRecord, index+5, info, 0, info.length);

            // Unused positions of a new name buffer stay as spaces, which keeps the 48-byte name
            // printable when only one fragment has arrived.
            Arrays.fill(deviceName, (byte)0x20);
            try{
                byte dst[] = AESDecryption(info);
                // The decrypted block must cover the 6 header bytes plus the whole name fragment,
                // or the advertisement is dropped.
                if (dst != null && dst.length >= 6+nameLength){
                    decry_ip = String.format("%d.%d.%d.%d", dst[0]&0xFF, dst[1]&0xFF, dst[2]&0xFF, dst[3]&0xFF);
                    // Each code byte is printed as two decimal digits, so bytes 7 and 42 give
                    // "0742".
                    decry_code = String.format("%02d%02d", dst[4]&0xFF, dst[5]&0xFF);
                    System.arraycopy(dst, 6, decry_name, 0, nameLength);
                } else {
                    Log.i(TAG,"PresentSense packet error");
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
                return;
            }

            int i;
            // A device counts as already seen only when both its Bluetooth address and its
            // decrypted IP match; a new IP from the same address makes a separate entry.
            for(i=0; i<allScanedDevicesList.size(); i++){
                if(device.getAddress().equals(allScanedDevicesList.get(i).device.getAddress()) &&
                        allScanedDevicesList.get(i).ipAddress.equals(decry_ip)){
                    allScanedDevicesList.get(i).rssi.add(rssi);
                    // A single-packet name replaces the stored buffer outright, while the first of
                    // several is written at offset 0 and the second of two at offset 16; any other
                    // packet only adds its RSSI sample.
                    if (pkg_total == 1 && pkg_index == 1) {
                        allScanedDevicesList.get(i).device_name = decry_name;
                    } else if (pkg_index == 1) {
                        System.arraycopy(decry_name, 0, allScanedDevicesList.get(i).device_name, 0, nameLength);
                    } else if (pkg_total == 2 && pkg_index == 2) {
                        System.arraycopy(decry_name, 0, allScanedDevicesList.get(i).device_name, 16, nameLength);
                    }
                    break;
                }
            }

            // The loop finished without a break, so no entry matched and a new one is created with
            // this first sample.
            if (allScanedDevicesList.size() == i){

                ArrayList<Integer> RssiList = new ArrayList<Integer>();
                RssiList.add(rssi);

                if (pkg_total == 1 && pkg_index == 1) {
                    System.arraycopy(decry_name, 0, deviceName, 0, nameLength);
                } else if (pkg_index == 1) {
                    System.arraycopy(decry_name, 0, deviceName, 0, nameLength);
                    // The flag bytes follow the first fragment so the gap before the second half
                    // is marked until it arrives.
                    System.arraycopy(flag, 0, deviceName, nameLength, flag.length);
                } else if (pkg_total == 2 && pkg_index == 2) {
                    // For a second fragment seen first, the flag sits just before offset 16, ahead
                    // of the fragment.
                    System.arraycopy(flag, 0, deviceName, 16-flag.length, flag.length);
                    System.arraycopy(decry_name, 0, deviceName, 16, nameLength);
                }

                // deviceName is reallocated on every parsed advertisement, so each new entry owns
                // its own buffer.
                allScanedDevicesList.add(new BleDeviceInfo(device,RssiList,decry_ip,decry_code,deviceName));
            }
        }
    }

    public class BleDeviceInfo{
        public BluetoothDevice device;
        public ArrayList<Integer> rssi;
        public String ipAddress;
        public String loginCode;
        public byte device_name[] = new byte[48];

        public BleDeviceInfo(BluetoothDevice dev, ArrayList<Integer> rs, String ip, String code,byte[] name) {
            device = dev;
            rssi = rs;
            ipAddress = ip;
            loginCode = code;
            device_name = name;
        }
    }

    /**
     * Starting a scan drops the results of any earlier one, then posts the end-of-scan work to run
     * after time milliseconds on the handler made in the constructor.
     */
    public void startScanBLE(String name, int time) {
        scanName = new String(name);

        scannedDevicesList = null;
        allScanedDevicesList = null;
        scannedDevicesList = new ArrayList<BleDeviceInfo>();
        allScanedDevicesList = new ArrayList<BleDeviceInfo>();

        scanEndHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                try{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // If stopping the scan throws, the Runnable returns early and the callback
                        // is not invoked for this scan.
                        mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } else {
                        mAdapter.stopLeScan(mLeScanCallback);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }

                if (!allScanedDevicesList.isEmpty()){
                    for(int j=0; j<allScanedDevicesList.size(); j++){
                        Collections.sort(allScanedDevicesList.get(j).rssi, new Comparator<Integer>(){
                            public int compare(Integer arg0, Integer arg1) {
                                if(arg0 > arg1)
                                    return -1;
                                else if(arg0 < arg1)
                                    return 1;
                                else
                                    return 0;
                            }
                        });//sorted desc
                    }
                }

                // reduce each device's rssi samples to their median
                for(int j=0; j<allScanedDevicesList.size(); j++) {
                    BleDeviceInfo temp = allScanedDevicesList.get(j);

                    int medianRssi=0;
                    ArrayList<Integer> RssiList = new ArrayList<Integer>();
                    // With samples sorted strongest first, three samples -50, -60, -70 give -60,
                    // and four samples -50, -60, -70, -80 give (-60 + -70) / 2 = -65. Integer
                    // division truncates toward zero, so -61 and -64 give -62. Every entry holds
                    // at least one sample, since it is created with one.
                    if (1==temp.rssi.size()%2) {
                        medianRssi = temp.rssi.get(temp.rssi.size()/2);
                    } else {
                        medianRssi = temp.rssi.get(temp.rssi.size()/2)+temp.rssi.get((temp.rssi.size()/2)-1);
                        medianRssi = medianRssi/2;
                    }
                    RssiList.add(medianRssi);

                    scannedDevicesList.add(new BleDeviceInfo(temp.device, RssiList, temp.ipAddress, temp.loginCode, temp.device_name));
                }

                // After this sort, index 0 is the device with the strongest median RSSI, which the
                // scan-result consumer relies on.
                Collections.sort(scannedDevicesList, new Comparator<BleDeviceInfo>(){
                    public int compare(BleDeviceInfo arg0, BleDeviceInfo arg1) {
                        if(arg0.rssi.get(0) > arg1.rssi.get(0))
                            return -1;
                        else if(arg0.rssi.get(0) < arg1.rssi.get(0))
                            return 1;
                        else
                            return 0;
                    }
                });//sorted desc

                for(int j=0; j<scannedDevicesList.size(); j++) {
                    Log.v(TAG,"scan result  "+scannedDevicesList.get(j).device.toString()+" ip = "
                            +scannedDevicesList.get(j).ipAddress+" rssi = "+scannedDevicesList.get(j).rssi.get(0)+
                            " name = "+new String(scannedDevicesList.get(j).device_name));
                }
            if (mScanResultCallback != null)
                mScanResultCallback.scanResult(scannedDevicesList);
            }
        }, time);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The filter list is empty, so every advertisement reaches the callback and matching
            // by name happens in AddDeviceToScanedList.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);// 扫描模式
            ScanSettings settings = builder.build();

            mAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
        } else {
            mAdapter.startLeScan(mLeScanCallback);
        }
    }

    public void startScanBLE(int time) {
        startScanBLE("PS", time);
    }

    public void startScanBLE() {
        startScanBLE(4000);
    }

    /**
     * Removing the pending end-of-scan Runnable means the result callback does not fire for the
     * interrupted scan. scannedDevicesList is dereferenced here, so startScanBLE must have run
     * before this.
     */
    public void stopScanBLE() {
        scanEndHandler.removeCallbacksAndMessages(null);
        scannedDevicesList.clear();
        scannedDevicesList = null;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            } else {
                mAdapter.stopLeScan(mLeScanCallback);
            }
        }catch(Exception e){
            e.printStackTrace();
            // A failure to stop the scan clears the shared selected device and, when an intent for
            // the BLE service is held, stops that service.
            MOPGlobal.mBleDevice = null;
            if (MOPGlobal.mBleIntent != null) {
                mContext.stopService(MOPGlobal.mBleIntent);
            }
        }
    }

    public interface ScanResultCallback{
        public void scanResult(ArrayList<BleDeviceInfo> scannedList);
    }

    public void setScanResultCallback(ScanResultCallback callback) {
        mScanResultCallback = callback;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();//发现设备时的设备信号强度
            ScanRecord record = result.getScanRecord();
            byte[] scanRecord = record.getBytes();

            AddDeviceToScanedList(device, rssi, scanRecord);
        }
    }

    /**
     * Decrypts through OpenSSLDESJni into a 256-byte buffer and returns a copy of exactly the
     * reported number of bytes, or null when that count is zero or less or the call throws.
     */
    private byte[] AESDecryption(byte[] raw) {
        byte[] key =  { 0, 0, 0, 0, 0, 0, 0, 0 }; // 8-byte DES key
        byte[] dst = null;

        try {
            byte[] decrypted = new byte[256];
            int decryLength = OpenSSLDESJni.DESDecrypt(raw, raw.length, decrypted, decrypted.length, key, key.length);
            if (decryLength > 0) {
                dst = new byte[decryLength];
                System.arraycopy(decrypted, 0, dst, 0, decryLength);
            }
        }
        catch (Exception ex) {
            android.util.Log.v("AESDecryption", "Exception " + ex);
            ex.printStackTrace();
        }

        return dst;
    }

}
