/*
 * Stand-in for the spine-android runtime's ContentMode (see SpineView): the constants the code uses.
 */
package com.esotericsoftware.spine.android.bounds;

public enum ContentMode {
    FIT, FILL
}
