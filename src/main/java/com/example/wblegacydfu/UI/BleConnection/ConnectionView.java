/*
 * Callbacks the presenter uses to report connection changes, the DFU-enable result and why a
 * device was rejected.
 */
package com.example.wblegacydfu.UI.BleConnection;

import android.bluetooth.BluetoothGatt;

public interface ConnectionView {

    void onConnected(BluetoothGatt gatt);

    void onDisconnected();

    void isDfuEnable(boolean isEnable, String address);

    void onServiceDiscovered();

    void onModelError();

    void onVersionSame();

    void onVersionError();
}
