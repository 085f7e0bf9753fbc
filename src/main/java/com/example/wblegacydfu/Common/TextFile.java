package com.example.wblegacydfu.Common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The diagnostic text log on the device's storage. createDatafile starts a new file; until then
 * addData writes nothing. Lines come from the main, GATT and timer threads, so writes are
 * synchronized.
 */
public class TextFile {

    static final String FOLDER = "WBLegacyDFU";
    private static File file;

    static File createFile(String prefix, String extension) {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        folder.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(folder, prefix + time + extension);
    }

    public static synchronized void createDatafile() {
        file = createFile("Log_", ".txt");
    }

    public static synchronized void addData(String data) {
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + ": " + data + "\n");
        } catch (IOException e) {
            Log.e("TextFile", "addData: " + e.getMessage());
        }
    }
}
