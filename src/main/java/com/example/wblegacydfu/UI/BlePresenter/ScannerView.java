/*
 * Callbacks the scanner presenter uses to drive a progress display, report the chosen device and
 * check or report the Bluetooth state.
 */
package com.example.wblegacydfu.UI.BlePresenter;

import android.bluetooth.BluetoothDevice;

public interface ScannerView {
    void onShowProgress(String title, String message, String btnText);

    void onUpdateProgress(String title, String message, String btnText);

    void onHideProgress();

    void onDeviceFound(BluetoothDevice bluetoothDevice);

    void onBluetoothOff();

    boolean isBleEnabled();
}
