package com.example.wblegacydfu.UI.Dfu;

/**
 * Scans for the sensor under its DFU-mode address (Utils.getDFUAddress).
 */
public interface DfuPresenter {

    void onStartDfuScanning();

    void onStopDfuScanning();
}
