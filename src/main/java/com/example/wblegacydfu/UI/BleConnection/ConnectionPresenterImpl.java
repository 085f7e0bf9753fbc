/*
 * Checks a connected BLE device in a fixed order before switching it into DFU mode, acting as its
 * own GATT callback and allowing one pending connection at a time. A connect starts a 60-second
 * watchdog, service discovery caches the device-information and custom characteristics, and the
 * model number is read first. Depending on the model and the prefix of the loaded file name, the
 * firmware version is read and compared with Utils.getVersionNo, or the DFU byte is written
 * straight away. Rejected devices are recorded in DeviceDfuStatus, reported to ConnectionView and
 * disconnected. Each STATE_DISCONNECTED stops the timer, closes the GATT and clears the
 * in-progress flag.
 */
package com.example.wblegacydfu.UI.BleConnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.example.wblegacydfu.Common.Protocol;
import com.example.wblegacydfu.Common.TextFile;
import com.example.wblegacydfu.Common.Utils;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.BlePresenter.ScannerView;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionPresenterImpl extends BluetoothGattCallback implements ConnectionPresenter {

    private ConnectionView connectionView;
    private Context context;
    /**
     * Set when connectGatt is issued and cleared on disconnect, by onStopTimer or by the watchdog.
     * While it is set, further onConnectionInitiate calls are refused.
     */
    private boolean isConnectionInitiate = false;
    /**
     * Only ever assigned STATE_CONNECTED, so getDevice returns 0 before the first connection and
     * STATE_CONNECTED afterwards, even once disconnected.
     */
    private int deviceStatus;
    /**
     * Handle returned by connectGatt; close() releases it and sets it back to null on disconnect.
     */
    private BluetoothGatt mBluetoothGatt;
    private ScannerView scannerView;
    /**
     * Cached by onServicesDiscovered. A field keeps its earlier value (null at first) when its
     * service is missing from the device.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristicFirmwareVersion, mBluetoothGattCharacteristicModelNo,
            mGattCharacteristicNotify, mGattCharacteristicRead, mGattCharacteristicWrite;
    private DeviceDfuStatus deviceDfuStatus;
    /**
     * Watchdog timer and its task; startGattTimer creates them together and stopGattTimer cancels
     * them together.
     */
    private Timer timer;
    private GattIssue gattIssue;
    private String TAG = getClass().getSimpleName();

    public ConnectionPresenterImpl(ConnectionView connectionView, ScannerView scannerView, Context context, DeviceDfuStatus deviceDfuStatus) {
        this.connectionView = connectionView;
        this.context = context;
        this.scannerView = scannerView;
        this.deviceDfuStatus = deviceDfuStatus;
    }

    @Override
    public void onConnectionInitiate(BluetoothDevice device) {
        // All three checks must hold; a second call while an attempt is still pending only logs an
        // error.
        if (scannerView.isBleEnabled() && device.getAddress() != null && !isConnectionInitiate) {
            isConnectionInitiate = true;
            TextFile.addData("onConnectionInitiate: " + device.getAddress());
            // autoConnect is false, so a direct connection is attempted; results arrive in the
            // callback methods below.
            mBluetoothGatt = device.connectGatt(context, false, this);
        } else {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
        }
    }

    @Override
    public void onDisConnectionInitiate(int disconnected) {
        if (mBluetoothGatt != null) {
            TextFile.addData("onDisConnectionInitiate: ");
            // Only requests the disconnect. Closing the GATT and notifying the view happen when
            // STATE_DISCONNECTED arrives.
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTING:
                Log.e(TAG, "onConnectionStateChange: STATE_CONNECTING");
                break;
            case BluetoothProfile.STATE_CONNECTED:
                TextFile.addData("STATE_CONNECTED: " + gatt.getDevice().getAddress());
                // The watchdog starts before discovery, so the whole model, version and DFU-write
                // sequence runs under it. Unless onStopTimer is called, the link is dropped after
                // 60 seconds.
                startGattTimer();
                connectionView.onConnected(gatt);
                deviceStatus = BluetoothProfile.STATE_CONNECTED;
                Log.e(TAG, "onConnectionStateChange: STATE_CONNECTED " + gatt.getDevice().getAddress());
                // Starts the chain: onServicesDiscovered reads the model, which may lead to a
                // firmware read and then the DFU write.
                gatt.discoverServices();

                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                Log.e(TAG, "onConnectionStateChange: STATE_DISCONNECTING");
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                stopGattTimer();
                TextFile.addData("STATE_DISCONNECTED: " + gatt.getDevice().getAddress());
                isConnectionInitiate = false;
                // Releases the GATT and nulls the handle. Together with the cleared flag, this
                // lets a new onConnectionInitiate start from scratch.
                close();
                Log.e(TAG, "onConnectionStateChange: STATE_DISCONNECTED " + gatt.getDevice().getAddress());
                connectionView.onDisconnected();
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.e(TAG, "onServicesDiscovered: ");
        // Either service may be absent, and then its characteristics are not looked up here.
        BluetoothGattService mGattServiceDeviceInformation = gatt.getService(Protocol.DEVICE_INFORMATION_UUID);
        if (mGattServiceDeviceInformation != null) {
            mBluetoothGattCharacteristicModelNo = mGattServiceDeviceInformation.getCharacteristic(Protocol.MODEL_NO_UUID);
            mBluetoothGattCharacteristicFirmwareVersion = mGattServiceDeviceInformation.getCharacteristic(Protocol.FIRMWARE_VERSION_UUID);
        }
        BluetoothGattService mGattServiceCustom = gatt.getService(Protocol.WB_APP_UUID);
        if (mGattServiceCustom != null) {
            mGattCharacteristicWrite = mGattServiceCustom.getCharacteristic(Protocol.WRITE_UUID);
            mGattCharacteristicRead = mGattServiceCustom.getCharacteristic(Protocol.READ_UUID);
            mGattCharacteristicNotify = mGattServiceCustom.getCharacteristic(Protocol.NOTIFY_UUID);
        }
        TextFile.addData("onServicesDiscovered: " + gatt.getDevice().getAddress());
        //read the model number of the device first
        gatt.readCharacteristic(mBluetoothGattCharacteristicModelNo);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // UUIDs are matched by their string form; reads of any other characteristic are ignored.
        if (characteristic.getUuid().toString().equals(Protocol.MODEL_NO_UUID.toString())) {
            byte[] byteSensorModel = characteristic.getValue();
            Log.e(TAG, "onCharacteristicRead Model: " + Utils.convertUtf8(byteSensorModel));
            String strFile = Utils.getUriFileNameLoad();
            // Only the part after the last slash is tested, or the whole string if there is none,
            // since lastIndexOf gives -1; e.g. "dir/name.bin" gives "name.bin". If none of the
            // three prefixes match, nothing more is sent and the watchdog ends the connection.
            if (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_cr)) || strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_0f)) || strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_06))) {
                onWbSensorModel(byteSensorModel, gatt);
            }
        } else if (characteristic.getUuid().toString().equals(Protocol.FIRMWARE_VERSION_UUID.toString())) {
            byte[] byteFirmVersion = characteristic.getValue();
            Log.e(TAG, "onCharacteristicRead Firmware: " + Utils.convertUtf8(byteFirmVersion));
            TextFile.addData("onCharacteristicRead: " + Utils.convertUtf8(byteFirmVersion));
            // Dots are removed so the version can be parsed as an integer, e.g. "1.2.3" becomes
            // "123"; a null conversion throws here.
            Utils.setDeviceFwVersion(Objects.requireNonNull(Utils.convertUtf8(byteFirmVersion)).replace(".", ""));

            // Both strings must be all digits, or parseInt throws NumberFormatException.
            if ((Integer.parseInt(Utils.getDeviceFwVersion())) == (Integer.parseInt(Utils.getVersionNo(context)))) {
                //Device already runs this firmware
                Log.e(TAG, "onCharacteristicRead: Disconnect because version same");
                TextFile.addData("onCharacteristicRead: Disconnect because version same");
                onTakeActionBasedOnVersionNumber(Utils.getDeviceFwVersion(), gatt, Protocol.VERSION_SAME);
            } else if ((!Utils.getForceDown(context)) && (Integer.parseInt(Utils.getDeviceFwVersion()) > Integer.parseInt(Utils.getVersionNo(context)))) {
                Log.e(TAG, "onCharacteristicRead: Disconnect because version");
                TextFile.addData("onCharacteristicRead: Disconnect because version");
                onTakeActionBasedOnVersionNumber(Utils.getDeviceFwVersion(), gatt, Protocol.VERSION_ERROR);
            } else {
                //Go For DFU
                goForDFU(gatt);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // A failed write, or one whose value does not start with 0x01, sends nothing to the view
        // and is left to the watchdog.
        if (characteristic.getUuid().toString().equals(Protocol.WRITE_UUID.toString())) {
            // goForDFU sets the value to {0x01}. Only a successful write whose first byte is 0x01
            // reports DFU as enabled.
            if (status == BluetoothGatt.GATT_SUCCESS && isDfuWrite(characteristic)) {
                TextFile.addData("onCharacteristicWrite: ");
                Log.e(TAG, "onCharacteristicWrite: ");
                connectionView.isDfuEnable(true, gatt.getDevice().getAddress());
            }
        }
    }

    /**
     * True only when the characteristic and its value are non-null and the first byte is 0x01; an
     * empty value array makes data[0] throw.
     */
    private boolean isDfuWrite(BluetoothGattCharacteristic characteristic) {

        if (characteristic == null)
            return false;

        byte[] data = characteristic.getValue();

        if (data != null)
            return (data[0] == 0x01);
        else
            return false;
    }

    /**
     * Closes the GATT and drops the reference. Exceptions from close are printed and ignored, and
     * a null handle returns at once, so repeated calls do nothing.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        try {
            mBluetoothGatt.close();
            TextFile.addData("close(): ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBluetoothGatt = null;
    }

    @Override
    public int getDevice() {
        return deviceStatus;
    }

    @Override
    public void onStopTimer() {
        // Allows a new connection to be initiated and cancels the watchdog, but leaves any
        // existing GATT connection open.
        isConnectionInitiate = false;
        stopGattTimer();
    }

    private void startGattTimer() {
        // Cancelling any earlier timer first keeps at most one watchdog alive.
        stopGattTimer();
        TextFile.addData("startGattTimer(): ");
        Log.e(TAG, "startGattTimer: ");
        timer = new Timer();
        gattIssue = new GattIssue();
        // The first run comes after 60 seconds with a 60-second period, but run() cancels the
        // timer on its first execution, so it fires at most once.
        timer.scheduleAtFixedRate(gattIssue, 60000, 60000);
    }

    /**
     * Synchronized because callers include the GATT callbacks, onStopTimer and the Timer thread
     * inside GattIssue.run. The null check makes a second call do nothing; gattIssue is set
     * together with timer, so it is non-null here.
     */
    private synchronized void stopGattTimer() {
        if (timer != null) {
            TextFile.addData("stopGattTimer(): ");
            Log.e(TAG, "stopGattTimer: ");
            timer.cancel();
            gattIssue.cancel();
            timer = null;
        }
    }

    /**
     * Watchdog task: it only requests a disconnect, and the usual STATE_DISCONNECTED handling then
     * closes the GATT and notifies the view.
     */
    class GattIssue extends TimerTask {

        @Override
        public void run() {
            stopGattTimer();
            isConnectionInitiate = false;
            TextFile.addData("stopGattTimer run(): ");
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }

        }
    }

    /**
     * onCheckModelNumber returns true on a mismatch, so the first branch runs when the model
     * equals neither accepted string. For an accepted model, a file prefix that matches it leads
     * to a firmware version check; any other pairing writes the DFU byte with no version check.
     */
    private void onWbSensorModel(byte[] byteSensorModel, BluetoothGatt gatt) {
        if (onCheckModelNumber(byteSensorModel, Protocol.strDeviceModel) && onCheckModelNumber(byteSensorModel, Protocol.strDeviceModel_04)) {
            onTakeActionBasedOnModelNumber(byteSensorModel, gatt);
        } else {
            TextFile.addData("onWbSensorModel: " + Utils.convertUtf8(byteSensorModel));
            Log.e(TAG, "onWbSensorModel Model: " + Utils.convertUtf8(byteSensorModel));
            if (needToGo(Utils.convertUtf8(byteSensorModel))) {
                //check for Firmware Version Data
                gatt.readCharacteristic(mBluetoothGattCharacteristicFirmwareVersion);
            } else {
                //Go For DFU
                goForDFU(gatt);
            }
        }
    }

    /**
     * Pairs file-name prefix with model: wb_cr and wb_06 files with WB-CR899, and wb_0f files with
     * WB-CR899-04. E.g. a WB-CR899 device with a wb_0f file returns false.
     */
    private boolean needToGo(String sensorModel) {
        String strFile = Utils.getUriFileNameLoad();
        return (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_cr)) && sensorModel.equals(Protocol.strDeviceModel))
                || (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_06)) && sensorModel.equals(Protocol.strDeviceModel))
                || (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_0f)) && sensorModel.equals(Protocol.strDeviceModel_04));
    }

    /**
     * Inverted sense: true when the model string differs from strDeviceModel. Throws
     * NullPointerException if the bytes convert to null.
     */
    private boolean onCheckModelNumber(byte[] byteSensorModel, String strDeviceModel) {
        if (!Objects.requireNonNull(Utils.convertUtf8(byteSensorModel)).equals(strDeviceModel)) {
            return true;
        }
        return false;
    }

    /**
     * Records a MODEL_ERROR entry with no device version (stored as N/A), tells the view in this
     * order, then disconnects; cleanup happens in the state callback.
     */
    private void onTakeActionBasedOnModelNumber(byte[] byteSensorModel, BluetoothGatt gatt) {
        TextFile.addData("onCharacteristicRead: " + Utils.convertUtf8(byteSensorModel));
        TextFile.addData("onCharacteristicRead: Disconnect because model");
        Log.e(TAG, "onCharacteristicRead: Disconnect because model");
        connectionView.onServiceDiscovered();
        deviceDfuStatus.insertData(gatt.getDevice().getAddress(), Protocol.MODEL_ERROR, null, Utils.getVersionNo(context));
        connectionView.onModelError();
        connectionView.isDfuEnable(false, gatt.getDevice().getAddress());
        gatt.disconnect();
    }

    /**
     * Requires the custom service to have been found, since the write characteristic is used
     * without a null check. Success is reported in onCharacteristicWrite.
     */
    private void goForDFU(BluetoothGatt gatt) {
        mGattCharacteristicWrite.setValue(new byte[]{0x01});
        gatt.writeCharacteristic(mGattCharacteristicWrite);
        TextFile.addData("onCharacteristicRead: Go For DFU");
        Log.e(TAG, "onCharacteristicRead: Go For DFU");
    }

    /**
     * Shared end of a rejected version check: record the outcome with both versions, fire the
     * matching view callback, report DFU as disabled and disconnect. Any other value is still
     * recorded but gets no specific callback.
     */
    private void onTakeActionBasedOnVersionNumber(String deviceFwVersion, BluetoothGatt gatt, int value) {
        connectionView.onServiceDiscovered();
        deviceDfuStatus.insertData(gatt.getDevice().getAddress(), value, deviceFwVersion, Utils.getVersionNo(context));
        switch (value) {
            case Protocol.VERSION_SAME: {
                connectionView.onVersionSame();
                break;
            }
            case Protocol.VERSION_ERROR: {
                connectionView.onVersionError();
                break;
            }
        }
        connectionView.isDfuEnable(false, gatt.getDevice().getAddress());
        gatt.disconnect();
    }

}
