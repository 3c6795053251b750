/*
 * Static helpers: a USB check that looks for XR glasses by vendor and product ID, and four
 * UnityPlayer lifecycle calls made by reflection. Each lifecycle helper tries the public onX
 * method (inherited ones included), then the runtime class's own onX of any access, then a pause
 * or resume fallback. It returns true on the first call that completes, and false with a warning
 * if all three fail. Every exception is swallowed, including ones thrown inside the invoked
 * method, which moves on to the next candidate.
 */
package ai.nreal.activitylife;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;

public class NRUtility {
    static String TAG = "NRUtility";
    /**
     * Returns true as soon as any attached device matches a listed vendor/product pair, or the
     * vendor 0x3318 with any product. No devices gives false.
     */
    public static boolean isXRGlassesUSBConnected(Context context){
        // An empty device map skips the loop and gives false.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        Collection<UsbDevice> deviceList = deviceHashMap.values();
        for(UsbDevice device : deviceList) {
            int vid = device.getVendorId();
            int pid = device.getProductId();
            Log.i(TAG, "isXRGlassesUSBConnected: vid=" + vid + ", pid=" + pid);
            // Exact vendor and product pairs; the first attached device that matches ends the
            // search.
            if ((vid == 0x0483 && pid == 0x5740) ||
                (vid == 0x05A9 && pid == 0x0680) ||
                (vid == 0x0BDA && pid == 0x4B77) ||
                (vid == 0x0817 && pid == 0x0909) ||
                (vid == 0x0486 && pid == 0x573C)
                )
                return true;

            if(vid == 0x3318)
                return true;

            // One more exact pair.
            if (vid == 0x532B && pid == 0x0200)
                return true;
        }

        return false;
    }

    /**
     * A null player throws NullPointerException at getClass, before any try block; NRFakeActivity
     * calls this only after ensureUnityInitialized.
     */
    public static boolean startUnityPlayer(UnityPlayer unityPlayer) {
        Class<? extends UnityPlayer> UnityCls = unityPlayer.getClass();

        try {

            // getMethod finds only public methods, inherited ones included; getDeclaredMethod
            // below also finds non-public ones, but only on the runtime class itself.
            Method method = UnityCls.getMethod("onStart");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            Method method = UnityCls.getDeclaredMethod("onStart");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            // Same fallback as resumeUnityPlayer, so on a player without onStart this is a resume.
            Method method = UnityCls.getDeclaredMethod("resume");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        Log.w(TAG, "startUnityPlayer failed.");
        return false;
    }
    /**
     * Same three-step lookup as startUnityPlayer, ending in the same fallback as pauseUnityPlayer.
     */
    public static boolean stopUnityPlayer(UnityPlayer unityPlayer) {
        Class<? extends UnityPlayer> UnityCls = unityPlayer.getClass();

        try {

            Method method = UnityCls.getMethod("onStop");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            Method method = UnityCls.getDeclaredMethod("onStop");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            // Lets a player without onStop be paused instead.
            Method method = UnityCls.getDeclaredMethod("pause");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        Log.w(TAG, "stopUnityPlayer failed.");
        return false;
    }



    /**
     * Tries onPause the public way, then as a declared method, then pause.
     */
    public static boolean pauseUnityPlayer(UnityPlayer unityPlayer) {
        Class<? extends UnityPlayer> UnityCls = unityPlayer.getClass();

        try {

            Method method = UnityCls.getMethod("onPause");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            Method method = UnityCls.getDeclaredMethod("onPause");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            Method method = UnityCls.getDeclaredMethod("pause");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        Log.w(TAG, "pauseUnityPlayer failed.");
        return false;
    }
    /**
     * Tries onResume the public way, then as a declared method, then resume; if onResume throws,
     * resume is still attempted.
     */
    public static boolean resumeUnityPlayer(UnityPlayer unityPlayer) {
        Class<? extends UnityPlayer> UnityCls = unityPlayer.getClass();

        try {

            Method method = UnityCls.getMethod("onResume");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            Method method = UnityCls.getDeclaredMethod("onResume");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        try {

            Method method = UnityCls.getDeclaredMethod("resume");
            method.setAccessible(true);
            method.invoke(unityPlayer);
            return true;

        } catch (Exception e) {
            // ignore
        }
        Log.w(TAG, "resumeUnityPlayer failed.");
        return false;
    }
}
