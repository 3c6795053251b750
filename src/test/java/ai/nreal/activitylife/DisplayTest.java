/*
 * Robolectric tests for how the library follows display changes. They cover moving the fake
 * activity onto a private virtual display and on to a new glasses display. They also cover what
 * removing the glasses does inside and outside a 3 s window after a DP switch broadcast. Each test
 * starts from Host.running, records display callbacks as strings, and builds every relaunched fake
 * activity from the intent the library started.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    /**
     * Filled by the listener from listen, in callback order, as "added id WxH" or "removed id".
     */
    private final List<String> events = new ArrayList<>();

    private void listen() {
        NRXRApp.setXRDisplayListener(new IXRDisplayListener() {
            @Override
            public void onXRDisplayAdded(int displayId, int width, int height) {
                events.add("added " + displayId + " " + width + "x" + height);
            }

            @Override
            public void onXRDisplayRemoved(int displayId) {
                events.add("removed " + displayId);
            }
        });
    }

    /** Builds the fake activity that the library relaunched, as the system would, and returns its display. */
    private static Display relaunchFake(Host host) {
        // Takes the next started activity, asserts it is NRFakeActivity and only creates it, with
        // the intent and options it was started with.
        return host.next(NRFakeActivity.class).create().get().getDisplay();
    }

    private static DisplayManager displays(Host host) {
        return (DisplayManager) host.app.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Test
    public void dynamicSwitchMovesFakeToVirtualDisplayAndBackToGlasses() {
        Host host = Host.running();
        int glasses = host.fake.get().getDisplay().getDisplayId();
        listen();
        assertEquals(glasses, NRXRApp.getNrealGlassesDisplayId());
        assertTrue(NRXRApp.readyForRestartSession());
        assertFalse(NRXRApp.readyForDynamicSwitchDP());

        // Before the switch a session restart is ready and a DP switch is not. This call
        // relaunches the fake activity on a private virtual display 500 px wide and flips both
        // flags.
        NRXRApp.prepareDynamicSwitchDP();
        Display virtual = relaunchFake(host);
        assertEquals(500, virtual.getWidth());
        assertEquals(Display.FLAG_PRIVATE, virtual.getFlags() & Display.FLAG_PRIVATE);
        assertTrue(NRXRApp.readyForDynamicSwitchDP());
        assertFalse(NRXRApp.readyForRestartSession());

        // The new display reaches the listener with its pixel size and receives the fake activity.
        // Once the main looper runs, the virtual display is gone and the flags are back.
        int next = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        assertEquals(List.of("added " + next + " 1280x720"), events);
        assertEquals(next, relaunchFake(host).getDisplayId());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(displays(host).getDisplay(virtual.getDisplayId()));
        assertTrue(NRXRApp.readyForRestartSession());
        assertFalse(NRXRApp.readyForDynamicSwitchDP());
    }

    @Test
    public void glassesRemovedParkFakeOnVirtualDisplayOnlyWithin3Seconds() {
        Host host = Host.running();
        int glasses = host.fake.get().getDisplay().getDisplayId();
        listen();
        // A USB device with this name and these IDs is added as attached with permission granted,
        // before the glasses display is removed.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x3318);
        ReflectionHelpers.setField(device, "mProductId", 0x0424);
        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        NRXRApp.broadcastDynamicSwitchDP();
        // Backdating the switch time by 2500 ms keeps it inside the 3 s window. Removing the
        // glasses then parks the fake activity on a private virtual display instead of finishing
        // it.
        ReflectionHelpers.setField(NRXRApp.getInstance(), "mSupportDPSwitchTimeStamp", System.currentTimeMillis() - 2500);
        ShadowDisplayManager.removeDisplay(glasses);
        assertEquals(List.of("removed " + glasses), events);
        Display virtual = relaunchFake(host);
        assertEquals(Display.FLAG_PRIVATE, virtual.getFlags() & Display.FLAG_PRIVATE);
        assertFalse(host.fake.get().isFinishing());

        int next = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        assertEquals(next, relaunchFake(host).getDisplayId());
        // The shadow activity has to be set up here so the later removal has something to finish.
        NRXRApp.moveToBackOnNR();
        ActivityController<NRShadowActivity> shadow = host.next(NRShadowActivity.class).setup();

        // At 3000 ms the window has passed. Removing the display starts nothing and finishes both
        // the fake and shadow activities.
        ReflectionHelpers.setField(NRXRApp.getInstance(), "mSupportDPSwitchTimeStamp", System.currentTimeMillis() - 3000);
        ShadowDisplayManager.removeDisplay(next);
        assertNull(host.nextStarted());
        assertTrue(NRXRApp.getFakeActivity().isFinishing());
        assertTrue(shadow.get().isFinishing());
    }
}
