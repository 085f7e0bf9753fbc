/*
 * Shared constants: the GATT service and characteristic UUIDs the connection presenter looks up
 * after discovery, string key names, the two accepted device model strings, storage and location
 * permission names, and integer outcome codes recorded per device.
 */
package com.example.wblegacydfu.Common;

import android.Manifest;

import java.util.UUID;

public class Protocol {

    /**
     * The custom service and its write, read and notify characteristics share the same low 64 bits
     * and differ only in the high half. The presenter finds the service by this UUID and the three
     * characteristics inside it.
     */
    public static final UUID WB_APP_UUID = new UUID(550126745436049279L, -8636573572521054249L);
    public static final UUID WRITE_UUID = new UUID(550126749731016575L, -8636573572521054249L);
    public static final UUID READ_UUID = new UUID(550126754025983871L, -8636573572521054249L);
    public static final UUID NOTIFY_UUID = new UUID(550126758320951167L, -8636573572521054249L);
    /**
     * The device information service and its model-number and firmware-version characteristics,
     * which the presenter reads to decide whether DFU may start.
     */
    public static final UUID DEVICE_INFORMATION_UUID = new UUID(0x0000180A00001000L, 0x800000805f9b34fbL);
    public static final UUID MODEL_NO_UUID = new UUID(0x00002A2400001000L, 0x800000805f9b34fbL);
    public static final UUID FIRMWARE_VERSION_UUID = new UUID(0x00002A2600001000L, 0x800000805f9b34fbL);
    public static String EXTRA_NAME = "extra_name";
    public static String EXTRA_ADDRESS = "extra_address";
    public static String URI_NAME = "URI_NAME";
    public static String VERSION_NO = "VERSION_NO";
    public static String IS_FORCE_DOWN = "IS_FORCE_DOWN";
    public static String FILE_NAME = "FILE_NAME_LEGACY";
    public static String RSSI_VALUE = "RSSI_VALUE";
    public static String N_A = "N/A";

    /**
     * Compared for exact equality with the UTF-8 model string read from the device; any other
     * model counts as a model error.
     */
    public static final String strDeviceModel = "WB-CR899";
    public static final String strDeviceModel_04 = "WB-CR899-04";
    public static final String READ_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String ACCESS_FINE_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String ACCESS_COARSE_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Outcome codes stored in the STATUS field of DeviceDfuStatus entries. VERSION_SAME and
     * VERSION_ERROR also pick the view callback after a version check.
     */
    public static final int MODEL_ERROR = 1;
    public static final int VERSION_ERROR = 2;
    public static final int VERSION_SAME = 3;

    public static final int SUCCESS = 4;
    public static final String AGAIN = "Again";

}
