/*
 * Stand-in for the spine-android runtime's SpineController (see SpineView): it runs its callback
 * once the view is loaded and keeps the animation settings it is given, playing none.
 */
package com.esotericsoftware.spine.android;

import java.util.function.Consumer;

public class SpineController {
    private final Consumer<SpineController> onInitialized;
    private final AnimationState animationState = new AnimationState();
    private final AnimationStateData animationStateData = new AnimationStateData();

    public SpineController(Consumer<SpineController> onInitialized) {
        this.onInitialized = onInitialized;
    }

    void initialize() {
        onInitialized.accept(this);
    }

    public AnimationState getAnimationState() {
        return animationState;
    }

    public AnimationStateData getAnimationStateData() {
        return animationStateData;
    }

    public static class AnimationState {
        private int trackIndex;
        private String animationName;
        private boolean loop;

        public void setAnimation(int trackIndex, String animationName, boolean loop) {
            this.trackIndex = trackIndex;
            this.animationName = animationName;
            this.loop = loop;
        }
    }

    public static class AnimationStateData {
        private float defaultMix;

        public void setDefaultMix(float defaultMix) {
            this.defaultMix = defaultMix;
        }
    }
}
