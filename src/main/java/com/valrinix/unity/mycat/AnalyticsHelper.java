/*
 * Records when the charging overlay starts and why it finishes. No analytics SDK is wired in, so
 * each event is written to the app log under TAG.
 */
package com.valrinix.unity.mycat;

import android.app.Application;
import android.util.Log;

public class AnalyticsHelper {
    private static final String TAG = "Charging_AnalyticsHelper";

    public AnalyticsHelper(Application app) {
    }

    public void trackChargingStarted() {
        Log.d(TAG, "charging_started");
    }

    public void trackChargingFinished(ChargingFinishedAction action) {
        Log.d(TAG, "charging_finished action=" + action);
    }

    public enum ChargingFinishedAction {
        disconnect, destroy, swipe, tap, homeButton
    }
}
