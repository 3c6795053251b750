package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which can't be had here. It is not the engine: it
 * is only a view (Unity's content) holding a child GL view, and it keeps the state that the
 * library's calls change. A game ships the real class.
 */
public class UnityPlayer extends FrameLayout {
    private final View mGlView;
    private boolean mRunning = false;
    private boolean mFocused = false;

    public UnityPlayer(Context context) {
        super(context);
        mGlView = new SurfaceView(context);
        addView(mGlView);
    }

    public void windowFocusChanged(boolean hasFocus) {
        mFocused = hasFocus;
    }

    void pause() {
        mRunning = false;
    }

    void resume() {
        mRunning = true;
    }
}
