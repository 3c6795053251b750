/*
 * Prints a walk-through of the library's start-up, with Robolectric standing in for the Android
 * host. Started activities are only recorded, never run by themselves. buildStarted turns each
 * recorded start into a controller in the order the starts were made: the first one after the
 * entry is treated as the Unity activity and the next as the fake one. Lifecycle steps are then
 * driven by hand in Android's order. Finally, the moved content and a floating window are printed.
 */
package ai.nreal.activitylife.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import ai.nreal.activitylife.NRXRActivity;

/**
 * The start: Robolectric plays the Android host. A glasses display is attached and the
 * draw-over-apps permission granted, the launcher intent starts NRXRActivity, and each activity
 * that the library starts is built with the intent and launch display it was started with.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void launch() throws Exception {
        // Sends log output to stdout, so the library's logging appears between the host lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Adds a display other than the default one, the kind the stub GlassesInitSetting treats
        // as glasses.
        int glasses = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", "Glasses");
        // Makes Settings.canDrawOverlays report true to the library.
        ShadowSettings.setCanDrawOverlays(true);
        System.out.println("host: glasses display " + glasses + " attached, overlay permission granted");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, NRXRActivity.class.getName());
        // setup runs create, start, post-create, resume and visible, so the entry's own lifecycle
        // callbacks have already run and recorded the next start.
        ActivityController<NRXRActivity> entry = Robolectric.buildActivity(NRXRActivity.class, launcher).setup();

        // Built while the entry is still resumed but set up only after the entry pauses, and the
        // entry stops afterwards, which mirrors the order Android uses when one activity replaces
        // another.
        ActivityController<? extends Activity> unity = buildStarted(app);
        entry.pause();
        unity.setup();
        System.out.println("host: " + unity.get().getLocalClassName() + " resumed, showing "
                + ((ViewGroup) unity.get().findViewById(android.R.id.content)).getChildAt(0));
        entry.stop();
        System.out.println("host: entry activity finishing=" + entry.get().isFinishing());

        // The next recorded start, made during the steps above, is treated as the fake activity.
        ActivityController<? extends Activity> fake = buildStarted(app);
        fake.setup();
        System.out.println("host: " + fake.get().getLocalClassName() + " resumed on display "
                + fake.get().getDisplay().getDisplayId());

        System.out.println("host: the user leaves the Unity activity");
        // After Unity pauses and stops, the last child of the fake activity's content is taken as
        // Unity's moved content, and its first child as the player.
        unity.pause().stop();
        ViewGroup fakeContent = fake.get().findViewById(android.R.id.content);
        View moved = fakeContent.getChildAt(fakeContent.getChildCount() - 1);
        System.out.println("host: the fake activity now holds Unity's content " + moved
                + " with the player " + ((ViewGroup) moved).getChildAt(0));
        // The floating view is picked out of the added windows by its layout width of 200.
        ShadowWindowManagerImpl windows = Shadow.extract(entry.get().getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            if (window.getLayoutParams().width == 200) {
                System.out.println("host: floating view " + window + " visible=" + (window.getVisibility() == View.VISIBLE));
            }
        }
    }

    /** Builds the next activity the library started, with its intent and launch options. */
    private static ActivityController<? extends Activity> buildStarted(Application app) throws Exception {
        // Each call takes the oldest recorded start off the list, so successive calls return
        // successive starts. When none is left it gives null, and reading options then throws.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        Bundle options = started.options;
        // A start without options is reported on display 0, the default one. With options, the
        // launch display is read from ActivityOptions.
        int display = options == null ? 0 : ActivityOptions.fromBundle(options).getLaunchDisplayId();
        System.out.println("host: starting " + started.intent.getComponent().getClassName()
                + " on display " + display + ", extras " + started.intent.getExtras());
        // The class is loaded by name from the intent's component, so one helper serves both the
        // Unity and the fake activity. asSubclass throws ClassCastException if the class is not an
        // Activity.
        Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The activity is only built, not set up, so the caller decides when its lifecycle runs.
        // The options bundle goes along so the activity gets its launch display.
        return Robolectric.buildActivity(cls, started.intent, options);
    }
}
