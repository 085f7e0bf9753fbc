/*
 * Runs Nordic's DFU upload as a service; tapping its notification brings the person back to
 * MainActivity.
 */
package com.example.wblegacydfu.UI.Dfu;

import android.app.Activity;

import com.example.wblegacydfu.UI.BlePresenter.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service; its notification opens MainActivity.
 */
public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
