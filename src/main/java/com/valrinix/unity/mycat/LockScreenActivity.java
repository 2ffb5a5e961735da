/*
 * Started by ChargingForegroundService while the keyguard is up: it shows over the lock screen and
 * turns the screen on, so the charging overlay can be seen. Instance is the running activity, which
 * the service finishes when the overlay closes.
 */
package com.valrinix.unity.mycat;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class LockScreenActivity extends Activity {
    public static LockScreenActivity Instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        Instance = null;
        super.onDestroy();
    }
}
