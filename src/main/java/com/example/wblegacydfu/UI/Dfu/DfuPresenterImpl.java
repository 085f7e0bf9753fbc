/*
 * Runs the one-shot scan for a sensor that has restarted in DFU mode. onStartDfuScanning filters
 * on the address Utils computed last, shows progress through ScannerView and arms a 15 s time-out
 * on the main looper. Either the first matching result or the time-out stops the scan and reports
 * once to DfuView. onStopDfuScanning always cancels the time-out, so after a device is found the
 * time-out never fires.
 */
package com.example.wblegacydfu.UI.Dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.wblegacydfu.Common.TextFile;
import com.example.wblegacydfu.Common.Utils;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.BlePresenter.ScannerView;

import java.util.Collections;

/**
 * Scans for the DFU-mode address and reports the first result, or a time-out after 15 s.
 */
public class DfuPresenterImpl implements DfuPresenter {

    private DfuView dfuView;
    private Context context;
    private ScannerView scannerView;
    private final BluetoothAdapter ba;
    /**
     * This is true from startScan until the first stop, and it blocks a second start and drops
     * results that arrive late.
     */
    private boolean mScanning = false;
    /**
     * Bound to the main looper, so the time-out runs on the main thread whichever thread started
     * the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            TextFile.addData("DFU scanning time-out");
            // The scan is stopped before the view hears of the time-out, so the view can start
            // another scan at once.
            onStopDfuScanning();
            dfuView.onDfuScanningTimeOut();
        }
    };

    public DfuPresenterImpl(DfuView dfuView, Context context, ScannerView scannerView) {
        this.dfuView = dfuView;
        this.context = context;
        this.scannerView = scannerView;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bm.getAdapter();
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            TextFile.addData("onDfuScanResult: " + result.getDevice().getAddress());
            // Results already queued can arrive after a stop; this check makes onDfuDeviceFound
            // fire at most once per scan.
            if (mScanning) {
                onStopDfuScanning();
                dfuView.onDfuDeviceFound(result.getDevice());
            }
        }
    };

    @Override
    public void onStartDfuScanning() {
        // Returns without arming the time-out when Bluetooth is off, so the view then gets neither
        // callback.
        if (mScanning || !scannerView.isBleEnabled()) {
            return;
        }
        String address = Utils.getDFUAddress();
        TextFile.addData("onStartDfuScanning: " + address);
        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(address).build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        ba.getBluetoothLeScanner().startScan(Collections.singletonList(filter), settings, scanCallback);
        mScanning = true;
        scannerView.onUpdateProgress(context.getString(R.string.scanning),
                context.getString(R.string.scanning_run) + " " + address, context.getString(R.string.stop));
        // 15 * 1000 ms is the 15 s window.
        handler.postDelayed(timeOut, 15 * 1000);
    }

    @Override
    public void onStopDfuScanning() {
        // Removing the time-out before the check means a stop always cancels it, even when no scan
        // is running.
        handler.removeCallbacks(timeOut);
        if (mScanning) {
            mScanning = false;
            TextFile.addData("onStopDfuScanning");
            // The LE scanner cannot be used while Bluetooth is off, so stopScan is skipped then;
            // mScanning is still cleared.
            if (ba.isEnabled()) {
                ba.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }
}
