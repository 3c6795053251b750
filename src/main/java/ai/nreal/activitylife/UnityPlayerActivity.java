/*
 * Builds a UnityPlayer as the activity's only content and passes start, resume, pause, stop and
 * window focus to it, mostly through NRUtility. Pause and stop are skipped only when both
 * conditions in isPausedByFakeActivity hold. Otherwise the player follows this activity's own
 * lifecycle.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * The default Unity activity: holds the UnityPlayer in mUnityPlayer (NRXRApp reads that field),
 * shows it and hands it its lifecycle. In multi-resume mode pausing and stopping the player are
 * left to NRFakeActivity while NRXRApp reports PauseByFakeActivity.
 */
public class UnityPlayerActivity extends Activity {
    private static final String TAG = "UnityPlayerActivity";

    protected UnityPlayer mUnityPlayer;
    private boolean mMultiResumeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Read once at creation. A missing extra means single-resume mode, where the player always
        // pauses and stops with this activity.
        mMultiResumeMode = getIntent().getBooleanExtra("multiResumeMode", false);
        Log.i(TAG, "onCreate: multiResumeMode=" + mMultiResumeMode);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NRUtility.startUnityPlayer(mUnityPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NRUtility.resumeUnityPlayer(mUnityPlayer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isPausedByFakeActivity()) {
            NRUtility.pauseUnityPlayer(mUnityPlayer);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isPausedByFakeActivity()) {
            NRUtility.stopUnityPlayer(mUnityPlayer);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    private boolean isPausedByFakeActivity() {
        // The mode is checked first, so in single-resume mode NRXRApp is never asked.
        return mMultiResumeMode && NRXRApp.getInstance().PauseByFakeActivity();
    }
}
