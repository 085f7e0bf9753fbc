/*
 * Operations to start, stop and query a device scan and cancel its retry timer.
 */
package com.example.wblegacydfu.UI.BlePresenter;

public interface ScannerPresenter {
    void onStartScanning();

    void onStopScanning();

    boolean isScanningRunning();

    void onStopTimer();
}
