/*
 * Test helper that resets the library's singletons, then sets up displays, overlay permission and
 * manifest meta-data. It moves activities through lifecycles in the order the system would. Each
 * activity the library starts is taken from the application's started-activity queue by next,
 * which checks its class and builds it with the same intent and options. The player's running and
 * focused flags are read by reflection.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system for the tests: launches the entry activity and builds each activity the
 * library starts with the intent and launch display it was started with.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until launch, startUnity or running set them.
     */
    ActivityController<NRXRActivity> entry;
    ActivityController<UnityPlayerActivity> unity;
    ActivityController<NRFakeActivity> fake;

    Host() {
        // One NRXRApp a process: the previous one stops listening.
        app.unregisterActivityLifecycleCallbacks(NRXRApp.getInstance());
        new NRXRApp();
        // FloatingManager's static instance is cleared so each test builds a fresh one.
        ReflectionHelpers.setStaticField(FloatingManager.class, "instance", null);
    }

    /** A glasses display attached and the overlay permission granted. */
    static Host withGlasses() {
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        ShadowSettings.setCanDrawOverlays(true);
        return new Host();
    }

    /** Entry, Unity and fake activity up, with glasses. */
    static Host running() {
        Host host = withGlasses();
        host.startUnity();
        host.fake = host.next(NRFakeActivity.class).setup();
        return host;
    }

    Bundle metaData() {
        // This edits the package's mutable ApplicationInfo, so meta-data put here is seen by later
        // launches in the same test, even through another Host.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        return info.metaData;
    }

    void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, NRXRActivity.class.getName());
        entry = Robolectric.buildActivity(NRXRActivity.class, launcher).setup();
    }

    void startUnity() {
        launch();
        unity = next(UnityPlayerActivity.class);
        // The entry pauses, Unity is created, started and resumed, then the entry stops. By that
        // stop Unity exists, which the entry's finishing depends on.
        entry.pause();
        unity.setup();
        entry.stop();
    }

    IntentForResult nextStarted() {
        return shadowOf(app).getNextStartedActivityForResult();
    }

    <T extends Activity> ActivityController<T> next(Class<T> cls) {
        // Throws a NullPointerException if nothing was started.
        IntentForResult started = nextStarted();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent, started.options);
    }

    static int launchDisplay(IntentForResult started) {
        Bundle options = started.options;
        return options == null ? -1 : ActivityOptions.fromBundle(options).getLaunchDisplayId();
    }

    static boolean running(UnityPlayer player) {
        // Reads the player's private mRunning field, so this depends on that field name.
        return ReflectionHelpers.getField(player, "mRunning");
    }

    static boolean focused(UnityPlayer player) {
        return ReflectionHelpers.getField(player, "mFocused");
    }

    UnityPlayer player() {
        return unity.get().mUnityPlayer;
    }
}
