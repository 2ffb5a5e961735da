/*
 * Stand-in for the spine-android runtime's Alignment (see SpineView): the constant the code uses.
 */
package com.esotericsoftware.spine.android.bounds;

public enum Alignment {
    CENTER
}
