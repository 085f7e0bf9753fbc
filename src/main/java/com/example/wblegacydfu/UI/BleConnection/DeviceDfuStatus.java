/*
 * Collects one JSON record per checked device in memory, holding its address, outcome code, device
 * firmware version and update version, and hands out the accumulated array.
 */
package com.example.wblegacydfu.UI.BleConnection;

import com.example.wblegacydfu.Common.Protocol;
import com.example.wblegacydfu.Common.TextFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDfuStatus {

    public static String ADDRESS = "ADDRESS";
    public static String STATUS = "STATUS";
    public static String DEVICE_VERSION = "DEVICE_VERSION";
    public static String UPDATE_VERSION = "UPDATE_VERSION";

    /**
     * Grows only by appending, so a device checked twice gets two entries.
     */
    private JSONArray jsonArray;

    public DeviceDfuStatus() {
        jsonArray = new JSONArray();
    }

    public void insertData(String address, int status, String deviceVersion, String versionNo) {
        try {
            TextFile.addData("insertData(): " + address + ", " + status);
            JSONObject mainJsonObject = new JSONObject();
            mainJsonObject.put(ADDRESS, address);
            mainJsonObject.put(STATUS, status);
            // A null device version, as passed for model errors, is stored as N/A.
            mainJsonObject.put(DEVICE_VERSION, deviceVersion != null ? deviceVersion : Protocol.N_A);
            mainJsonObject.put(UPDATE_VERSION, versionNo);
            // Appended only after every put succeeds; on JSONException the entry is dropped and
            // the error printed.
            jsonArray.put(mainJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getDeviceStatistics() {
        // Returns the field itself, so later inserts show up in an array already handed out.
        return jsonArray;
    }
}
