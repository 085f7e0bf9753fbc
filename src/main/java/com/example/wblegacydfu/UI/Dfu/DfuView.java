/*
 * Receives DfuPresenterImpl's one outcome: the DFU-mode device, or the end of the scan window.
 */
package com.example.wblegacydfu.UI.Dfu;

import android.bluetooth.BluetoothDevice;

public interface DfuView {

    void onDfuDeviceFound(BluetoothDevice device);

    void onDfuScanningTimeOut();
}
