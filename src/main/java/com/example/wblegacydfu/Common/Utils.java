/*
 * Static helpers and process-wide state shared by the screens. The settings getters and setters
 * forward to Sharedpreferences under the Protocol keys. The version substrings are cut from the
 * stored six-character target version. The Bluetooth and location prompts go through one
 * non-cancelable dialog builder, which starts a system activity for result. getDFUAddress(mac)
 * computes the DFU-mode address and keeps it, and the no-argument getter returns it later for the
 * DFU scan.
 */
package com.example.wblegacydfu.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.example.wblegacydfu.R;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Shared helpers. The form's version, force-down flag and RSSI threshold live in the settings
 * file (Sharedpreferences, keys in Protocol); the chosen file, the device's firmware version and
 * the DFU-mode address live for the process only.
 */
public class Utils {

    /**
     * The chosen update file and its display name; they are kept only in static fields, so they
     * are lost when the process dies.
     */
    private static Uri uriFileName;
    private static String uriFileNameLoad;
    private static String deviceFwVersion;
    private static String dfuAddress;
    /**
     * Holding the open Bluetooth dialog lets DismissBLEDialog close it when Bluetooth turns on,
     * and lets a new request replace the old one instead of stacking on top of it.
     */
    private static AlertDialog bluetoothDialog;

    public static String convertUtf8(byte[] bytes) {
        // A null array gives null, not an empty string.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void setUriFileName(Uri uri) {
        uriFileName = uri;
    }

    public static Uri getUriFileName() {
        return uriFileName;
    }

    public static void setUriFileNameLoad(String fileName) {
        uriFileNameLoad = fileName;
    }

    public static String getUriFileNameLoad() {
        return uriFileNameLoad;
    }

    public static void setDeviceFwVersion(String version) {
        deviceFwVersion = version;
    }

    public static String getDeviceFwVersion() {
        return deviceFwVersion;
    }

    public static void setVersionNo(String versionNo, Context context) {
        Sharedpreferences.setStringPref(Protocol.VERSION_NO, versionNo, context);
    }

    public static String getVersionNo(Context context) {
        return Sharedpreferences.getStringPref(Protocol.VERSION_NO, context);
    }

    public static void setForceDown(boolean forceDown, Context context) {
        Sharedpreferences.setBooleanPref(Protocol.IS_FORCE_DOWN, forceDown, context);
    }

    public static boolean getForceDown(Context context) {
        return Sharedpreferences.getBooleanPref(Protocol.IS_FORCE_DOWN, context);
    }

    public static void setRssiValue(int rssi, Context context) {
        Sharedpreferences.setIntPref(Protocol.RSSI_VALUE, rssi, context);
    }

    public static int getRssiValue(Context context) {
        // The threshold is -110 until one is saved.
        return Sharedpreferences.getIntPref(Protocol.RSSI_VALUE, -110, context);
    }

    public static String getSubstringVersion1(Context context) {
        return versionPart(context, 0);
    }

    public static String getSubstringVersion2(Context context) {
        return versionPart(context, 2);
    }

    public static String getSubstringVersion3(Context context) {
        return versionPart(context, 4);
    }

    /**
     * Cuts two characters at start from the stored version. For "010203", start 0, 2 and 4 give
     * "01", "02" and "03". A shorter value such as "0102" gives "" for start 4, because 4 is less
     * than 6, so the method never throws.
     */
    private static String versionPart(Context context, int start) {
        String version = getVersionNo(context);
        return version.length() >= start + 2 ? version.substring(start, start + 2) : "";
    }

    /**
     * A six-digit version is shown dotted ("010203" becomes "01.02.03"); other text is returned
     * as it is.
     */
    public static String parseUserVersionString(String version) {
        // Only exactly six digits are dotted; "1.2.3", seven digits and null come back unchanged.
        if (version != null && version.matches("\\d{6}")) {
            return version.substring(0, 2) + "." + version.substring(2, 4) + "." + version.substring(4);
        }
        return version;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the person to turn Bluetooth on; the system's answer comes back to the activity with
     * request code 1.
     */
    public static void showBluetoothDialog(String title, String message, Activity activity) {
        // Dismissing first keeps at most one Bluetooth request dialog on screen.
        DismissBLEDialog();
        bluetoothDialog = showRequestDialog(activity, title, message,
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    public static void DismissBLEDialog() {
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            bluetoothDialog.dismiss();
        }
        bluetoothDialog = null;
    }

    /**
     * Opens the location settings with request code 105; the activity retries when it returns.
     */
    public static void buildAlertMessageNoGps(Activity activity) {
        showRequestDialog(activity, null, activity.getString(R.string.gps_off),
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 105);
    }

    private static AlertDialog showRequestDialog(final Activity activity, String title, String message,
                                                 final Intent intent, final int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .show();
    }

    public static boolean checkIfVersionIsOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean checkIfVersionIsNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * In DFU mode the sensor advertises under its address with the last byte plus one
     * ("…:0F" becomes "…:10", "…:FF" becomes "…:00"). The result is kept for the DFU scan.
     */
    public static String getDFUAddress(String mac) {
        // last is the index just after the final colon. For "AA:00:00:00:00:0F" it is 15, so the
        // substring is "0F", which is 15, plus 1 gives 16, printed as "10". For "FF", 256 & 0xFF
        // gives 0, printed as "00", with no carry into the fifth byte. A last part that is not hex
        // throws NumberFormatException.
        int last = mac.lastIndexOf(':') + 1;
        int next = (Integer.parseInt(mac.substring(last), 16) + 1) & 0xFF;
        // %02X pads to two uppercase digits, so a lowercase input keeps its case everywhere except
        // the last byte.
        dfuAddress = mac.substring(0, last) + String.format(Locale.US, "%02X", next);
        return dfuAddress;
    }

    /**
     * Returns the address computed by the last getDFUAddress(mac) call, or null before the first
     * one.
     */
    public static String getDFUAddress() {
        return dfuAddress;
    }
}
