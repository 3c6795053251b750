/*
 * Registers the app with NRXRApp on creation and, when asked, sends the user to the system screen
 * for the draw-over-apps permission. The return from that screen goes to NRXRApp whatever its
 * result code, so NRXRApp decides whether to ask again or go on.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * The entry activity. NRXRApp starts the Unity activity once this one is resumed and finishes it
 * once Unity exists; here it is only initialised and asked for the draw-over-apps permission.
 */
public class NRXRActivity extends Activity {
    private static final String TAG = "NRXRActivity";
    /**
     * Request code for the overlay settings screen. onActivityResult reacts only to results that
     * carry it.
     */
    private static final int REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        NRXRApp.getInstance().init(this);
    }

    /**
     * Opens the system's draw-over-apps settings for this package; the user's return is handed to
     * NRXRApp.onGrantDrawOverlay.
     */
    public void requestDrawOverlay() {
        Log.i(TAG, "requestDrawOverlay");
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST) {
            NRXRApp.getInstance().onGrantDrawOverlay();
        }
    }
}
