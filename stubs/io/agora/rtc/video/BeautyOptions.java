/*
 * Stand-in for the Agora RTC SDK (3.x API): the beauty effect's levels.
 */
package io.agora.rtc.video;

/**
 * Lacks Agora's LIGHTENING_CONTRAST_LOW, NORMAL and HIGH constants for the contrast level.
 */
public class BeautyOptions {
    public int lighteningContrastLevel;
    public float lighteningLevel;
    public float smoothnessLevel;
    public float rednessLevel;

    public BeautyOptions() {
    }

    public BeautyOptions(int lighteningContrastLevel, float lighteningLevel, float smoothnessLevel,
                         float rednessLevel) {
        this.lighteningContrastLevel = lighteningContrastLevel;
        this.lighteningLevel = lighteningLevel;
        this.smoothnessLevel = smoothnessLevel;
        this.rednessLevel = rednessLevel;
    }
}
