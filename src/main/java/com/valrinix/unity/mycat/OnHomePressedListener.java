/*
 * Told by HomeWatcher when the home button is pressed or long pressed (the recent apps button).
 */
package com.valrinix.unity.mycat;

public interface OnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
