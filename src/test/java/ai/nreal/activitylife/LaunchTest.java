/*
 * Robolectric tests for launching. The entry activity starts Unity on the default display with a
 * multi-resume flag and finishes once Unity exists. Meta-data and an attached glasses display
 * decide the mode and the activity to start. The tests also cover the overlay-permission loop, and
 * show UnityPlayerActivity passing its player's pause and stop to the fake activity or keeping
 * them itself.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsUnityOnDefaultDisplayThenEntryFinishes() {
        Host host = Host.withGlasses();
        host.launch();

        IntentForResult started = host.nextStarted();
        assertEquals(UnityPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        // With glasses attached, the Unity intent carries multiResumeMode true, targets display 0
        // and opens a new task.
        assertTrue(started.intent.getBooleanExtra("multiResumeMode", false));
        assertEquals(Display.DEFAULT_DISPLAY, Host.launchDisplay(started));
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A second entry activity does not init again.
        List<?> callbacks = ReflectionHelpers.getField(host.app, "mActivityLifecycleCallbacks");
        int registered = callbacks.size();
        Robolectric.buildActivity(NRXRActivity.class).create();
        assertEquals(registered, callbacks.size());

        // By the time the entry stops, Unity has been set up, so the entry finishes.
        host.entry.pause();
        Robolectric.buildActivity(UnityPlayerActivity.class, started.intent, started.options).setup();
        host.entry.stop();
        assertTrue(host.entry.get().isFinishing());
    }

    @Test
    public void modeComesFromMetaDataAndGlassesDisplay() {
        ShadowSettings.setCanDrawOverlays(true);
        // Cases in order: no meta-data and no glasses give false, and the entry flag gives true.
        // With the entry flag false, a glasses display gives true. The debug no-multi-resume flag
        // gives false even with the glasses still attached.
        assertFalse(launchInMultiResumeMode());

        new Host().metaData().putBoolean("com.xreal.entry", true);
        assertTrue(launchInMultiResumeMode());

        new Host().metaData().putBoolean("com.xreal.entry", false);
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        assertTrue(launchInMultiResumeMode());

        new Host().metaData().putBoolean("com.xreal.debug.noMultiResume", true);
        assertFalse(launchInMultiResumeMode());
    }

    private static boolean launchInMultiResumeMode() {
        // Each call builds its own Host, which resets NRXRApp. Meta-data lives in the package
        // info, so values put through earlier Hosts carry over.
        Host host = new Host();
        host.launch();
        return host.nextStarted().intent.getBooleanExtra("multiResumeMode", false);
    }

    @Test
    public void mainActivityComesFromMetaData() {
        ShadowSettings.setCanDrawOverlays(true);
        Host host = new Host();
        host.metaData().putString("com.xreal.mainActivity", "com.example.xrhost.GameActivity");
        host.launch();
        // The started component is the class named in the mainActivity meta-data, not
        // UnityPlayerActivity.
        assertEquals("com.example.xrhost.GameActivity", host.nextStarted().intent.getComponent().getClassName());
    }

    @Test
    public void overlayPermissionIsAskedUntilGrantedThenUnityStarts() {
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        Host host = new Host();
        host.launch();

        // Without overlay permission, the entry asks for it instead of starting Unity.
        IntentForResult ask = host.nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), ask.intent.getDataString());
        assertNull(host.nextStarted());
        // The settings screen covers the entry activity, which stays while Unity doesn't exist.
        host.entry.pause().stop();
        assertFalse(host.entry.get().isFinishing());

        // A cancelled result while permission is still missing asks again. Once permission is
        // granted, the next result starts Unity in multi-resume mode.
        shadowOf(host.entry.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.nextStarted().intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(host.entry.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        IntentForResult unity = host.nextStarted();
        assertEquals(UnityPlayerActivity.class.getName(), unity.intent.getComponent().getClassName());
        assertTrue(unity.intent.getBooleanExtra("multiResumeMode", false));
    }

    @Test
    public void unityActivityShowsPlayerAndLeavesPausingToFakeActivity() {
        Host host = Host.withGlasses();
        host.startUnity();
        UnityPlayer player = host.player();
        ViewGroup content = host.unity.get().findViewById(android.R.id.content);
        assertSame(player, content.getChildAt(0));
        // NRXRApp reaches the same player the activity holds.
        assertSame(player, NRXRApp.getInstance().getUnityPlayer());
        assertTrue(Host.running(player));

        host.unity.get().onWindowFocusChanged(true);
        assertTrue(Host.focused(player));
        // Glasses give multi-resume mode, so Unity's own pause and stop leave the player running.
        host.unity.pause().stop();
        assertTrue(Host.running(player));
    }

    @Test
    public void unityActivityPausesPlayerInSingleResumeMode() {
        ShadowSettings.setCanDrawOverlays(true);
        Host host = new Host();
        host.startUnity();
        assertTrue(Host.running(host.player()));
        // With no glasses and no meta-data the mode is single-resume, so Unity's pause stops the
        // player at once.
        host.unity.pause();
        assertFalse(Host.running(host.player()));
    }
}
