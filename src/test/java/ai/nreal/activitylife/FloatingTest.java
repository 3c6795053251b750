/*
 * Robolectric tests for the floating control shown while Unity is in the background. They cover
 * the callbacks FloatingManager reports, how a custom IFloatingViewProxy replaces the default
 * view, and where Unity's content view is moved. They also cover the default round icon's size and
 * position, drag clamping and edge snapping, tap detection, and the debug log of displays and the
 * moved view tree. calls holds callback and proxy events in order. floatingView looks for the
 * default view among the views added to the window manager.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {

    /**
     * Shared by the callback and Proxy, so a single list shows how proxy calls and manager
     * callbacks interleave.
     */
    private final List<String> calls = new ArrayList<>();

    private final IFloatingManagerCallback callback = new IFloatingManagerCallback() {
        @Override
        public void onFloatingViewShown() {
            calls.add("shown");
        }

        @Override
        public void onFloatingViewDismissed() {
            calls.add("dismissed");
        }

        @Override
        public void onFloatingViewClicked() {
            calls.add("clicked");
        }
    };

    private class Proxy implements IFloatingViewProxy {
        @Override
        public View CreateFloatingView() {
            calls.add("create");
            // No view is returned; the tests check only the order of proxy calls.
            return null;
        }

        @Override
        public void Show() {
            calls.add("show");
        }

        @Override
        public void Hide() {
            calls.add("hide");
        }

        @Override
        public void DestroyFloatingView() {
            calls.add("destroy");
        }
    }

    private static List<View> windows(Host host) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(host.entry.get().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static View floatingView(Host host) {
        for (View view : windows(host)) {
            // The default view is found by its type. A null result means none is added, as after a
            // proxy replaces it.
            if (view instanceof FloatingRootView) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void floatingControlShowsWhileUnityIsInBackground() {
        Host host = Host.running();
        FloatingManager.setNRXRAppCallback(callback);
        View unityContent = host.unity.get().findViewById(android.R.id.content);
        ViewGroup unityParent = (ViewGroup) unityContent.getParent();

        // Stopping Unity shows the floating view and reports "shown" once. Unity's content view is
        // moved into the fake activity's content.
        host.unity.pause().stop();
        View floating = floatingView(host);
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertSame(host.fake.get().findViewById(android.R.id.content), unityContent.getParent());
        assertEquals(List.of("shown"), calls);

        // A new proxy replaces the shown one and is shown at once.
        FloatingManager.getInstance().setFloatingViewProxy(new Proxy());
        assertNull(floatingView(host));
        // Setting the proxy removes the default view, then creates and shows the proxy's view and
        // reports "shown" a second time.
        assertEquals(List.of("shown", "create", "show", "shown"), calls);

        calls.clear();
        // Bringing Unity back hides the proxy and reports "dismissed". It also returns the content
        // view, visible, to its old parent.
        host.unity.restart().resume();
        assertSame(unityParent, unityContent.getParent());
        assertEquals(View.VISIBLE, unityContent.getVisibility());
        assertEquals(List.of("hide", "dismissed"), calls);
    }

    @Test
    public void controllerDisplayModeTwoHidesMovedView() {
        Host host = Host.running();
        // Display mode 2 makes the moved view GONE on the fake activity instead of visible.
        NRXRApp.broadcastControllerDisplayMode(2);
        View unityContent = host.unity.get().findViewById(android.R.id.content);
        host.unity.pause().stop();
        assertSame(host.fake.get().findViewById(android.R.id.content), unityContent.getParent());
        assertEquals(View.GONE, unityContent.getVisibility());
    }

    /** The default proxy's view, shown by FloatingManager as NRXRApp does, on a 1080 px wide screen. */
    private static Host shownDefaultView() {
        Host host = Host.withGlasses();
        host.launch();
        host.nextStarted();
        // Clears any callback a previous test set. FloatingManager.show has to cope with a null
        // callback.
        FloatingManager.setNRXRAppCallback(null);
        FloatingManager.getInstance().show();
        return host;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void defaultViewIsRoundIconAtTopRight() {
        Host host = shownDefaultView();
        View view = floatingView(host);
        assertEquals(View.VISIBLE, view.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(200, params.width);
        assertEquals(200, params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Gravity.START | Gravity.TOP, params.gravity);
        // 880 is the 1080 px width minus the 200 px view, so the icon starts at the right edge.
        assertEquals(880, params.x);
        assertEquals(0, params.y);
        ImageView icon = view.findViewById(R.id.iv_main);
        BitmapDrawable drawable = (BitmapDrawable) icon.getDrawable();
        assertEquals(200, drawable.getBitmap().getWidth());
        // A transparent corner pixel shows the icon's bitmap is cut round.
        assertEquals(0, drawable.getBitmap().getPixel(0, 0));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void dragClampsAtEdgesAndSnapsToNearerEdge() {
        Host host = shownDefaultView();
        View view = floatingView(host);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();

        touch(view, MotionEvent.ACTION_DOWN, 1000, 100);
        // Moves are applied as offsets from the down point. A dx of 100 from x 880 would give 980,
        // which is clamped to 1080 - 200 = 880, and a dy of 60 gives y 60.
        touch(view, MotionEvent.ACTION_MOVE, 1100, 160);
        assertEquals(880, params.x);
        assertEquals(60, params.y);
        // A dx of -1000 would put x at -120, so it is clamped to 0. A dx of -300 from the start
        // gives 880 - 300 = 580.
        touch(view, MotionEvent.ACTION_MOVE, 0, 160);
        assertEquals(0, params.x);
        touch(view, MotionEvent.ACTION_MOVE, 700, 160);
        assertEquals(580, params.x);
        // Released at x 580, the view snaps to the right edge at 880.
        touch(view, MotionEvent.ACTION_UP, 700, 160);
        assertEquals(880, params.x);

        touch(view, MotionEvent.ACTION_DOWN, 1000, 100);
        touch(view, MotionEvent.ACTION_MOVE, 600, 100);
        assertEquals(480, params.x);
        // Released at x 480 (880 - 400), it snaps to the left edge at 0, and a drag starts
        // nothing.
        touch(view, MotionEvent.ACTION_UP, 600, 100);
        assertEquals(0, params.x);
        assertNull(host.nextStarted());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void quickTapStartsUnityAndReportsClick() throws InterruptedException {
        Host host = shownDefaultView();
        FloatingManager.setNRXRAppCallback(callback);
        View view = floatingView(host);

        // Inside the touch slop it is still a tap.
        touch(view, MotionEvent.ACTION_DOWN, 1000, 100);
        // A 3 px move still ends in a tap. Unity is started, "clicked" is reported, and the view
        // stays at x 880.
        touch(view, MotionEvent.ACTION_MOVE, 1003, 103);
        touch(view, MotionEvent.ACTION_UP, 1003, 103);
        IntentForResult started = host.nextStarted();
        assertEquals(UnityPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(List.of("clicked"), calls);
        assertEquals(880, ((WindowManager.LayoutParams) view.getLayoutParams()).x);

        // A press held 300 ms or more is no tap.
        touch(view, MotionEvent.ACTION_DOWN, 1000, 100);
        // Thread.sleep makes the 300 ms pass in real time between down and up.
        Thread.sleep(300);
        touch(view, MotionEvent.ACTION_UP, 1000, 100);
        assertNull(host.nextStarted());
    }

    @Test
    public void debugListsDisplaysAndMovedViewTree() {
        Host host = Host.running();
        View unityParent = (View) host.unity.get().findViewById(android.R.id.content).getParent();
        host.unity.pause().stop();
        // The log is cleared so only lines from the two debug calls are checked.
        ShadowLog.clear();
        NRXRApp.getInstance().debugListDisplays();
        NRXRApp.getInstance().DebugPrint();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NRXRApp")) {
            lines.add(item.msg);
        }
        int glasses = host.fake.get().getDisplay().getDisplayId();
        // The built-in screen is listed with id 0 and the glasses with their id. The moved view's
        // old parent is logged at layer 1 with one child.
        assertTrue(lines.contains("debugListDisplays: name=Built-in screen, id=0"));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("debugListDisplays: ") && line.endsWith("id=" + glasses)));
        assertTrue(lines.contains("targetViewParent: " + unityParent));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("  layer:1, child:1, PrintView:" + unityParent)));
    }
}
