/*
 * Checks, under Robolectric, three helpers of the library: USB detection of glasses from shadow
 * USB devices, reflective lifecycle calls on a UnityPlayer subclass, and saving a bitmap as a PNG
 * in the app's external Pictures folder. Each test builds its own inputs from the shadowed
 * application, and the USB helper removes each device again, so no test depends on another.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NRUtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a UsbDevice through Shadow and reflection, because it has no public constructor, and
     * gives it a name made from both ids so each pair is distinct. It is attached with permission
     * granted, NRUtility is asked, and then the device is removed before returning, so each check
     * sees only this one device.
     */
    private boolean connectedWith(int vendorId, int productId) {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/" + vendorId + "-" + productId);
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        boolean connected = NRUtility.isXRGlassesUSBConnected(app);
        shadowOf(usb).removeUsbDevice(device);
        return connected;
    }

    /**
     * Before any device is attached the check is false. Vendor 0x3318 passes with an arbitrary
     * product id. For the other two vendors only the exact listed pairs pass: neighbouring
     * products such as 0x573C and 0x0201 give false.
     */
    @Test
    public void usbGlassesAreTheListedIdsOrAnyProductOfVendor3318() {
        assertFalse(NRUtility.isXRGlassesUSBConnected(app));
        assertTrue(connectedWith(0x0483, 0x5740));
        assertTrue(connectedWith(0x532B, 0x0200));
        assertTrue(connectedWith(0x3318, 0x1234));
        assertFalse(connectedWith(0x0483, 0x573C));
        assertFalse(connectedWith(0x532B, 0x0201));
    }

    /** A player built as a newer Unity: public onStart, private onPause, and neither resume nor pause of its own. */
    static class NewerPlayer extends UnityPlayer {
        final List<String> calls = new ArrayList<>();

        NewerPlayer(Context context) {
            super(context);
        }

        public void onStart() {
            calls.add("onStart");
        }

        /**
         * Private, so NRUtility can reach it only by reflection, yet the test expects it to be
         * called.
         */
        private void onPause() {
            calls.add("onPause");
        }
    }

    /**
     * Start and pause find onStart and onPause, recorded in that order. Resume and stop must
     * report false. NewerPlayer itself declares no onResume, onStop, resume or pause, and the
     * package-private resume it inherits from UnityPlayer does not count.
     */
    @Test
    public void playerCallsFallBackFromOnMethodsToPauseAndResume() {
        NewerPlayer newer = new NewerPlayer(app);
        assertTrue(NRUtility.startUnityPlayer(newer));
        assertTrue(NRUtility.pauseUnityPlayer(newer));
        assertEquals(List.of("onStart", "onPause"), newer.calls);
        assertFalse(NRUtility.resumeUnityPlayer(newer));
        assertFalse(NRUtility.stopUnityPlayer(newer));
    }

    /**
     * A 4x3 red bitmap must land as a real PNG: its first four bytes begin the PNG signature, and
     * it decodes back to width 4. A name under a subfolder that doesn't exist gives false instead
     * of a saved file.
     */
    @Test
    public void bitmapIsSavedAsPngInPicturesFolder() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        assertTrue(NRXRApp.saveBitmapToFile(app, bitmap, "shot.png"));

        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shot.png");
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        assertEquals(4, BitmapFactory.decodeFile(file.getPath()).getWidth());

        assertFalse(NRXRApp.saveBitmapToFile(app, bitmap, "missing/shot.png"));
    }
}
