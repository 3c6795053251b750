/*
 * Robolectric tests for the fake activity. They check that it starts on the glasses display and
 * that Unity waits 5 s for glasses. They check how the fake activity's pause, stop, focus and back
 * key drive the Unity player. They also check how forceKill, moveToBackOnNR and the destruction of
 * either activity finish the others. Host plays the system, and TaskRecorder stands in for
 * ActivityManager.moveTaskToFront.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FakeActivityTest {

    /** Records the task that the library brings to the front. */
    @Implements(ActivityManager.class)
    public static class TaskRecorder extends ShadowActivityManager {
        /**
         * Static, so it outlives a single test. Tests reset it to -1 before each check.
         */
        static int movedTaskId = -1;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            // Only records the id; no task is actually moved.
            movedTaskId = taskId;
        }
    }

    @Test
    public void unityResumedStartsFakeActivityOnGlassesDisplay() {
        int glasses = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        ShadowSettings.setCanDrawOverlays(true);
        Host host = new Host();
        host.startUnity();

        IntentForResult started = host.nextStarted();
        assertEquals(NRFakeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The display id comes from the start options. Host.launchDisplay gives -1 when there are
        // none.
        assertEquals(glasses, Host.launchDisplay(started));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        assertEquals(flags, started.intent.getFlags() & flags);
    }

    @Test
    public void fakeActivityWaitsForFirstGlassesDisplayAdded() {
        ShadowSettings.setCanDrawOverlays(true);
        Host host = new Host();
        // The entry meta-data flag turns multi-resume mode on with no glasses attached, so no fake
        // activity can start yet.
        host.metaData().putBoolean("com.xreal.entry", true);
        host.startUnity();
        assertNull(host.nextStarted());

        // The app's own private virtual display is never the glasses.
        DisplayManager displays = (DisplayManager) host.app.getSystemService(Context.DISPLAY_SERVICE);
        displays.createVirtualDisplay("other", 100, 100, 160, null, 0);
        // Display callbacks arrive on the main looper, so it is idled before checking that nothing
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.nextStarted());

        int glasses = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        IntentForResult started = host.nextStarted();
        assertEquals(NRFakeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(glasses, Host.launchDisplay(started));

        // Once glasses have appeared, the 5 s timeout no longer finishes Unity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(host.unity.get().isFinishing());
    }

    @Test
    public void unityFinishesWithoutGlassesDisplayWithin5Seconds() {
        ShadowSettings.setCanDrawOverlays(true);
        Host host = new Host();
        host.metaData().putBoolean("com.xreal.entry", true);
        host.startUnity();
        // After 4900 ms Unity is still running. The next 100 ms reaches 5 s without glasses, and
        // Unity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(host.unity.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(host.unity.get().isFinishing());
    }

    @Test
    @Config(shadows = TaskRecorder.class)
    public void fakeActivityDrivesUnityPlayer() {
        Host host = Host.running();
        UnityPlayer player = host.player();
        assertTrue(Host.running(player));
        assertTrue(Host.focused(player));

        // Back on the fake activity is swallowed, so it does not finish.
        host.fake.get().onBackPressed();
        assertFalse(host.fake.get().isFinishing());

        TaskRecorder.movedTaskId = -1;
        host.fake.get().onWindowFocusChanged(true);
        // Focus on the fake activity brings Unity's task to the front.
        assertEquals(host.unity.get().getTaskId(), TaskRecorder.movedTaskId);

        // Pausing the fake activity pauses and unfocuses the player. A restart runs it again, and
        // a stop halts it.
        host.fake.pause();
        assertFalse(Host.running(player));
        assertFalse(Host.focused(player));
        host.fake.stop().restart();
        assertTrue(Host.running(player));
        host.fake.stop();
        assertFalse(Host.running(player));
        host.fake.restart();

        // Quitting with Unity resumed: the fake activity no longer pauses the player.
        NRXRApp.forceKill();
        host.fake.pause().stop();
        assertTrue(Host.running(player));
    }

    @Test
    @Config(shadows = TaskRecorder.class)
    public void fakeFocusLeavesUnityTaskWhileUnityIsPaused() {
        Host host = Host.running();
        host.unity.pause();
        TaskRecorder.movedTaskId = -1;
        host.fake.get().onWindowFocusChanged(true);
        // While Unity is paused, focus on the fake activity moves no task, so the recorder stays
        // at -1.
        assertEquals(-1, TaskRecorder.movedTaskId);
    }

    @Test
    public void moveToBackStartsShadowOverFakeThenForceKillFinishesBoth() {
        Host host = Host.running();
        NRXRApp.moveToBackOnNR();
        ActivityController<NRShadowActivity> shadow = host.next(NRShadowActivity.class).setup();
        ViewGroup content = shadow.get().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());

        NRXRApp.forceKill();
        assertTrue(host.fake.get().isFinishing());
        assertTrue(shadow.get().isFinishing());
        // With a fake activity present, forceKill finishes the fake and shadow activities but
        // leaves Unity itself running.
        assertFalse(host.unity.get().isFinishing());
    }

    @Test
    public void singleResumeModeHasNoFakeActivityAndForceKillFinishesUnity() {
        ShadowSettings.setCanDrawOverlays(true);
        Host host = new Host();
        host.startUnity();
        // With no glasses and no entry flag the mode is single-resume. No fake or shadow activity
        // is ever started, and forceKill finishes Unity directly.
        assertNull(host.nextStarted());
        NRXRApp.moveToBackOnNR();
        assertNull(host.nextStarted());
        NRXRApp.forceKill();
        assertTrue(host.unity.get().isFinishing());
    }

    @Test
    public void unityGoneFinishesFakeAndShadow() {
        Host host = Host.running();
        NRXRApp.moveToBackOnNR();
        ActivityController<NRShadowActivity> shadow = host.next(NRShadowActivity.class).setup();
        host.unity.pause().stop().destroy();
        assertTrue(host.fake.get().isFinishing());
        assertTrue(shadow.get().isFinishing());
    }

    @Test
    public void fakeGoneWhileQuittingFinishesUnity() {
        Host host = Host.running();
        NRXRApp.forceKill();
        host.fake.pause().stop().destroy();
        assertTrue(host.unity.get().isFinishing());
    }
}
