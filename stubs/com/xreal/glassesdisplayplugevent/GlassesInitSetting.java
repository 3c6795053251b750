package com.xreal.glassesdisplayplugevent;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.xreal.glassesdisplayplugevent.display.CheckDisplayResult;

/**
 * Stand-in for the glasses' display library, which can't be had here. It decides from the Display
 * itself: the glasses are an external display, other than the default one, that is not private (so
 * the app's own virtual display never counts).
 */
public class GlassesInitSetting {
    private static GlassesInitSetting sInstance;
    private Context mContext;

    public static synchronized GlassesInitSetting getInstance() {
        if (sInstance == null) {
            sInstance = new GlassesInitSetting();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public boolean isXREALDisplay(Display display) {
        return display.getDisplayId() != Display.DEFAULT_DISPLAY
                && (display.getFlags() & Display.FLAG_PRIVATE) == 0;
    }

    /**
     * The first glasses display of the context given to init, or none.
     */
    public CheckDisplayResult checkDisplayInfo() {
        if (mContext != null) {
            DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : displayManager.getDisplays()) {
                if (isXREALDisplay(display)) {
                    return new CheckDisplayResult(display);
                }
            }
        }
        return new CheckDisplayResult(null);
    }
}
