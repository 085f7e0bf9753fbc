/*
 * Drives MainActivity end to end with Robolectric's Bluetooth shadows. Each test builds the
 * activity, then feeds in scan results, GATT connections, characteristic reads and writes, DFU
 * progress broadcasts and adapter state changes by hand. It then checks the scans, links,
 * counters, dialogs and files that result. The watchdog TimerTasks are taken from private fields
 * by reflection and run at once instead of being waited for. stopTimers cancels them after each
 * test so that none run into the next test.
 */
package com.example.wblegacydfu.UI.BlePresenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.wblegacydfu.Common.CsvFile;
import com.example.wblegacydfu.Common.Protocol;
import com.example.wblegacydfu.Common.TextFile;
import com.example.wblegacydfu.Common.Utils;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.Dfu.DFUService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TimerTask;

import cn.pedant.SweetAlert.SweetAlertDialog;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

/** The main screen's loop; the tests play the sensors through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private MainActivity activity;
    private BluetoothGattCharacteristic model, firmware, write;

    @Before
    public void setUp() {
        Utils.setUriFileName(Uri.parse("content://docs/WBCR_1.zip"));
        Utils.setUriFileNameLoad("WBCR_1.zip");
        Utils.setVersionNo("010203", app);
        Utils.setForceDown(false, app);
        Utils.setRssiValue(-80, app);
        // Opens a fresh log file so that addData writes; everyStepIsLoggedWithItsTime reads this
        // file.
        TextFile.createDatafile();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is on by default; the Bluetooth-off test turns it off again before start.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stopTimers() {
        // @After runs even when a test failed before start, so activity may still be null.
        if (activity != null) {
            ((ScannerPresenter) getField(activity, "scannerPresenter")).onStopTimer();
            ((com.example.wblegacydfu.UI.BleConnection.ConnectionPresenter) getField(activity, "connectionPresenter")).onStopTimer();
            activity.stopDfuTimer();
        }
    }

    private static void idle(long millis) {
        // Runs only the main-looper tasks due within millis, so idle(0) runs what is already
        // posted and idle(15000) lets the DFU time-out fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    private List<ShadowBluetoothLeScanner.ScanParams> scans() {
        // Lists scans that were started and not stopped; an empty list means nothing is scanning.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    private ShadowBluetoothLeScanner.ScanParams lastScan() {
        // Null when no scan is active; advertise needs an active scan.
        return scans().isEmpty() ? null : scans().get(scans().size() - 1);
    }

    private BluetoothDevice advertise(String mac, String name, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // The result goes straight to the newest scan's callback, skipping its filters, so the
        // app's own checks on name and RSSI are what the tests exercise.
        lastScan().scanCallback().onScanResult(1, new ScanResult(device, null, rssi, 0));
        idle(0);
        return device;
    }

    /**
     * Runs the TimerTask held in the named field on the test thread, then idles so that anything
     * it posted to the main looper runs too.
     */
    private void fire(Object owner, String task) {
        ((TimerTask) getField(owner, task)).run();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A sensor named WB answers the scan, connects and offers its services. */
    private BluetoothGatt connect(String mac) {
        // -50 is stronger than the -80 threshold, so the app connects.
        BluetoothDevice device = advertise(mac, "wb", -50);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService info = new BluetoothGattService(Protocol.DEVICE_INFORMATION_UUID, 0);
        // 2 is PROPERTY_READ and 1 is PERMISSION_READ.
        model = new BluetoothGattCharacteristic(Protocol.MODEL_NO_UUID, 2, 1);
        firmware = new BluetoothGattCharacteristic(Protocol.FIRMWARE_VERSION_UUID, 2, 1);
        info.addCharacteristic(model);
        info.addCharacteristic(firmware);
        BluetoothGattService vendor = new BluetoothGattService(Protocol.WB_APP_UUID, 0);
        // 8 is PROPERTY_WRITE and 16 is PERMISSION_WRITE.
        write = new BluetoothGattCharacteristic(Protocol.WRITE_UUID, 8, 16);
        vendor.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).addDiscoverableService(vendor);
        // Reports the link as up; service discovery then returns the two services added above.
        shadowOf(gatt).notifyConnection(mac);
        idle(0);
        return gatt;
    }

    private void answer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String value) {
        characteristic.setValue(value);
        // Delivers a successful read as if the sensor had sent value.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        idle(0);
    }

    /** Connects a sensor and answers its model and, if asked, its firmware version. */
    private BluetoothGatt check(String mac, String sensorModel, String version) {
        BluetoothGatt gatt = connect(mac);
        answer(gatt, model, sensorModel);
        // A null version leaves the firmware read unanswered, for the cases the app decides on the
        // model alone.
        if (version != null) {
            answer(gatt, firmware, version);
        }
        return gatt;
    }

    /** Takes a sensor through the DFU trigger and its restart into DFU mode; returns the address scanned for. */
    private String triggerDfu(String mac) {
        // "01.02.02" is older than the 01.02.03 target, so the app writes the DFU trigger.
        BluetoothGatt gatt = check(mac, "WB-CR899", "01.02.02");
        // A successful write followed by a disconnect plays the sensor restarting; the app then
        // scans with a filter on the DFU-mode address.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        shadowOf(gatt).notifyDisconnection(mac);
        idle(0);
        return lastScan().scanFilters().get(0).getDeviceAddress();
    }

    /** As triggerDfu, then the sensor answers the DFU scan. */
    private BluetoothDevice toDfuMode(String mac) {
        String dfuAddress = triggerDfu(mac);
        // The scan filter must carry the address with the last byte plus one.
        assertEquals(Utils.getDFUAddress(mac), dfuAddress);
        return advertise(dfuAddress, "DfuTarg", -60);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerStatistics);
        // RecyclerView creates its child views only during layout, so without measure and layout
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private void progress(int value) {
        // DfuBaseService sends its progress over LocalBroadcastManager, so sending here reaches
        // the activity's receiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "AA:00:00:00:00:11"));
        idle(0);
    }

    private void bluetooth(int state) {
        // The shadow state is set before the broadcast so that isEnabled agrees with it when the
        // receivers run.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    private void pressStop() {
        // Stop is the cancel button of the progress dialog that is showing.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, dialog.getAlertType());
        dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        idle(0);
    }

    @Test
    public void scanShowsProgressAndConnectsTheFirstStrongSensorNamedWb() {
        start();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.stop), dialog.getCancelText());
        // "Other" is rejected by its name and "WB" at -90 by RSSI. "Wb" at -50 connects, so the
        // name match ignores case, and the scan then stops.
        assertTrue(shadowOf(advertise("AA:00:00:00:00:01", "Other", -40)).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(advertise("AA:00:00:00:00:02", "WB", -90)).getBluetoothGatts().isEmpty());
        BluetoothDevice sensor = advertise("AA:00:00:00:00:03", "Wb", -50);
        assertEquals(1, shadowOf(sensor).getBluetoothGatts().size());
        assertTrue(scans().isEmpty());
    }

    @Test
    public void scanRestartsAfter15sOnlyWhenNoSensorNamedWbWasSeen() {
        start();
        ShadowBluetoothLeScanner.ScanParams first = lastScan();
        // With no sensor named WB seen, the 15 s scanningIssue task starts a new scan. After a WB
        // advert, even one too weak to connect, it leaves the current scan alone.
        fire(getField(activity, "scannerPresenter"), "scanningIssue");
        ShadowBluetoothLeScanner.ScanParams second = lastScan();
        assertNotSame(first, second);
        advertise("AA:00:00:00:00:02", "WB", -90);
        fire(getField(activity, "scannerPresenter"), "scanningIssue");
        assertSame(second, lastScan());
    }

    @Test
    public void wrongModelIsRecordedCountedDisconnectedAndNotConnectedAgain() {
        start();
        // The wrong model counts as both ignored and attempted, is disconnected, and its address
        // is never connected again, while another address still is.
        BluetoothGatt gatt = check("AA:00:00:00:00:04", "WB-XX", null);
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals("1", text(R.id.btnIgnored));
        assertEquals("1", text(R.id.btnAttempted));
        assertTrue(shadowOf(advertise("AA:00:00:00:00:04", "WB", -50)).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(advertise("AA:00:00:00:00:05", "WB", -50)).getBluetoothGatts().size());
    }

    @Test
    public void modelPrefixAndFirmwareVersionDecideBetweenSkipAndDfuTrigger() {
        start();
        // The same or a newer firmware is ignored. An older one gets the trigger byte 1.
        assertFalse(shadowOf(check("AA:00:00:00:00:06", "WB-CR899", "01.02.03")).isConnected());
        assertFalse(shadowOf(check("AA:00:00:00:00:07", "WB-CR899", "01.02.04")).isConnected());
        assertEquals("2", text(R.id.btnIgnored));
        assertArrayEquals(new byte[]{1}, shadowOf(check("AA:00:00:00:00:08", "WB-CR899", "01.02.02")).getLatestWrittenBytes());
        // Each start() builds a new activity, so the old one's timers are stopped first.
        stopTimers();
        Utils.setForceDown(true, app);
        start();
        // With force-down, even a newer firmware is triggered.
        assertArrayEquals(new byte[]{1}, shadowOf(check("AA:00:00:00:00:09", "WB-CR899", "01.02.04")).getLatestWrittenBytes());
        stopTimers();
        Utils.setUriFileNameLoad("WB0F_1.zip");
        start();
        // With file WB0F_1.zip the trigger is written without a firmware read, and the sensor is
        // not yet counted as attempted.
        BluetoothGatt gatt = check("AA:00:00:00:00:0A", "WB-CR899", null);
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("0", text(R.id.btnAttempted));
    }

    @Test
    public void gattWatchdogDisconnectsALinkLeftUpAndTheScanResumes() {
        start();
        BluetoothGatt gatt = connect("AA:00:00:00:00:0B");
        // Runs the GATT watchdog at once: it must drop the link and leave exactly one scan
        // running.
        fire(getField(activity, "connectionPresenter"), "gattIssue");
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(1, scans().size());
    }

    @Test
    public void dfuModeSensorIsUpdatedRecordedAndTheScanResumes() {
        start();
        // "…:0F" gives the DFU address "…:10", which the DFU service receives together with the
        // chosen file.
        toDfuMode("AA:00:00:00:00:0F");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DFUService.class.getName(), service.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:10", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Utils.getUriFileName(), service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        progress(0);
        // After completion the pass is counted and the normal scan returns; its filter has no
        // address.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("1", text(R.id.btnPassed));
        assertEquals("1", text(R.id.btnAttempted));
        assertEquals(1, scans().size());
        assertNull(lastScan().scanFilters().get(0).getDeviceAddress());
    }

    @Test
    public void dfuScanWindowRunningOutResumesTheNormalScan() {
        start();
        // "…:FF" wraps to "…:00"; idle(15000) lets the DFU scan's time-out run, and the normal
        // scan resumes.
        assertEquals("AA:00:00:00:00:00", triggerDfu("AA:00:00:00:00:FF"));
        idle(15000);
        assertEquals(1, scans().size());
        assertNull(lastScan().scanFilters().get(0).getDeviceAddress());
    }

    @Test
    public void stalledUploadRestartsBluetoothAndTheLoopResumes() {
        start();
        toDfuMode("AA:00:00:00:00:21");
        // dfuIssue is armed once the upload starts, and each progress step replaces it. Firing it
        // turns Bluetooth off, and after 500 ms on again; on STATE_ON the normal scan resumes and
        // the statistics stay hidden.
        Object armed = getField(activity, "dfuIssue");
        assertNotNull(armed);
        progress(0);
        progress(40);
        assertNotSame(armed, getField(activity, "dfuIssue"));
        fire(activity, "dfuIssue");
        assertFalse(adapter.isEnabled());
        bluetooth(BluetoothAdapter.STATE_OFF);
        idle(500);
        assertTrue(adapter.isEnabled());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertNull(lastScan().scanFilters().get(0).getDeviceAddress());
        assertEquals(View.GONE, activity.findViewById(R.id.llStatistics).getVisibility());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndOnResumesTheScanUnlessStopped() {
        // With Bluetooth off at start, the dialog's OK sends request code 1. A refused result,
        // code 0, shows the dialog again. STATE_ON dismisses it, and each off-on cycle starts a
        // new scan until Stop is pressed.
        shadowOf(adapter).setEnabled(false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).receiveResult(request, 0, null);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        bluetooth(BluetoothAdapter.STATE_ON);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowBluetoothLeScanner.ScanParams scan = lastScan();
        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        assertNotSame(scan, lastScan());

        pressStop();
        scan = lastScan();
        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        assertSame(scan, lastScan());
    }

    @Test
    public void stopShowsTheRowsWritesTheCsvAndNamesTheFile() throws Exception {
        start();
        // Two records give two rows and two CSV lines after the header. "N/A" marks a firmware
        // that was never read, and the closing dialog names the CSV file.
        check("AA:00:00:00:00:31", "WB-XX", null);
        check("AA:00:00:00:00:32", "WB-CR899", "01.02.04");
        pressStop();
        assertTrue(scans().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStatistics).getVisibility());
        View row = row(1);
        assertEquals("2", ((TextView) row.findViewById(R.id.btnCounter)).getText().toString());
        assertEquals("MAC: AA:00:00:00:00:32", ((TextView) row.findViewById(R.id.tvMac)).getText().toString());
        TextView reason = row.findViewById(R.id.tvReason);
        assertEquals("Reason: " + app.getString(R.string.device_already_updated), reason.getText().toString());
        assertEquals(app.getColor(R.color.orange), reason.getCurrentTextColor());

        List<String> csv = Files.readAllLines(CsvFile.getFile().toPath());
        assertEquals("AA:00:00:00:00:31, ignored, model does not match, N/A, 01.02.03", csv.get(1));
        assertEquals("AA:00:00:00:00:32, ignored, device already has a newer firmware, 01.02.04, 01.02.03", csv.get(2));
        SweetAlertDialog done = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.getContentText().contains(CsvFile.getFile().toString()));
    }

    @Test
    public void stopWithoutRecordsShowsNoData() {
        start();
        // Stopping with no records shows the no-data view.
        pressStop();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void stopDuringAnUploadWaitsForItsEndAndListsThePass() {
        start();
        toDfuMode("AA:00:00:00:00:41");
        progress(0);
        // Stop during an upload only shows a toast. The statistics appear once the upload
        // completes, and its row shows a green pass with no reason.
        pressStop();
        assertEquals(app.getString(R.string.wait_till), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.llStatistics).getVisibility());
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStatistics).getVisibility());
        assertTrue(scans().isEmpty());
        TextView status = row(0).findViewById(R.id.tvStatus);
        assertEquals("Status: passed", status.getText().toString());
        assertEquals(app.getColor(R.color.green), status.getCurrentTextColor());
        assertEquals(View.GONE, row(0).findViewById(R.id.tvReason).getVisibility());
    }

    @Test
    public void everyStepIsLoggedWithItsTime() throws Exception {
        start();
        connect("AA:00:00:00:00:51");
        String log = new String(Files.readAllBytes(((File) getStaticField(TextFile.class, "file")).toPath()));
        // (?s) lets .* span lines; each entry must start with a date-time stamp, and the four
        // entries must appear in this order.
        assertTrue(log, log.matches("(?s)[\\d-]+ [\\d:.]+: onCreate\\(\\): \n.*: onStartScanning\n.*"
                + ": onConnectionInitiate: AA:00:00:00:00:51\n.*: STATE_CONNECTED: AA:00:00:00:00:51\n.*"));
    }
}
