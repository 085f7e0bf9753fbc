/*
 * Runs a repeating Bluetooth LE firmware-update loop and shows its running tally. The scanner
 * presenter reports a device and the connection presenter connects and checks it. The device is
 * then either counted as ignored, with scanning resumed, or flagged for DFU; in that case its
 * disconnect starts a DFU-mode scan, and the device found is handed to the Nordic DFU service with
 * the selected zip. DFU listener events update one shared progress dialog, count passes and
 * restart scanning, while a 20-second watchdog switches the Bluetooth adapter off and on when an
 * upload stalls, and a state-change receiver resumes scanning afterwards. Cancelling from the
 * dialog, or Bluetooth going off other than by the watchdog, stops the loop, lists the per-device
 * results and writes them to a CSV file.
 */
package com.example.wblegacydfu.UI.BlePresenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.wblegacydfu.Common.CsvFile;
import com.example.wblegacydfu.Common.Protocol;
import com.example.wblegacydfu.Common.TextFile;
import com.example.wblegacydfu.Common.Utils;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.BleConnection.ConnectionPresenter;
import com.example.wblegacydfu.UI.BleConnection.ConnectionPresenterImpl;
import com.example.wblegacydfu.UI.BleConnection.ConnectionView;
import com.example.wblegacydfu.UI.BleConnection.DeviceDfuStatus;
import com.example.wblegacydfu.UI.ConfigPresenter.ConfigActivity;
import com.example.wblegacydfu.UI.Dfu.DFUService;
import com.example.wblegacydfu.UI.Dfu.DfuPresenter;
import com.example.wblegacydfu.UI.Dfu.DfuPresenterImpl;
import com.example.wblegacydfu.UI.Dfu.DfuView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;

/**
 * Acts as the view for the scanner, connection and DFU presenters, and posts each dialog and
 * counter change to the main-looper handler so callers need not be on the UI thread.
 */
public class MainActivity extends AppCompatActivity implements ScannerView, ConnectionView, DfuView,
        View.OnClickListener {

    private String TAG = getClass().getSimpleName();
    private Context context;
    /**
     * isCancel is set only by the dialog's cancel button and never cleared here, so once set the
     * loop winds down at its next stop point. isDfuEnabled tells onDisconnected to start DFU
     * scanning instead of rescanning. isDfuRunning is true from the DFU start event until
     * onDfuStatus, and makes cancel wait for the upload to end.
     */
    private boolean isCancel = false, isDfuEnabled = false, isDfuRunning = false;
    /**
     * Counts shown on the three buttons; attempted also rises when an upload completes, because
     * onDfuCompleted calls onServiceDiscovered again.
     */
    private int aAttempted = 0, bPassed = 0, dIgnored = 0;
    private ScannerPresenter scannerPresenter;
    private ConnectionPresenter connectionPresenter;
    private DfuPresenter dfuPresenter;
    private SweetAlertDialog sweetAlertDialog;
    private Handler handler;
    /**
     * MAC of the last device the scanner reported; dialog text and the success record use this
     * address, not the one the DFU scan finds.
     */
    private String deviceMacAddress;
    private DeviceDfuStatus deviceDfuStatus;
    private LinearLayout linearLayout;
    private Button btnAttempted, btnPassed, btnIgnored;
    private TextView tvNoData;
    private RecyclerView recyclerViewStatistics;
    private BluetoothOnOff bluetoothOnOff;
    /**
     * Handle from the last DFU service start, used to abort the upload on stop or destroy.
     */
    private DfuServiceController controller;
    /**
     * Set only in onOffBT and used by the receiver's delayed enable; isBleEnabled uses a local of
     * the same name.
     */
    private BluetoothAdapter ba;
    /**
     * isMy is true, and isOS false, while the watchdog has turned Bluetooth off itself. The
     * receiver then switches the adapter back on, and the stop and DFU-failure paths skip the
     * results screen and the restart, which STATE_ON takes over.
     */
    private boolean isMy = false, isOS = true;
    /**
     * Watchdog timer and its task; each startDfuTimer replaces both.
     */
    private Timer timer;
    private DfuIssue dfuIssue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextFile.addData("onCreate(): ");

        //Keep the screen on while the app is running
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        context = this;
        // Handler on the main looper; every UI change below is posted through it.
        handler = new Handler(Looper.getMainLooper());

        Button btnStart = findViewById(R.id.btnStart);
        linearLayout = findViewById(R.id.llStatistics);
        btnAttempted = findViewById(R.id.btnAttempted);
        btnPassed = findViewById(R.id.btnPassed);
        btnIgnored = findViewById(R.id.btnIgnored);
        tvNoData = findViewById(R.id.tvNoData);
        recyclerViewStatistics = findViewById(R.id.recyclerStatistics);
        btnStart.setOnClickListener(this);

        bluetoothOnOff = new BluetoothOnOff();
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(bluetoothOnOff, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Shared result store given to the scanner and connection presenters; the results list and
        // the CSV are both read from it.
        deviceDfuStatus = new DeviceDfuStatus();

        scannerPresenter = new ScannerPresenterImpl(this, context, deviceDfuStatus);
        connectionPresenter = new ConnectionPresenterImpl(this, this, context, deviceDfuStatus);
        dfuPresenter = new DfuPresenterImpl(this, context, this);

        // Scanning starts as soon as the screen opens; the start button only returns to the
        // configuration screen.
        if (!scannerPresenter.isScanningRunning()) {
            scannerPresenter.onStartScanning();
        }

    }

    //BT Scanner Start
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // The MAC is stored before connecting, because later messages and the success record read
        // it from this field.
        Log.e(TAG, "onDeviceFound: " + device);
        deviceMacAddress = device.getAddress();
        if (connectionPresenter != null) {
            connectionPresenter.onConnectionInitiate(device);
        }
    }

    @Override
    public void onBluetoothOff() {
        TextFile.addData("onBluetoothOff()");
        // Scanning is stopped before the dialog asks the user to turn Bluetooth on;
        // onActivityResult with request code 1 checks again.
        if (scannerPresenter != null && scannerPresenter.isScanningRunning()) {
            scannerPresenter.onStopScanning(); //Stop scanning.
        }
        Utils.showBluetoothDialog(getString(R.string.alert), getString(R.string.turnonBluetooth), this);
    }

    @Override
    public boolean isBleEnabled() {
        // Returns false when there is no adapter or it is disabled; onStartProcess then does
        // nothing, and scanning waits for the STATE_ON broadcast.
        final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter ba = bm.getAdapter();
        return ba != null && ba.isEnabled();
    }
    //BT Scanner End

    //Show SweetDialog
    @Override
    public void onShowProgress(final String title, final String content, final String cancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new dialog and replaces the field, so later updates and hides
                // act only on the newest one.
                sweetAlertDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                sweetAlertDialog.setTitleText(title);
                sweetAlertDialog.setContentText(content);
                sweetAlertDialog.setCancelText(cancel);
                sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        TextFile.addData("onShowProgress() setCancelClickListener: " + isDfuRunning + ", " +
                                isCancel);
                        // The flag is set first so that pending callbacks see it. With no upload
                        // running, the loop stops at once; during an upload it only shows a toast,
                        // and onDfuStatus stops the loop when the upload ends.
                        isCancel = true;
                        if (!isDfuRunning) {
                            onStopProcess();
                        } else {
                            Toast.makeText(context, getString(R.string.wait_till), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Not cancelable, so the back key cannot close the dialog without going through
                // the cancel handler.
                sweetAlertDialog.setCancelable(false);
                // show can throw BadTokenException once the activity window is gone; the error is
                // printed and the dialog is skipped.
                try {
                    sweetAlertDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onHideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Being posted, the dismiss runs after any update posted earlier, so a late update
                // cannot reopen a hidden dialog's text out of order.
                if (sweetAlertDialog != null) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            }
        });
    }

    @Override
    public void onUpdateProgress(final String title, final String content, final String cancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Updates made before any dialog exists are dropped.
                if (sweetAlertDialog != null) {
                    TextFile.addData("onUpdateProgress(): " + title + ", " + content);
                    sweetAlertDialog.setTitleText(title);
                    sweetAlertDialog.setContentText(content);
                    sweetAlertDialog.setCancelText(cancel);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TextFile.addData("onDestroy(): ");
        unregisterReceiver(bluetoothOnOff);
        // The DFU listener, upload and watchdog act on this screen, so they end with it.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        if (controller != null) {
            controller.abort();
        }
        // Stopping the watchdog keeps it from switching Bluetooth off after the screen is gone.
        stopDfuTimer();
        if (scannerPresenter != null && scannerPresenter.isScanningRunning()) {
            scannerPresenter.onStopScanning(); //Stop scanning.
        }
        onHideProgress();
    }

    @Override
    public void onConnected(final BluetoothGatt gatt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows the connected device's own address from the GATT object.
                onUpdateProgress(context.getString(R.string.connected),
                        context.getString(R.string.connection_successful) + " " + gatt.getDevice().getAddress(),
                        context.getString(R.string.stop));
            }
        });
    }

    @Override
    public void onDisconnected() {
        //If connection lost restart scanning
        //Or start dfu scanning for dfu mode device address
        if (!isCancel) {
            // After a cancel nothing restarts, because onStopProcess disconnects on purpose and
            // that disconnect also arrives here.
            if (!isDfuEnabled) {
                TextFile.addData("onDisconnected(): Start again");
                onStartProcess();
            } else {
                Log.e(TAG, "onDisconnected: start DFU scanning");
                TextFile.addData("onDisconnected(): start DFU scanning");
                dfuPresenter.onStartDfuScanning();
            }
        }
    }

    @Override
    public void onServiceDiscovered() {
        // Counts each device whose services were discovered; the counter changes on the caller's
        // thread, and only the button text is set on the main thread.
        aAttempted++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnAttempted.setText(aAttempted + "");
            }
        });
    }

    @Override
    public void isDfuEnable(boolean isEnable, String deviceMacAddress) {

        // The flag decides the next step in onDisconnected: true sends the flow to DFU scanning
        // instead of a normal rescan.
        isDfuEnabled = isEnable;
        if (isDfuEnabled) {
            Utils.getDFUAddress(deviceMacAddress);
        }
        Log.e(TAG, "isDfuEnable: " + isEnable);
    }

    @Override
    public void onModelError() {
        // The model, same-version and version-error callbacks each add one to the same ignored
        // count; the reason is told apart only later, by the status code that storeInCsv reads
        // back.
        dIgnored++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnIgnored.setText(dIgnored + "");
            }
        });
    }

    @Override
    public void onVersionSame() {
        dIgnored++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnIgnored.setText(dIgnored + "");
            }
        });
    }

    @Override
    public void onVersionError() {

        dIgnored++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnIgnored.setText(dIgnored + "");
            }
        });
    }

    /**
     * Used after each finished device and after timeouts. It hides the dialog, returns early while
     * Bluetooth is off (STATE_ON restarts it), and starts scanning only if it is idle.
     */
    private void onStartProcess() {
        //To stop SweetProgress Dialog
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            onHideProgress();
        }
        if (!isBleEnabled()) {
            return;
        }
        if (!scannerPresenter.isScanningRunning()) {
            scannerPresenter.onStartScanning();
        }
    }

    private void onStopProcess() {
        //To stop BluetoothAdapter Scanning
        if (scannerPresenter != null && scannerPresenter.isScanningRunning()) {
            scannerPresenter.onStopScanning();
        }

        onHideProgress();
        //Disable DFU Mode
        isDfuEnabled = false;

        //To disconnect BT device
        connectionPresenter.onDisConnectionInitiate(connectionPresenter.getDevice());
        //Stop DFU Scanning, forcefully
        dfuPresenter.onStopDfuScanning();
        //Display results
        if (!isMy || isCancel) {
            linearLayout.setVisibility(View.VISIBLE);
            storeInCsv();
            onDisplayStatistics();
        }
        if (controller != null) {
            //To cancel ongoing DFU process
            controller.abort();
        }

        Log.e(TAG, "onStopProcess: " + deviceDfuStatus.getDeviceStatistics().toString());
    }

    /**
     * Shows the recorded devices in a list, or the no-data text when the store is empty.
     */
    private void onDisplayStatistics() {

        TextFile.addData("onDisplayStatistics(): " + deviceDfuStatus.getDeviceStatistics().toString());

        if (deviceDfuStatus.getDeviceStatistics().length() > 0) {
            recyclerViewStatistics.setHasFixedSize(true);
            StatisticsAdapter statisticsAdapter = new StatisticsAdapter(this,
                    deviceDfuStatus.getDeviceStatistics());
            recyclerViewStatistics.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewStatistics.setAdapter(statisticsAdapter);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    //DFU LEGACY Start
    @Override
    public void onDfuDeviceFound(final BluetoothDevice device) {
        Log.e(TAG, "onDfuDeviceFound: " + device.getName() + ", " + isDfuEnabled);
        TextFile.addData("onDfuDeviceFound(): " + device.getName() + ", " + isDfuEnabled);
        // Only acts while the flag is set; clearing it at once makes later found events for the
        // same device start no second upload.
        if (isDfuEnabled) {
            // Registered per upload and unregistered again in completed, aborted and error.
            DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
            isDfuEnabled = false;
            onUpdateProgress(context.getString(R.string.dfu_device_found),
                    context.getString(R.string.trying_to_connect) + " " + deviceMacAddress,
                    context.getString(R.string.stop));
            TextFile.addData("onDfuDeviceFound getUriFileName: " + Utils.getUriFileName());
            Log.e(TAG, "onDfuDeviceFound getUriFileName: " + Utils.getUriFileName());
            final DfuServiceInitiator service = new DfuServiceInitiator(device.getAddress());

            if (Utils.checkIfVersionIsOreoOrAbove()) {
                DfuServiceInitiator.createDfuNotificationChannel(this);
            }

            service.setDeviceName(device.getName());
            // Bond is not kept, and the service runs in the foreground with its notification
            // disabled.
            service.setKeepBond(false);
            service.setForeground(true);
            service.setForceDfu(true);
            service.setDisableNotification(true);
            service.setPacketsReceiptNotificationsEnabled(true);
            // The device sends a receipt after every 12 data packets, which paces the upload.
            service.setPacketsReceiptNotificationsValue(12);
            service.setZip(Utils.getUriFileName());
            // Only the application part of the zip is sent.
            service.setScope(DfuServiceInitiator.SCOPE_APPLICATION);

            controller = service.start(this, DFUService.class);
            TextFile.addData("onDfuDeviceFound DFU Service Start: ");
            // Arms the watchdog: if no progress arrives within 20 seconds, onOffBT toggles
            // Bluetooth.
            startDfuTimer();
        }
    }

    @Override
    public void onDfuScanningTimeOut() {
        TextFile.addData("onDfuScanningTimeOut(): ");
        // The device never showed up in DFU mode, so normal scanning resumes unless the user
        // cancelled.
        if (!isCancel) {
            onStartProcess(); // Restart BT Device Scanning
        }
    }

    /**
     * Events come from the DFU service; only connect, start, progress, completion, abort and error
     * change state, and the rest just log.
     */
    DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            TextFile.addData("onDeviceConnecting(): " + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            isDfuEnabled = false;
            TextFile.addData("onDeviceConnected(): " + deviceAddress);
            onUpdateProgress(context.getString(R.string.dfu_connected),
                    context.getString(R.string.connection_successful) + " " + deviceMacAddress,
                    context.getString(R.string.stop));
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            TextFile.addData("onDfuProcessStarting(): " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            // From here on, cancel waits for the upload instead of stopping at once.
            isDfuRunning = true;
            isDfuEnabled = false;
            TextFile.addData("onDfuProcessStarted(): " + deviceAddress);
            onUpdateProgress(context.getString(R.string.dfu_process),
                    context.getString(R.string.dfu_process_start) + " " + deviceMacAddress,
                    context.getString(R.string.stop));
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            TextFile.addData("onEnablingDfuMode(): " + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                      int currentPart, int partsTotal) {
            TextFile.addData("onProgressChanged(): " + deviceAddress + ", " + percent);
            // Each progress event rearms the watchdog; for example, progress at 5 s after the
            // start moves the next firing to 25 s, so it fires only after 20 s with no progress.
            startDfuTimer();
            onUpdateProgress(context.getString(R.string.dfu_process),
                    context.getString(R.string.uploading) + " " + percent + " %",
                    context.getString(R.string.stop));
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            TextFile.addData("onFirmwareValidating(): " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            // A watchdog-caused disconnect is not logged, but the dialog text still changes.
            if (!isMy) {
                TextFile.addData("onDeviceDisconnecting(): " + deviceAddress);
            }
            onUpdateProgress(context.getString(R.string.dfu_process),
                    context.getString(R.string.disconnected),
                    context.getString(R.string.stop));
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            TextFile.addData("onDeviceDisconnected(): " + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            TextFile.addData("onDfuCompleted() SUCCESS: " + deviceAddress);
            DfuServiceListenerHelper.unregisterProgressListener(MainActivity.this,
                    dfuProgressListener);

            // Records success under the scanned MAC, with the device's firmware version and the
            // update's version as the two version fields.
            deviceDfuStatus.insertData(deviceMacAddress, Protocol.SUCCESS, Utils.getDeviceFwVersion(),
                   Utils.getVersionNo(context));

            onServiceDiscovered();
            // onDfuStatus either restarts scanning or, after a cancel, shows and saves the
            // results; the passed count below rises after that call.
            onDfuStatus(context.getString(R.string.dfu_process),
                    context.getString(R.string.dfu_process_completed),
                    context.getString(R.string.stop));
            bPassed++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    btnPassed.setText(bPassed + "");
                }
            });
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // No record is stored for an abort, so such a device is listed neither as passed nor
            // as ignored.
            DfuServiceListenerHelper.unregisterProgressListener(MainActivity.this,
                    dfuProgressListener);

            TextFile.addData("onDfuAborted(): " + deviceAddress);
            // After a watchdog toggle the restart is skipped, because the adapter is off and
            // STATE_ON will restart scanning.
            if (!isMy) {
                onDfuStatus(context.getString(R.string.dfu_process),
                        context.getString(R.string.dfu_process_aborted),
                        context.getString(R.string.stop));
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            TextFile.addData("onError(): " + deviceAddress + ", " + error + ", " +
                    errorType + ", " + message);
            // Same rule as abort: with isMy set, the receiver owns the restart.
            if (!isMy) {
                onDfuStatus(context.getString(R.string.dfu_process),
                        context.getString(R.string.dfu_error) + " " + message,
                        context.getString(R.string.stop));
            }
            DfuServiceListenerHelper.unregisterProgressListener(MainActivity.this,
                    dfuProgressListener);
        }
    };
    //DFU LEGACY End

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the return from the Bluetooth prompt; if the adapter is still off, the
        // prompt is shown again.
        switch (requestCode) {
            case 1:
                if (!isBleEnabled()) {
                    onBluetoothOff();
                }
                break;
        }
    }

    /**
     * Common end of an upload: stops the watchdog, clears the running flag and shows the outcome.
     */
    private void onDfuStatus(String title, String content, String stop) {
        //Stop timer
        stopDfuTimer();
        isDfuRunning = false;
        //Update
        onUpdateProgress(title, content, stop);
        // Without a cancel, the loop goes on to the next device; otherwise the dialog is hidden
        // and onStopProcess lists and saves the results.
        if (!isCancel) {
            onStartProcess();
        } else {
            //To stop SweetProgress Dialog
            onHideProgress();
            onStopProcess();
            Log.e(TAG, "onDfuStatus: " + deviceDfuStatus.getDeviceStatistics().toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart:
                TextFile.addData("onClick btnStart: ");
                // Reopens the configuration screen with AGAIN set to 1; finish triggers onDestroy,
                // which aborts any upload and stops scanning.
                Intent i = new Intent(this, ConfigActivity.class);
                i.putExtra(Protocol.AGAIN, 1);
                startActivity(i);
                finish();
                break;
        }
    }

    //Bluetooth OFF/ON notify
    public class BluetoothOnOff extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts with no action or another action are ignored.
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            TextFile.addData("BluetoothAdapter.STATE_OFF");
                            // Whatever turned Bluetooth off, the scan, connection, DFU scan,
                            // upload and both presenter timers are stopped.
                            onStopProcess();
                            stopDfuTimer();
                            isDfuRunning = false;
                            scannerPresenter.onStopTimer();
                            connectionPresenter.onStopTimer();
                            // When the watchdog turned the adapter off, it is switched on again
                            // after 500 ms; ba is non-null here because onOffBT sets it before
                            // isMy can be true.
                            if (isMy) {
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                TextFile.addData("Go for BT enable: ");
                                                ba.enable();
                                            }
                                        }, 500);
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            TextFile.addData("BluetoothAdapter.STATE_ON");
                            // Unless cancelled, the flags return to their defaults, the Bluetooth
                            // dialog is closed and scanning restarts.
                            if (!isCancel) {
                                if (isMy || isOS) {
                                    isMy = false;
                                    isOS = true;
                                    Utils.DismissBLEDialog();
                                    onStartProcess();
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            TextFile.addData("BluetoothAdapter.STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            TextFile.addData("BluetoothAdapter.STATE_TURNING_OFF");
                            break;
                        default:
                            TextFile.addData("BluetoothAdapter.ERROR: " + state);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer thread from DfuIssue. The timer is stopped first so it cannot fire again,
     * and the flags are set before disable so STATE_OFF sees isMy.
     */
    private void onOffBT() {

        stopDfuTimer();

        isMy = true;
        isOS = false;

        final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bm.getAdapter();
        TextFile.addData("Go for BT disable: ");
        ba.disable();
    }

    // Start Timer for OTA status
    private void startDfuTimer() {
        // Cancelling the previous timer first ensures only one watchdog exists at a time.
        stopDfuTimer();
        TextFile.addData("startDfuTimer: ");
        Log.e(TAG, "startDfuTimer: ");

        timer = new Timer();
        dfuIssue = new DfuIssue();

        //Started after 20 second & repeat in 20 seconds
        timer.scheduleAtFixedRate(dfuIssue, 20000, 20000);
    }

    /**
     * Synchronized because it is called from the main thread, from DFU callbacks and from the
     * Timer thread.
     */
    public synchronized void stopDfuTimer() {

        if (timer != null) {

            TextFile.addData("stopDfuTimer: ");
            Log.e(TAG, "stopDfuTimer: ");

            timer.cancel();
            // The task is cancelled as well as its timer; the field is cleared so the next call
            // skips the block.
            dfuIssue.cancel();
            timer = null;
        }
    }

    //Execute run() of this class after every 20 seconds
    class DfuIssue extends TimerTask {
        @Override
        public void run() {

            // Firing means 20 seconds passed with no DFU progress.
            TextFile.addData("stopDfuTimer run(): ");

            onOffBT();
        }
    }

    /**
     * Creates the statistics file and writes one line per record: address, status, reason, device
     * version and update version, separated by commas.
     */
    private void storeInCsv() {

        CsvFile.createStatisticsDatafile();

        String address;
        int status;
        String userVersion;
        String deviceVersion;

        try {
            for (int i = 0; i < deviceDfuStatus.getDeviceStatistics().length(); i++) {

                address = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).
                        getString(DeviceDfuStatus.ADDRESS);
                status = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).
                        getInt(DeviceDfuStatus.STATUS);
                deviceVersion = deviceDfuStatus.getDeviceStatistics().getJSONObject(i)
                        .getString(DeviceDfuStatus.DEVICE_VERSION);
                userVersion = deviceDfuStatus.getDeviceStatistics().getJSONObject(i)
                        .getString(DeviceDfuStatus.UPDATE_VERSION);

                Log.e(TAG, "storeInCsv: " + deviceVersion + ", " + userVersion);
                // Status codes other than the four below leave both strings null, which
                // concatenation writes as the text null.
                String strStatus = null, strReason = null;
                // Both versions pass through Utils.parseUserVersionString before being written.
                deviceVersion = Utils.parseUserVersionString(deviceVersion);
                userVersion = Utils.parseUserVersionString(userVersion);

                switch (status) {
                    case Protocol.MODEL_ERROR:
                        strStatus = getString(R.string.ignored);
                        strReason = getString(R.string.model_not_match);
                        break;
                    case Protocol.VERSION_ERROR:
                        strStatus = getString(R.string.ignored);
                        strReason = getString(R.string.device_already_updated);
                        break;
                    case Protocol.VERSION_SAME:
                        strStatus = getString(R.string.ignored);
                        strReason = getString(R.string.firmware_same);
                        break;
                    case Protocol.SUCCESS:
                        strStatus = getString(R.string.passed);
                        strReason = "-";
                        break;
                }

                CsvFile.addStatisticsData(address + ", " + strStatus + ", " + strReason
                        + ", " + deviceVersion + ", " + userVersion);
            }

            // The success dialog names the file only when CsvFile has one; the buffer is closed
            // after the loop.
            if (CsvFile.getFile() != null) {
                showCsvSuccessDialog(CsvFile.getFile().toString());
            }

            CsvFile.closeBuffer();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCsvSuccessDialog(final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces the dialog field; because onStopProcess posts its hide before this
                // show, the progress dialog is dismissed first and this one stays open.
                sweetAlertDialog = new SweetAlertDialog(MainActivity.this,
                        SweetAlertDialog.SUCCESS_TYPE);
                sweetAlertDialog.setTitleText(getString(R.string.success));
                sweetAlertDialog.setContentText(getString(R.string.export, name));
                sweetAlertDialog.setConfirmText(getString(R.string.ok));
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
                sweetAlertDialog.setCancelable(false);
                try {
                    sweetAlertDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
