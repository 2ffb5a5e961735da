/*
 * Reads Config.txt from the app's external files directory and returns its
 * "OpenAppAfterChargingClose" boolean as ConfigData. A missing file gives null.
 */
package com.valrinix.unity.mycat;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class ConfigHelper {
    private static final String TAG = "Charging_ConfigHelper";
    public final String FILENAME = "Config.txt";

    private Application application;

    public ConfigHelper(Application app) {
        application = app;
    }

    public ConfigData GetConfigData() {
        File file = new File(application.getExternalFilesDir(null), FILENAME);

        if (!file.exists()) {
            return null;
        }

        ConfigData configData = new ConfigData();

        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();
            String configJson = new String(data, "UTF-8");
            JSONObject object = new JSONObject(configJson);
            configData.OpenAppAfterChargingClose = object.getBoolean("OpenAppAfterChargingClose");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return configData;
    }

    public class ConfigData {
        public boolean OpenAppAfterChargingClose; //Open the app after the charging screen is closed by disconnecting power
    }
}
