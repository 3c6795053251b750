/*
 * Runs a Unity player activity on the phone's default display and keeps a companion fake activity
 * on XREAL glasses displays. It does this by acting as the application's activity lifecycle
 * callbacks. As activities are created and started it records the entry, Unity, fake and shadow
 * activities. Resuming the entry activity launches Unity, and in multi-resume mode resuming Unity
 * launches the fake activity on the glasses or waits for a glasses display to appear. Display
 * listeners move the fake activity between the glasses and a private virtual display. Unity's
 * content view is moved into the fake activity while only the fake activity is resumed. The
 * process exits once neither activity is alive. init must run first, because it sets the context,
 * the display manager and the mode that every later step reads.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;
import com.xreal.glassesdisplayplugevent.GlassesInitSetting;
import com.xreal.glassesdisplayplugevent.display.CheckDisplayResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Process-wide singleton; every field below is shared state read and written by lifecycle
 * callbacks, display listeners and the static entry points, with no locking beyond getInstance.
 */
public class NRXRApp implements Application.ActivityLifecycleCallbacks {

    private static final int REQUEST = 1;

    /**
     * Manifest meta-data keys of the app's own package, read through getMeta; each has a default
     * used when the key or the bundle is absent.
     */
    private static String KEY_XREAL_ENTRY = "com.xreal.entry";
    private static String KEY_XREAL_MAIN_ACTIVITY = "com.xreal.mainActivity";
    private static String KEY_XREAL_DEBUG_NO_MULTIRESUME = "com.xreal.debug.noMultiResume";
    private static String KEY_XREAL_UNITY_VERSION = "com.xreal.unity.version";


    /**
     * Class names compared against Activity.getLocalClassName() and used to build ComponentNames
     * inside the app's package; the Unity name can be replaced by the com.xreal.mainActivity
     * meta-data.
     */
    private static String defaultMainActivityName = "ai.nreal.activitylife.UnityPlayerActivity";
    private static String nrFakeActivityName = "ai.nreal.activitylife.NRFakeActivity";
    /**
     * Returned by getUnityVersion when the com.xreal.unity.version meta-data is missing.
     */
    private static int defaultUnityVersion = 2021;

    private static final String TAG = "NRXRApp";
    /**
     * Assigned by the constructor as well as by getInstance, so the most recently constructed
     * object becomes the instance every static method uses.
     */
    volatile private static NRXRApp INSTANCE = null;

    /**
     * False only when quitting has begun and Unity is still resumed; for example mIsQuiting=true
     * with Unity paused gives true.
     */
    public boolean PauseByFakeActivity()
    {
        return !(mIsQuiting && mIsUnityActivityResumed);
    }

    /**
     * Set only through setControllerDisplayMode, and only in multi-resume mode; bindFloatingView
     * hides the moved view when it equals 2.
     */
    private int mControllerDisplayMode = 0;

    /**
     * Construction registers this object as INSTANCE, so a later constructor call replaces the
     * instance the static helpers act on.
     */
    public NRXRApp()
    {
        INSTANCE = this;
    }
    private Activity mContext = null;
    private UnityPlayer mUnityPlayer;
    private FloatingManager mFloatingManager;
    private boolean mInitialized = false;

    /**
     * Called with each activity; only the first call does the setup, and later calls merely
     * re-point mContext at the given activity.
     */
    public void init(@NonNull Activity activity)
    {
        // Updated before the guard so that helpers using mContext after the first init run against
        // the most recent activity.
        mContext = activity;
        if(mInitialized){
            return;
        }

        // GlassesInitSetting must be initialised before findNrealDisplay below, because
        // isNrealDisplay delegates to it.
        GlassesInitSetting.getInstance().init(mContext);
        
        mDisplayManager = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);

        boolean isEntryApp = isEntryApp();
        boolean isDebugNoneMultiResume = isDebugNoneMultiResume();

        mMainActivityName = getEntryActivity();
        // Multi-resume is chosen at init time only: for example a non-entry app started with no
        // glasses attached stays in single-resume mode even if glasses appear later.
        mMultiResumeMode = isEntryApp || findNrealDisplay(true) != null;
        if(isDebugNoneMultiResume){
            // Debug force Unity player use SingleResumeMode
            mMultiResumeMode = false;
        }

        Log.i(TAG, "onCreate: pacakge=" + mContext.getPackageName() 
                                  + ", isEntryApp=" + isEntryApp
                                  + ", multiResumeMode=" + mMultiResumeMode
                                  + ", debugClose=" + isDebugNoneMultiResume
                                  + ", mainActivity=" + mMainActivityName);
        // From here on every activity of the application passes through the callbacks in this
        // class.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        
        // Passing a null handler delivers these callbacks on the looper of the thread that called
        // init; the listener is never unregistered.
        mDisplayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.i(TAG, "onDisplayAdded: " + displayId + ", displayId: " + mDisplayId);
                Display display = mDisplayManager.getDisplay(displayId);
                // mDisplayId holds the display where startActivityOnDisplay last launched, so a
                // repeated add event for that display is ignored.
                if(null == display
                // not use fake activity
                || mFakeActivity == null
                // not an XREAL display
                || !isNrealDisplay(display, true)
                // prevent add multi times
                || displayId == mDisplayId){
                    return;
                }

                if(mXRDisplayListener != null){
                    mXRDisplayListener.onXRDisplayAdded(displayId, display.getWidth(), display.getHeight());
                }

                Intent intent = mFakeActivity.getIntent();
                // move fake activity to the new display immediately
                startActivityOnDisplay(display, intent);
                destroyVirtualDisplay();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.i(TAG, "onDisplayRemoved: " + displayId + ", displayId: " + mDisplayId);

                // Only removal of the display that last hosted the fake activity is handled.
                if(mFakeActivity == null || displayId != mDisplayId){
                    return;
                }

                if(mXRDisplayListener != null){
                    mXRDisplayListener.onXRDisplayRemoved(displayId);
                }

                boolean isXRUSBConnected = NRUtility.isXRGlassesUSBConnected(mContext);
                long curTime = System.currentTimeMillis();
                // broadcastDynamicSwitchDP stamps the time; with the 3000 ms window a removal 2500
                // ms later is valid, while one 3500 ms later is not.
                boolean supportDPSwitchTimeValid = (curTime - mSupportDPSwitchTimeStamp) < kSupportDPSwitchDuration;

                Log.i(TAG, "onDisplayRemoved: " + displayId + ", displayId: " + mDisplayId
                + ", supportDPSwitch: " + mSupportDPSwitch
                + ", isXRUSBConnected: " + isXRUSBConnected
                + ", timeValid: " + supportDPSwitchTimeValid);
                // A deliberate switch parks the fake activity on the virtual display; any other
                // removal ends the session.
                if(mSupportDPSwitch && isXRUSBConnected && supportDPSwitchTimeValid){
                    moveToVirtualDisplay();
                } else{
                    // tryFinishFakeActivity also sets mIsQuiting, so the fake activity's
                    // destruction goes on to finish Unity.
                    tryFinishFakeActivity();
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }
        },
        null
        );
        mInitialized = true;
    }

    /**
     * Double-checked locking on the volatile INSTANCE, so only one instance is created even if
     * several threads race here first.
     */
    public static NRXRApp getInstance() {
        if (INSTANCE == null) {
            synchronized (NRXRApp.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NRXRApp();
                }
            }
        }
        return INSTANCE;
    }

    private Activity mEntryActivity = null;
    private Activity mUnityActivity = null;
    private Activity mFakeActivity = null;
    private Activity mShadowActivity = null;
    /**
     * Set to true only by the listener registered in asyncStartOnExtDisplay, and read by that
     * method's 5 s timeout; nothing shown resets it.
     */
    private boolean mIsActivityStartedOnDPAdded = false;
    private DisplayManager.DisplayListener mExtDisplayListener = null;
    private boolean mIsUnityActivityResumed = false;
    private boolean mIsFakeActivityResumed = false;
    private boolean mMultiResumeMode = false;
    /**
     * Task id of the resumed Unity activity, or 0 while it is paused; used to bring Unity's task
     * to the front when the fake activity gains focus.
     */
    private int mUnityActivityTaskId = 0;
    /**
     * Display id recorded by startActivityOnDisplay on each successful targeted launch; starts at
     * 0.
     */
    private int mDisplayId = 0;
    /**
     * Set by tryFinishFakeActivity and never cleared, so once set no further fake activity is
     * started.
     */
    private boolean mIsQuiting = false;
    private DisplayManager mDisplayManager;
    private String mMainActivityName = defaultMainActivityName;
    private IXRDisplayListener mXRDisplayListener;

    // for asynchronous start unity activity after XREAL Activity start complete
    private Intent mPendingUnityIntent = null;

    /**
     * Null until onActivityStarted has read the Unity activity's player by reflection.
     */
    UnityPlayer getUnityPlayer(){
        return mUnityPlayer;
    }

    /**
     * The entry and shadow activities are recognised by type, while the fake and Unity activities
     * are recognised by comparing class name strings.
     */
    boolean isNRXRActivity(@NonNull Activity activity){
        return activity instanceof NRXRActivity;
    }

    boolean isNRShadowActivity(@NonNull Activity activity){
        return activity instanceof NRShadowActivity;
    }

    boolean isNRFakeActivity(@NonNull Activity activity){
        return activity.getLocalClassName().equals(nrFakeActivityName);
    }

    boolean isUnityActivity(@NonNull Activity activity){
        return activity.getLocalClassName().equals(mMainActivityName);
    }

    /**
     * The checks below read the manifest meta-data of mContext's package, so they need init to
     * have set mContext.
     */
    boolean isEntryApp(){
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_ENTRY, false);
    }

    String getEntryActivity(){
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_MAIN_ACTIVITY, defaultMainActivityName);
    }

    boolean isDebugNoneMultiResume(){
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_DEBUG_NO_MULTIRESUME, false);
    }

    int getUnityVersion(){
        return getMeta(mContext, mContext.getPackageName(), KEY_XREAL_UNITY_VERSION, defaultUnityVersion);
    }

    // Unity Activity Lifecycle Callback
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Only shadow and fake activities are recorded at creation; entry and Unity activities are
        // recorded in onActivityStarted.
        String msg = "onActivityCreated: " + activity.getLocalClassName()
                                  + ", destroyed=" + activity.isDestroyed()
                                + ", isFinishing=" + activity.isFinishing();

        // Activity.getDisplay() exists only from API 30, so the display id is logged only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            msg += ", displayId=" + activity.getDisplay().getDisplayId();
        }

        Log.i(TAG, msg);
        if(isNRShadowActivity(activity)){
            mShadowActivity = activity;
        } else if(isNRFakeActivity(activity)){
            mFakeActivity = activity;
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        String msg = "onActivityStarted: " + activity.getLocalClassName()
                                  + ", destroyed=" + activity.isDestroyed()
                                + ", isFinishing=" + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            msg += ", displayId=" + activity.getDisplay().getDisplayId();
        }
        Log.i(TAG, msg);
        if(isNRXRActivity(activity)){
            mEntryActivity = activity;
        } else if(isUnityActivity(activity)){
            mUnityActivity = activity;
            // The Unity activity keeps its player in a private field named mUnityPlayer; if
            // reading it fails, mUnityPlayer keeps its old value and binding the floating view
            // does nothing.
            try {
                Class<?> clazz = mUnityActivity.getClass();
                Field mUnityPlayerField = clazz.getDeclaredField("mUnityPlayer");
                mUnityPlayerField.setAccessible(true);
                mUnityPlayer = (UnityPlayer) mUnityPlayerField.get(mUnityActivity);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else if(isNRShadowActivity(activity)){
            mShadowActivity = activity;
        } else if(isNRFakeActivity(activity)){
            mFakeActivity = activity;
        }
    }
    /**
     * In multi-resume mode the floating control view needs overlay permission, so without it the
     * intent is parked and permission is requested through the entry activity; onGrantDrawOverlay
     * resumes the launch.
     */
    public void startUnityActivity(Intent intent){
        if(mMultiResumeMode && !Settings.canDrawOverlays(mContext)){
            ((NRXRActivity)mEntryActivity).requestDrawOverlay();
            mPendingUnityIntent = intent;
            return;
        }
        startUnityActivityInternal(intent);
    }

    private void startUnityActivityInternal(Intent intent){
        // The FloatingManager is created once, on the first launch in multi-resume mode, and later
        // only shown or dismissed.
        if(mMultiResumeMode && mFloatingManager == null){
            mFloatingManager = FloatingManager.getInstance();
            mFloatingManager.init(mContext);
            mFloatingManager.setFloatingViewProxy(new NRDefaultFloatingViewProxy(mContext));
        }

        ComponentName comp = new ComponentName(mContext.getPackageName(), mMainActivityName);
        intent.setComponent(comp);
        // NEW_TASK lets Unity run in a task of its own, whose id onActivityResumed records for
        // moveTaskToFront.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The chosen mode travels to the launched activity as the boolean extra "multiResumeMode".
        intent.putExtra("multiResumeMode", mMultiResumeMode);

        ActivityOptions options = ActivityOptions.makeBasic();
        // Unity always launches on the phone's default display; only the fake activity is sent to
        // the glasses.
        options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
        mContext.startActivity(intent, options.toBundle());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        String msg = "onActivityResumed: " + activity.getLocalClassName()
                                  + ", destroyed=" + activity.isDestroyed()
                                + ", isFinishing=" + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            msg += ", displayId=" + activity.getDisplay().getDisplayId();
        }

        Log.i(TAG, msg);
        if(isNRXRActivity(activity)){
            // Unity is started at most once: not while it is resumed and not while an intent waits
            // for overlay permission. The entry intent's extras are forwarded on a new intent.
            if(!mIsUnityActivityResumed && mPendingUnityIntent == null){
                Intent intent = activity.getIntent();
                String keyParams = "common_service_params";
                // The nested intent and the "common_service_params" string are copied from the
                // entry intent onto a fresh intent, which startUnityActivityInternal then aims at
                // the Unity activity.
                Intent mrIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                String common_service_params =  intent.getStringExtra(keyParams);

                Intent intentForUnity = new Intent();
                intentForUnity.putExtra(keyParams, common_service_params);
                intentForUnity.putExtra(Intent.EXTRA_INTENT, mrIntent);
                
                startUnityActivity(intentForUnity);
            }
        } else if(isUnityActivity(activity)){
            // Recording the resume and the task id before refreshControlView lets that call hide
            // the control view and move the Unity view back.
            mIsUnityActivityResumed = true;
            mUnityActivityTaskId = activity.getTaskId();
            refreshControlView();
            // The fake activity is started only in multi-resume mode, when not quitting and when
            // it is not already resumed; each Unity resume otherwise tries again.
            if(!mMultiResumeMode || mIsQuiting || mIsFakeActivityResumed){
                Log.i(TAG, "tryStartFakeActivity failed, multiResumeMode=" + mMultiResumeMode + ", isQuiting=" + mIsQuiting);
            }else{
                // try fill fake activity
                tryStartFakeActivity();
            }
        } else if(isNRFakeActivity(activity)){
            // When the fake activity resumes while Unity is not, refreshControlView shows the
            // control view and moves Unity's view into the fake activity.
            mIsFakeActivityResumed = true;
            refreshControlView();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        String msg ="onActivityPaused: " + activity.getLocalClassName()
                                  + ", destroyed=" + activity.isDestroyed()
                                + ", isFinishing=" + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            msg += ", displayId=" + activity.getDisplay().getDisplayId();
        }

        Log.i(TAG, msg);
        if(isUnityActivity(activity)){
            // Clearing the task id to 0 marks Unity as not in front for the focus handling below.
            mIsUnityActivityResumed = false;
            mUnityActivityTaskId = 0;
        } else if(isNRFakeActivity(activity)){
            mIsFakeActivityResumed = false;
        }
    }

    /**
     * Not a lifecycle callback: the activities forward focus changes here. When the fake activity
     * gains focus while Unity is still resumed, Unity's task is brought forward again without
     * counting as a user action.
     */
    public void onWindowFocusChangedForActivity(@NonNull Activity activity, boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: " + activity.getLocalClassName() + ", hasFocus=" + hasFocus);
        if(!mMultiResumeMode){
            return;
        }
        if(hasFocus && isNRFakeActivity(activity) && mIsUnityActivityResumed){
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(mUnityActivityTaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        String msg = "onActivityStopped: " + activity.getLocalClassName() 
                                  + ", destroyed=" + activity.isDestroyed()
                                + ", isFinishing=" + activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            msg += ", displayId=" + activity.getDisplay().getDisplayId();
        }

        Log.i(TAG, msg);
        // The entry activity finishes itself when it stops, once a Unity activity has started.
        if(isNRXRActivity(activity)){
            if(mEntryActivity != null){
                if(mUnityActivity != null){
                    mEntryActivity.finish();
                }
            }
        } else if(isUnityActivity(activity)){
            // Stopping either the Unity or the fake activity re-evaluates whether the control view
            // is shown.
            refreshControlView();
        } else if(isNRFakeActivity(activity)){
            refreshControlView();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Log.i(TAG, "onActivityDestroyed: " + activity.getLocalClassName()
                                  + ", destroyed=" + activity.isDestroyed()
                                + ", isFinishing=" + activity.isFinishing());

        // Destruction chains both ways: Unity's end finishes the fake and shadow activities, and
        // the fake activity's end while quitting finishes Unity.
        if(isNRXRActivity(activity)){
            mEntryActivity = null;
        } else if(isUnityActivity(activity)){
            mUnityActivity = null;
            tryFinishFakeActivity();
        } else if(isNRFakeActivity(activity)){
            mFakeActivity = null;
            if(mIsQuiting){
                tryFinishUnityActivity();
            }
        }
        
        // Checked after every destroyed activity, including the entry and shadow ones, so it also
        // holds when neither the fake nor the Unity activity was ever recorded.
        if((mFakeActivity == null || mFakeActivity.isDestroyed())
        && (mUnityActivity == null || mUnityActivity.isDestroyed()))
        {
            // exit the process once both fake and unity activities are gone
            Log.i(TAG, "System exit");
            System.exit(0);
        }
    }


    // inner function

    private Display findNrealDisplay(boolean debugLog) {
        // Returns the first display, in DisplayManager order, that GlassesInitSetting reports as
        // an XREAL display, or null when none is attached.
        Display[] displays = mDisplayManager.getDisplays();
        for(int i = 0; i < displays.length ; i++ ){
            Display display = displays[i];
            if(isNrealDisplay(display, debugLog)){
                return display;
            }
        }
        return null;
    }

    /**
     * Static and usable without init, but it relies on GlassesInitSetting having been initialised.
     */
    public static boolean isNrealDisplay(@NonNull Display display, boolean debugLog) {
        boolean isXRDP = GlassesInitSetting.getInstance().isXREALDisplay(display);
        if(debugLog){
            Log.i(TAG, "displayId: " + display.getDisplayId() + ", isNrealDisplay: " + isXRDP);
        }
        return isXRDP;
    }

    /**
     * Starts the fake activity in a new task hidden from recents, either at once on an attached
     * glasses display or later, when one appears, through asyncStartOnExtDisplay.
     */
    private void tryStartFakeActivity(){
        Log.i(TAG, "tryStartFakeActivity");

        ComponentName fakeComp = new ComponentName(mContext.getPackageName(), nrFakeActivityName);

        Intent intent = new Intent();
        intent.setComponent(fakeComp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Display display = findNrealDisplay(true);
        if(null == display){
            asyncStartOnExtDisplay(intent);
        } else{
            startActivityOnDisplay(display, intent);
        }
    }

    /**
     * mIsQuiting is set first, so the fake activity's destroy callback finishes Unity as well;
     * activities already finishing or destroyed are skipped.
     */
    private void tryFinishFakeActivity(){
        mIsQuiting = true;

        if(mFakeActivity != null
        && !mFakeActivity.isDestroyed()
        && !mFakeActivity.isFinishing()){
            Log.i(TAG, "finish fakeActivity");
            mFakeActivity.finishAndRemoveTask();
        }

        if(mShadowActivity != null
        && !mShadowActivity.isDestroyed()
        && !mShadowActivity.isFinishing()){
            Log.i(TAG, "finish shadowActivity");
            mShadowActivity.finishAndRemoveTask();
        }
    }

    /**
     * Finishes only the Unity activity; the fake activity follows through onActivityDestroyed,
     * which calls tryFinishFakeActivity.
     */
    private void tryFinishUnityActivity(){
        if(mUnityActivity != null
        && !mUnityActivity.isDestroyed()
        && !mUnityActivity.isFinishing()){
            Log.i(TAG, "finish unityActivity");
            mUnityActivity.finish();
        }
    }

    /**
     * Virtual display and its backing reader are created and released together; the fake activity
     * waits on this display during a display switch.
     */
    private VirtualDisplay mVirtualDisplay = null;
    private ImageReader mImageReader = null;
    // for dynamic switch between NR Localize display and Virtual Display
    private boolean mSupportDPSwitch = false;
    /**
     * Time in ms of the last broadcastDynamicSwitchDP; removals count as a switch only within
     * kSupportDPSwitchDuration of it.
     */
    private long mSupportDPSwitchTimeStamp = 0;
    /**
     * Length of the switch window in ms; it is static but not final, so other code in the package
     * can change it.
     */
    static long kSupportDPSwitchDuration = 3000;

    // dynamic switch between NR Localize display and Virtual Display
    private Display getOrCreateVirtualDisplay(){
        if(mVirtualDisplay == null){
            Log.i(TAG, "createVirtualDisplay");
            // The 500x500 display exists only to host the fake activity off the glasses. The
            // ImageReader, with 2 buffers, just supplies its surface and is closed with the display.
            int width = 500;
            int height = 500;
            ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            Surface surface = reader.getSurface();
            mImageReader = reader;

            // OWN_CONTENT_ONLY keeps the display from mirroring another display's content when
            // nothing is shown on it.
            mVirtualDisplay = mDisplayManager.createVirtualDisplay(
                "XREAL Virtual Display",
                 width, 
                 height, 
                 DisplayMetrics.DENSITY_DEVICE_STABLE, 
                 surface, 
                 DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                 );
            Log.i(TAG, "createVirtualDisplay: displayId=" + mVirtualDisplay.getDisplay().getDisplayId());
        }
        return mVirtualDisplay.getDisplay();
    }

    /**
     * Does nothing when no virtual display exists; otherwise it releases the display before
     * closing the reader that supplies its surface.
     */
    private void destroyVirtualDisplay(){
        if(mVirtualDisplay != null){
            mVirtualDisplay.release();
            mVirtualDisplay = null;
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Needs mFakeActivity to be non-null; it relaunches that activity's own intent on the virtual
     * display. If the system refuses, the freshly created display is released again.
     */
    private void moveToVirtualDisplay(){
        Log.i(TAG, "moveToVirtualDisplay");
        Intent intent = mFakeActivity.getIntent();
        Display virtualDisplay = getOrCreateVirtualDisplay();

        if(!startActivityOnDisplay(virtualDisplay, intent)){
            Log.w(TAG, "moveToVirtualDisplay failed, not allowd to start on display: " + virtualDisplay.toString());
            destroyVirtualDisplay();
        }
    }


    /**
     * Logs the name and id of every display currently known to the DisplayManager.
     */
    public void debugListDisplays(){
        Display[] displays = mDisplayManager.getDisplays();
        for(int i = 0 ; i < displays.length ; i++ ){
            Display display = displays[i];
            Log.i(TAG, "debugListDisplays: name=" + display.getName() + ", id=" + display.getDisplayId());
        }
    }

    /**
     * Returns false only when the system (API 29+) refuses the target display; a null display
     * launches without a target display and leaves mDisplayId unchanged.
     */
    private boolean startActivityOnDisplay(Display display, Intent intent) {
        ActivityOptions options = ActivityOptions.makeBasic();
        if (null != display) {
            Log.i(TAG, "startActivity on display: " + display.toString());
            ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q 
            && !am.isActivityStartAllowedOnDisplay(mContext, display.getDisplayId(), intent)) {
                Log.w(TAG, "not allowd to start on display: " + display.toString());
                return false;
            }
            // mDisplayId changes only once the start on this display has been allowed.
            mDisplayId = display.getDisplayId();
            options.setLaunchDisplayId(mDisplayId);
        }
        mContext.startActivity(intent, options.toBundle());
        return true;
    }

    /**
     * Waits for an XREAL display to appear before starting the intent; if none has triggered a
     * launch after 5000 ms, Unity is finished. Each call posts its own timeout on the main looper.
     */
    private void asyncStartOnExtDisplay(Intent intent){
        Log.w(TAG, "asyncStartOnExtDisplay");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "asyncStartOnExtDisplay wait after 5s, isDPAdded=" + mIsActivityStartedOnDPAdded);
                if(!mIsActivityStartedOnDPAdded){
                    tryFinishUnityActivity();
                }
            }
        }, 5000);

        // Each call replaces the previous call's listener. mIsActivityStartedOnDPAdded makes only
        // the first XREAL display that appears launch the intent.
        if(mExtDisplayListener != null){
            mDisplayManager.unregisterDisplayListener(mExtDisplayListener);
        }
        mExtDisplayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Display display = mDisplayManager.getDisplay(displayId);
                if(display == null){
                    return;
                }
                boolean isNrealDP = isNrealDisplay(display, true);
                Log.i(TAG, "onDisplayAdded: isNr=" + isNrealDP + ", isActivityStarted=" + mIsActivityStartedOnDPAdded + ", " + display.toString());
                // Only the first XREAL display that is added launches the intent; non-XREAL
                // displays are ignored.
                if (isNrealDP && !mIsActivityStartedOnDPAdded) {
                    if(isHarmonyOS() || isMagicOS()){
                        // wait until the display is on and reports its real size
                        while(true){
                            int dpState = display.getState();
                            Point ptSmall = new Point(0, 0);
                            Point ptLarge = new Point(1920, 1080);
                            // getCurrentSizeRange writes into both points, so the values they were
                            // built with are overwritten.
                            display.getCurrentSizeRange(ptSmall, ptLarge);
                            Log.i(TAG, "Loop harmonyOS or magicOS: state=" + dpState + ", small=" + ptSmall.toString() + ", large=" + ptLarge.toString());
                            if(dpState == Display.STATE_ON
                            && (ptSmall.x != ptLarge.x || ptSmall.y != ptLarge.y)){
                                try{
                                    Thread.sleep(200);
                                }catch(InterruptedException e){
                                    e.printStackTrace();
                                }
                                break;
                            }else{
                                try{
                                    Thread.sleep(50);
                                }catch(InterruptedException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The flag is set before launching, and it stays set even if
                    // startActivityOnDisplay refuses the display.
                    mIsActivityStartedOnDPAdded = true;
                    startActivityOnDisplay(display, intent);
                }
            }
            // Calls the static getOsBrand of com.huawei.system.BuildEx by reflection; any failure,
            // including the class being absent, means false. A brand of "Harmony" matches in any
            // letter case.
            private boolean isHarmonyOS(){
                try{
                    Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                    Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                    boolean res = "Harmony".equalsIgnoreCase(osBrand.toString());
                    Log.i(TAG, "isHarmonyOS: " + res + ", " + osBrand);
                    return res;
                } catch (Throwable x){
                    return false;
                }
            }
            // Uses the same brand lookup, but matches a case-sensitive "magicui" substring
            // anywhere in the brand.
            private boolean isMagicOS(){
                try{
                    Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                    Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                    boolean res = osBrand.toString().contains("magicui");
                    Log.i(TAG, "isMagicOS: " + res + ", " + osBrand);
                    return res;
                } catch (Throwable x){
                    return false;
                }
            }
            @Override
            public void onDisplayRemoved(int displayId) {
            }
            
            @Override
            public void onDisplayChanged(int displayId) {
            }
        };
        mDisplayManager.registerDisplayListener(mExtDisplayListener, null);
    }

    /**
     * Acts only in multi-resume mode with glasses attached; for example, with Unity paused and the
     * fake activity resumed it shows the view, and in every other state it hides it.
     */
    private void refreshControlView(){
        if(!mMultiResumeMode){
            return;
        }
        Display display = findNrealDisplay(false);
        if(null == display){
            return;
        }

        if(mIsFakeActivityResumed && !mIsUnityActivityResumed){
            showControlView();
        }else{
            hideControlView();
        }
    }

    /**
     * The floating window is shown before Unity's view is moved into the fake activity;
     * hideControlView reverses the order.
     */
    private void showControlView(){
        if(mFloatingManager != null){
            mFloatingManager.show();
            bindFloatingView();
        }
    }

    private void hideControlView(){
        if(mFloatingManager != null){
            unbindFloatingView();
            mFloatingManager.dismiss();
        }
    }

    /**
     * Captured once by the first bindFloatingView call: the Unity activity's content view that
     * gets moved, its original parent, and Unity's GL view with its original parent.
     */
    boolean mIsBindFloatingView = false;
    View mUnityGLView = null;
    ViewGroup mPrimaryUnityGLViewParent = null;
    ViewGroup mMovingView = null;
    ViewGroup mMovingViewParent = null;
    /**
     * Moves the Unity activity's content view into the fake activity's content view. It does
     * nothing until both the Unity player and the Unity activity are known, and nothing when
     * already bound.
     */
    private void bindFloatingView(){
        if(null == mUnityPlayer || null == mUnityActivity)
        {
            return;
        }

        Log.i(TAG, "bindFloatingView, IsBindFloatingView: " + mIsBindFloatingView);
        if(mIsBindFloatingView){
            return;
        }

        // 默认视图游戏视图
        if(null == mMovingView){
            // 需要代理的视图
            mMovingView = mUnityActivity.findViewById(android.R.id.content);
            mMovingView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色透明
            mMovingViewParent = (ViewGroup)mMovingView.getParent();

            View surfaceView = null;
            try{
                // If the player has a getSurfaceView method, the GL view is taken as that surface
                // view's parent.
                Method method = mUnityPlayer.getClass().getMethod("getSurfaceView");
                surfaceView = (View) method.invoke(mUnityPlayer);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                if (null != surfaceView) {
                    // look like unity 6
                    Log.i(TAG, "unity6 bindFloatingView");
                    mUnityGLView = (View)surfaceView.getParent();
                } else {
                    // older unity player keeps the GL view in a field
                    Class<?> clazz = mUnityPlayer.getClass();
                    // Otherwise the GL view is read from the player's private mGlView field; any
                    // failure leaves mUnityGLView null and only skips the GL view steps.
                    Field mGlViewField = clazz.getDeclaredField("mGlView");
                    mGlViewField.setAccessible(true);
                    mUnityGLView = (View) mGlViewField.get(mUnityPlayer);
                }
                
                if (null != mUnityGLView) {
                    mPrimaryUnityGLViewParent = (ViewGroup)mUnityGLView.getParent();
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        ViewGroup curParent = (ViewGroup)mMovingView.getParent();

        if(mControllerDisplayMode == 2){
        }
        
        // A View can have only one parent, so it must be detached before addView, which otherwise
        // throws IllegalStateException.
        if(null != curParent){
            curParent.removeView(mMovingView);
        }

        // The fake activity must be alive here; showControlView runs only while it is resumed.
        ViewGroup contentView = mFakeActivity.findViewById(android.R.id.content);
        contentView.addView(mMovingView);

        // In mode 2 the view is still moved but hidden; unbindFloatingView makes it visible again.
        if(mControllerDisplayMode == 2){
            mMovingView.setVisibility(View.GONE);
        }
        mIsBindFloatingView = true;
    }

    /**
     * Needs mMovingViewParent, so it works only after bindFloatingView has captured the views; it
     * logs the whole tree under that parent's root.
     */
    void DebugPrint()
    {
        View rootView = mMovingViewParent.getRootView();
        Log.i(TAG, "targetViewParent: " +mMovingViewParent.toString());
        PrintView(rootView, 0);
    }

    /**
     * Logs the view hierarchy depth-first, indenting two spaces per layer; for layer 2 the loop
     * runs twice and gives four spaces. Sizes are logged as height x width.
     */
    void PrintView(View view, int layer)
    {
        if(null == view)
        {
            return;
        }
        String tabStr = "";
        for( int loop = layer ; loop --> 0 ; ){
            tabStr = tabStr + "  ";
        }
        if(view instanceof ViewGroup)
        {
            ViewGroup rootViewGroup = (ViewGroup)view;
            
            Log.i(TAG,   tabStr
                  + "layer:" + layer 
                  + ", child:"   + rootViewGroup.getChildCount()
                  + ", PrintView:"  + view.toString()
                  + ", scale:" + view.getScaleX() + " x " + view.getScaleY()
                  + ", scroll:" + view.getScrollX() + " x " + view.getScrollY()
                  + ", size:" + view.getHeight() + " x " + view.getWidth());
            for(int childIndex = 0; childIndex < rootViewGroup.getChildCount() ; childIndex++)
            {
                View childView = rootViewGroup.getChildAt(childIndex);
                PrintView(childView, layer + 1);
            }
        }
        else
        {
           Log.i(TAG,   tabStr
                  + "layer:" + layer 
                  + ", child:"   + 0
                  + ", PrintView:"  + view.toString()
                  + ", scale:" + view.getScaleX() + " x " + view.getScaleY()
                  + ", scroll:" + view.getScrollX() + " x " + view.getScrollY()
                  + ", size:" + view.getHeight() + " x " + view.getWidth());
        }
    }
    
    /**
     * Undoes bindFloatingView by returning the content view to its original parent and making it
     * visible again.
     */
    private void unbindFloatingView(){
        if(null == mUnityPlayer || null == mUnityActivity)
        {
            return;
        }

        Log.i(TAG, "unbindFloatingView, IsBindFloatingView: " + mIsBindFloatingView);
        if(!mIsBindFloatingView){
            return;
        }

        ViewGroup curParent = (ViewGroup)mMovingView.getParent();
        if(null != curParent){
            curParent.removeView(mMovingView);
        }

        mMovingViewParent.addView(mMovingView);
        mMovingView.setVisibility(View.VISIBLE);

        // The GL view is removed and re-added to its original parent, which places it at the end
        // of that parent's child list.
        if(null != mUnityGLView && null != mPrimaryUnityGLViewParent){
            mPrimaryUnityGLViewParent.removeView(mUnityGLView);
            mPrimaryUnityGLViewParent.addView(mUnityGLView);
        }

        mIsBindFloatingView = false;
    }

    /**
     * In multi-resume mode this starts the shadow activity, from the fake activity's context, in a
     * new task hidden from recents; tryFinishFakeActivity later finishes it. mFakeActivity must be
     * non-null.
     */
    public static void moveToBackOnNR(){
        getInstance().moveToBackOnNRImp();
    }

    void moveToBackOnNRImp() {
        if(!mMultiResumeMode){
            return;
        }

        Log.i(TAG, "moveToBackOnNR");

        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        Intent intent = new Intent();
        intent.addFlags(flags);
        intent.setClass(mFakeActivity, NRShadowActivity.class); 
        Log.i(TAG, "moveToBackOnNR fin");

        mFakeActivity.startActivity(intent);
    }

    static void broadcastControllerDisplayMode(int displayMode){
        getInstance().setControllerDisplayMode(displayMode);
    }

    /**
     * Opens the 3000 ms window in which a removed glasses display moves the fake activity to the
     * virtual display; mSupportDPSwitch is never reset here, so only the timestamp limits later
     * removals.
     */
    static void broadcastDynamicSwitchDP()
    {
        long curTime = System.currentTimeMillis();
        getInstance().mSupportDPSwitch = true;
        getInstance().mSupportDPSwitchTimeStamp = curTime;
        Log.i(TAG, "broadcastDynamicSwitchDP: " + curTime);
    }

    /**
     * The listener receives add and remove notifications from the display listener registered in
     * init, for XREAL displays only.
     */
    static void setXRDisplayListener(IXRDisplayListener listener){
        getInstance().setXRDisplayListenerImp(listener);
    }

    void setXRDisplayListenerImp(IXRDisplayListener listener){
        mXRDisplayListener = listener;
    }

    /**
     * Ignored in single-resume mode, where no floating view is bound.
     */
    void setControllerDisplayMode(int displayMode) {
        if(!mMultiResumeMode){
            return;
        }

        Log.i(TAG, "setControllerDisplayMode: " + displayMode);
        mControllerDisplayMode = displayMode;
    }

    static void forceKill(){
        getInstance().forceKillImpl();
    }

    /**
     * In multi-resume mode finishing the fake activity sets mIsQuiting, so Unity then finishes
     * through onActivityDestroyed; otherwise Unity is finished directly.
     */
    void forceKillImpl(){
        Log.i(TAG, "forceKill: multiResumeMode=" + mMultiResumeMode);
        if(mMultiResumeMode){
            tryFinishFakeActivity();
        } else{
            tryFinishUnityActivity();
        }
    }

    static Activity getFakeActivity(){
        return getInstance().mFakeActivity;
    }
    
    /**
     * Returns -1 when GlassesInitSetting reports no HDMI display.
     */
    public static int getNrealGlassesDisplayId(){
        CheckDisplayResult checkDisplayResult = GlassesInitSetting.getInstance().checkDisplayInfo();
        Display xrDisplay = checkDisplayResult.getHdmiDisplay();
        return xrDisplay != null ? xrDisplay.getDisplayId() : -1;
    }

    /**
     * Moves the fake activity to the virtual display ahead of a display switch;
     * readyForDynamicSwitchDP reports when it has arrived.
     */
    static void prepareDynamicSwitchDP(){
        Log.i(TAG, "prepareDynamicSwitchDP");
        getInstance().moveToVirtualDisplay();
    }

    public static boolean readyForDynamicSwitchDP(){
        return getInstance().readyForDynamicSwitchDPImpl();
    }

    /**
     * True when the fake activity currently runs on the virtual display. From API 30 the
     * activity's display is compared; earlier, the id last recorded by startActivityOnDisplay is
     * compared.
     */
    boolean readyForDynamicSwitchDPImpl(){
        if(mFakeActivity == null || mVirtualDisplay == null){
            return false;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = mFakeActivity.getDisplay();
            Display virtualDisplay = mVirtualDisplay.getDisplay();
            if(display == null || virtualDisplay == null){
                return false;
            }

            int runningDisplayId = display.getDisplayId();
            int virtualDisplayId = virtualDisplay.getDisplayId();
            if(runningDisplayId == virtualDisplayId){
                Log.i(TAG, "readyForDynamicSwitchDP: " + runningDisplayId + " vs " + virtualDisplayId);
            }
            return runningDisplayId == virtualDisplayId;
        } else{
            return mVirtualDisplay.getDisplay().getDisplayId() == mDisplayId;
        }
    }


    public static boolean readyForRestartSession(){
        return getInstance().readyForRestartSessionImpl();
    }

    /**
     * True when the fake activity runs on an XREAL display. Before API 30 the glasses id is
     * compared with mDisplayId, so with no glasses the -1 id never matches.
     */
    boolean readyForRestartSessionImpl(){
        if(mFakeActivity == null){
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            Display display = mFakeActivity.getDisplay();
            if(display == null){
                return false;
            }

            boolean isNrealDP = isNrealDisplay(display, false);
            if(isNrealDP){
                int runningDisplayId = display.getDisplayId();
                Log.i(TAG, "readyForRestartSession: " + runningDisplayId + ", isNrealDP: " + isNrealDP);
            }
            return isNrealDP;
        }

        return getNrealGlassesDisplayId() == mDisplayId;
    }

    /**
     * Called once the permission screen returns. If granted, the parked intent is launched and
     * cleared; otherwise permission is requested again and the intent stays parked, which keeps
     * the entry activity's resume from starting a second Unity launch.
     */
    public void onGrantDrawOverlay(){
        boolean granted = Settings.canDrawOverlays(mContext);
        Log.i(TAG, "onGrantDrawOverlay: " + granted);
        if(granted){
            if(mPendingUnityIntent != null){
                startUnityActivityInternal(mPendingUnityIntent);
                mPendingUnityIntent = null;
            }
        } else{
            ((NRXRActivity)mEntryActivity).requestDrawOverlay();
        }
    }

    /**
     * Bitmap size is the view size times scale, truncated; for example 1080x1920 at 0.5 gives
     * 540x960. A dimension truncating to 0 makes createBitmap throw.
     */
    private Bitmap snapshotFromView(View view, float scale) {
        int w = (int)(view.getWidth() * scale);
        int h = (int)(view.getHeight() * scale);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        view.draw(c);
        return b;
    }
    
    /**
     * Writes a PNG into the app's external pictures directory, replacing any file with the same
     * name; the quality value does not affect lossless PNG output. It returns false on an
     * IOException.
     */
    public static boolean saveBitmapToFile(Context context, Bitmap bitmap, String fileName){
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        try(FileOutputStream out = new FileOutputStream(file)){
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.i(TAG, "saveBitmap: " + file.getAbsolutePath());
            return true;
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the package's manifest meta-data bundle. The default is returned when the package is
     * not found, when there is no bundle or when the key is absent; for example a missing
     * com.xreal.entry gives false.
     */
    private static <T> T getMeta(Context context, String packageName, String key, T defaultValue) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if(metaData == null){
                return defaultValue;
            }
            T val = (T)metaData.get(key);
            if(val != null){
                return val;
            }
            return defaultValue;
        } catch (PackageManager.NameNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

}
