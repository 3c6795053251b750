/*
 * Activity that drives the shared UnityPlayer it gets from NRXRApp through its own lifecycle,
 * using NRUtility's reflective helpers. Start always starts the player, and stop stops it only
 * when NRXRApp.PauseByFakeActivity is true. Pause acts only when that flag is set and the activity
 * is on an XR display. Resume waits a second, resumes the player, then gives it focus 50 ms later.
 * The player is looked up again whenever it is still null, the back button is ignored, and window
 * focus changes are forwarded to NRXRApp.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * FakeActivity
 * 随自身生命周期启动、停止、暂停和恢复 UnityPlayer。
 */
public class NRFakeActivity extends Activity {
    static String TAG = "NRFakeActivity";

    /**
     * Can be null if NRXRApp has no player yet; ensureUnityInitialized fetches it again later.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before content is set, which setContentView below does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nrfake);

        mUnityPlayer = NRXRApp.getInstance().getUnityPlayer();
    }

    @Override
    protected void onDestroy() {
        Log.i(NRFakeActivity.TAG, "onDestroy");
        super.onDestroy();
    }




    @Override protected  void onStop() {
        Log.i(NRFakeActivity.TAG, "onStop");
        super.onStop();

        // Read after super.onStop, so the player stops only when NRXRApp asks for it.
        boolean doPause = NRXRApp.getInstance().PauseByFakeActivity();
        if (ensureUnityInitialized() && doPause) {
            Log.i(NRFakeActivity.TAG, "onStop: mUnityPlayer pause");
            NRUtility.stopUnityPlayer(mUnityPlayer);

            Log.i(NRFakeActivity.TAG, "onStop: mUnityPlayer paused");
        }

        Log.i(NRFakeActivity.TAG, "onStoped");
    }




    @Override protected  void onStart() {
        Log.i(NRFakeActivity.TAG, "onStart");
        super.onStart();

        Log.i(NRFakeActivity.TAG, "onStart: mUnityPlayer resume");
        if (ensureUnityInitialized()) {
            NRUtility.startUnityPlayer(mUnityPlayer);
        }

        Log.i(NRFakeActivity.TAG, "onStart: mUnityPlayer resumed");
    }

    @Override protected void onPause() {

        // Activity.getDisplay exists only from API 30; below that, or with a null display, the
        // activity counts as being on an XR display.
        boolean isXRDisplay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = this.getDisplay();
            if (display != null) {
                isXRDisplay = NRXRApp.isNrealDisplay(display, true);
            }
        }

        boolean doPause = NRXRApp.getInstance().PauseByFakeActivity();

        Log.i(NRFakeActivity.TAG, "onPause: isXRDisplay=" + isXRDisplay + ", doPause=" + doPause);
        super.onPause();

        // Pauses the player, then tells it the window has lost focus.
        if (ensureUnityInitialized() && doPause && isXRDisplay) {
            Log.i(NRFakeActivity.TAG, "onPause: mUnityPlayer pause");
            NRUtility.pauseUnityPlayer(mUnityPlayer);
            Log.i(NRFakeActivity.TAG, "onPause: mUnityPlayer paused");
            mUnityPlayer.windowFocusChanged(false);
            Log.i(NRFakeActivity.TAG, "onPause: mUnityPlayer windowFocusChanged");

        }
        Log.i(NRFakeActivity.TAG, "onPaused: isXRDisplay=" + isXRDisplay);
    }

    @Override protected void onResume() {
        boolean isXRDisplay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = this.getDisplay();
            if (display != null) {
                isXRDisplay = NRXRApp.isNrealDisplay(display, true);
            }
        }

        Log.i(NRFakeActivity.TAG, "onResume: isXRDisplay=" + isXRDisplay);
        super.onResume();
        // Blocks the UI thread for one second before resuming the player; an interrupt only logs
        // the stack trace and goes on.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        if (ensureUnityInitialized() && isXRDisplay) {
            Log.i(NRFakeActivity.TAG, "onResume: mUnityPlayer resume");
            NRUtility.resumeUnityPlayer(mUnityPlayer);
            Log.i(NRFakeActivity.TAG, "onResume: mUnityPlayer resumed");
        }

        try {
            // Adds a 50 ms gap between resuming the player and giving it focus.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (ensureUnityInitialized() && isXRDisplay) {
            mUnityPlayer.windowFocusChanged(true);
            Log.i(NRFakeActivity.TAG, "onResume: mUnityPlayer windowFocusChanged");

        }

        Log.i(NRFakeActivity.TAG, "onResumed: isXRDisplay=" + isXRDisplay);
    }


    @Override public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Log.i(NRFakeActivity.TAG, "onTopResumedActivityChanged: hasWindowFocus=" + hasWindowFocus() + ", isTopResumedActivity=" + isTopResumedActivity);
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(NRFakeActivity.TAG, "onWindowFocusChanged: "+ hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Lets NRXRApp react to focus changes of this activity.
        NRXRApp.getInstance().onWindowFocusChangedForActivity(this, hasFocus);
    }



    /**
     * Retries the lookup while the player is null; returns false while NRXRApp still has no
     * player, and every lifecycle step then skips Unity.
     */
    private boolean ensureUnityInitialized() {
        if (mUnityPlayer == null) {
            mUnityPlayer = NRXRApp.getInstance().getUnityPlayer();
        }
        return mUnityPlayer != null;
    }

    /**
     * super is not called, so the back key does nothing.
     */
    public void onBackPressed() {
        // Don't call super. Disable back button.
        Log.i(NRFakeActivity.TAG, "OnBackPressed");

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
