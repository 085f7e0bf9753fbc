/*
 * Runs a low-latency BLE scan and hands the view the first device that passes three checks: its
 * advertised name equals a string resource, its address is not yet in the DFU statistics, and its
 * signal is stronger than a stored threshold. onStartScanning starts the scan, resets the found
 * flag and the match counter, and arms a timer. onStopScanning stops both. Fifteen seconds after
 * arming, the timer task restarts the scan if no name match arrived. The scanning flag, found flag
 * and counter are shared by the scan callback, the timer thread and callers.
 */
package com.example.wblegacydfu.UI.BlePresenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.example.wblegacydfu.Common.TextFile;
import com.example.wblegacydfu.Common.Utils;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.BleConnection.DeviceDfuStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerPresenterImpl implements ScannerPresenter {
    private ScannerView scannerView;
    private final BluetoothAdapter ba;
    private Context context;
    /**
     * Guards start and stop, so a second start while a scan runs is ignored.
     */
    private boolean mScanning = false;

    private String TAG = getClass().getSimpleName();

    ScannerPresenterImpl(ScannerView scannerView, Context context, DeviceDfuStatus deviceDfuStatus) {
        this.scannerView = scannerView;
        this.context = context;
        this.deviceDfuStatus = deviceDfuStatus;

        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bm.getAdapter();
    }

    /**
     * Kept in a field because stopScan must receive the same callback instance that startScan got.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            Log.e("ScannerPresenterImpl", "onScanResult: " + result.getDevice().getAddress() + "," + isFound + ", " + result.getRssi());
            TextFile.addData("onScanResult: " + result.getDevice().getAddress() + "," + isFound);
            // A device with no name is skipped. Once isFound is set, later results that arrive
            // before the stop takes effect are ignored, so at most one device is reported per
            // scan.
            if (result.getDevice().getName() != null && result.getDevice().getName().equalsIgnoreCase(context.getString(R.string.wb)) && !isFound) {
                // Counted before the address and signal checks, so a matching name that is then
                // rejected still stops the timer task from restarting the scan.
                nameMatches++;
                // The signal must be strictly above the threshold: with a threshold of -70, an
                // RSSI of -65 passes and -70 does not.
                if (checkPast(result.getDevice().getAddress()) == false && result.getRssi() > Utils.getRssiValue(context)) {
                    TextFile.addData("onScanResult checkPast: " + result.getDevice().getAddress() + ", " + result.getRssi());
                    // Stopping first also cancels the timer, so no restart can race the connection
                    // attempt.
                    onStopScanning();
                    isFound = true;
                    Log.e("ScannerPresenterImpl", "onDeviceFound: " + result.getDevice().getName() + ", " + result.getRssi());
                    scannerView.onUpdateProgress(context.getString(R.string.device_found), context.getString(R.string.trying_to_connect) + " " + result.getDevice().getAddress(), context.getString(R.string.stop));
                    scannerView.onDeviceFound(result.getDevice());
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    @Override
    public void onStartScanning() {
        // With Bluetooth off the view is told and nothing else changes, so scanning stays false.
        if (scannerView != null && !scannerView.isBleEnabled()) {
            scannerView.onBluetoothOff();
            return;
        }
        if (!mScanning) {
            Log.e(TAG, "onStartScanning: ");

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // A filter built with no criteria matches every advertiser, so the name test happens
            // in the callback.
            ScanFilter.Builder builder = new ScanFilter.Builder();

            ScanFilter filter = builder.build();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);

            ba.getBluetoothLeScanner().startScan(filters, settings, scanCallback);

            mScanning = true;
            // Both values are reset for each scan session, so an earlier find or count does not
            // carry over.
            isFound = false;

            scannerView.onShowProgress(context.getString(R.string.scanning), context.getString(R.string.scanning_run), context.getString(R.string.stop));
            nameMatches = 0;
            TextFile.addData("onStartScanning");
            // Arms a new timer after each start, including a restart made by the timer task.
            startScanTimer();
        }
    }

    @Override
    public void onStopScanning() {
        // Does nothing when no scan is running. With the adapter off the scan is already gone,
        // so only the flag and the timer are cleared and the next start can scan again.
        if (mScanning && ba.isEnabled()) {
            Log.e(TAG, "onStopScanning: ");
            ba.getBluetoothLeScanner().stopScan(scanCallback);
            mScanning = false;
            TextFile.addData("onStopScanning");
            stopScanTimer();
        } else if (mScanning) {
            mScanning = false;
            stopScanTimer();
        }
    }


    @Override
    public boolean isScanningRunning() {
        return mScanning;
    }

    /**
     * The current timer, or null when none is armed.
     */
    private Timer timer;
    private DeviceDfuStatus deviceDfuStatus;
    private ScanningIssue scanningIssue;
    private boolean isFound = false;
    private int nameMatches = 0;

    @Override
    public void onStopTimer() {
        stopScanTimer();
    }

    // Returns true if the address is already recorded in the device statistics.
    private boolean checkPast(String mac) {
        boolean result = false;
        JSONArray jsonArray = deviceDfuStatus.getDeviceStatistics();
        JSONObject jsonObject;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString(DeviceDfuStatus.ADDRESS).equals(mac)) {
                    result = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void startScanTimer() {
        // Cancelling any earlier timer first keeps at most one armed.
        stopScanTimer();
        TextFile.addData("startScanTimer");
        Log.e(TAG, "startScanTimer: ");
        timer = new Timer();
        scanningIssue = new ScanningIssue();
        // The first run comes 15000 ms after arming. The task cancels its own timer when it runs,
        // so it fires once per arm.
        timer.scheduleAtFixedRate(scanningIssue, 15 * 1000, 15 * 1000);
    }

    /**
     * Synchronized because both the timer thread and callers reach it.
     */
    private synchronized void stopScanTimer() {
        if (timer != null) {
            TextFile.addData("stopScanTimer");
            Log.e(TAG, "stopScanTimer: ");
            timer.cancel();
            scanningIssue.cancel();
            // Cleared so later calls skip the cancel until a new timer is armed.
            timer = null;
        }
    }

    // Restarts the scan if no matching device was seen since scanning started.
    class ScanningIssue extends TimerTask {
        @Override
        public void run() {
            // After this, a session with at least one name match keeps scanning with no timer.
            // Otherwise the restart below arms a new one.
            stopScanTimer();
            Log.e(TAG, "run: " + nameMatches);
            if (nameMatches <= 0) {
                TextFile.addData("ScanningIssue run");
                scannerView.onHideProgress();
                // Stopping first clears the scanning flag, without which onStartScanning would
                // return without scanning.
                onStopScanning();
                onStartScanning();
            }
        }
    }
}
