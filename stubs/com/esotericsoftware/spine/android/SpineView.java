/*
 * Stand-in for the spine-android runtime's SpineView, which no registry here serves. A renderer is
 * not rebuilt: this is a plain View that draws nothing. loadFromAssets reads no asset; it hands the
 * controller to its callback, as the runtime does once the skeleton is loaded.
 */
package com.esotericsoftware.spine.android;

import android.content.Context;
import android.view.View;

import com.esotericsoftware.spine.android.bounds.Alignment;
import com.esotericsoftware.spine.android.bounds.ContentMode;

public class SpineView extends View {
    private ContentMode contentMode;
    private Alignment alignment;

    public SpineView(Context context) {
        super(context);
    }

    public static SpineView loadFromAssets(String atlasFileName, String skeletonFileName, Context context, SpineController controller) {
        SpineView view = new SpineView(context);
        controller.initialize();
        return view;
    }

    public void setContentMode(ContentMode contentMode) {
        this.contentMode = contentMode;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }
}
