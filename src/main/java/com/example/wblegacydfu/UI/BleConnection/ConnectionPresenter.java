/*
 * Lets the UI start or end a device connection, read its recorded state and stop its timer.
 */
package com.example.wblegacydfu.UI.BleConnection;

import android.bluetooth.BluetoothDevice;

public interface ConnectionPresenter {

    void onConnectionInitiate(BluetoothDevice device);

    void onDisConnectionInitiate(int disconnected);

    int getDevice();

    void onStopTimer();
}
