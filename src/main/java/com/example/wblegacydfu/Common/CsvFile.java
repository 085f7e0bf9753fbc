/*
 * Writes the statistics CSV through one static file and buffered writer. createStatisticsDatafile
 * opens a timestamped file and writes the header, addStatisticsData appends rows, and closeBuffer
 * closes the file. Rows may stay in the buffer until closeBuffer runs.
 */
package com.example.wblegacydfu.Common;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The statistics export: one CSV file per stop, one row per device record.
 */
public class CsvFile {

    private static File file;
    private static BufferedWriter writer;

    public static void createStatisticsDatafile() {
        file = TextFile.createFile("Statistics_", ".csv");
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write("Address, Status, Reason, Device Version, Update Version\n");
        } catch (IOException e) {
            Log.e("CsvFile", "createStatisticsDatafile: " + e.getMessage());
            // Clearing both on failure makes getFile return null and turns every later
            // addStatisticsData into a no-op, so nothing is written to a half-opened stream.
            file = null;
            writer = null;
        }
    }

    public static void addStatisticsData(String data) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(data + "\n");
        } catch (IOException e) {
            Log.e("CsvFile", "addStatisticsData: " + e.getMessage());
        }
    }

    public static File getFile() {
        return file;
    }

    public static void closeBuffer() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e("CsvFile", "closeBuffer: " + e.getMessage());
        }
        // This runs even when close throws, so a second closeBuffer or a late add does nothing.
        writer = null;
    }
}
