package com.xreal.glassesdisplayplugevent.display;

import android.view.Display;

/**
 * Stand-in for the glasses' display library's check result, which can't be had here: the glasses
 * display that GlassesInitSetting.checkDisplayInfo found, or null.
 */
public class CheckDisplayResult {
    private final Display mHdmiDisplay;

    public CheckDisplayResult(Display hdmiDisplay) {
        mHdmiDisplay = hdmiDisplay;
    }

    public Display getHdmiDisplay() {
        return mHdmiDisplay;
    }
}
