/*
 * Process-wide singleton that remembers whether the floating view should be visible and hands its
 * creation, showing, hiding and removal to a pluggable IFloatingViewProxy, reporting shown,
 * dismissed and clicked events to one callback. init must run first with an Activity context,
 * because setFloatingViewProxy casts that context to Activity to post the swap to the UI thread.
 * The visibility flag survives proxy swaps, so a show requested before any proxy exists is applied
 * as soon as one is set.
 */
package ai.nreal.activitylife;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * 悬浮窗的管理类，控制悬浮窗的状态
 */

public class FloatingManager {

    private static final String TAG = FloatingManager.class.getSimpleName();
    private static FloatingManager instance;
    private Context mContext;
    private WindowManager mWindowManager;
    private WeakReference<View> mFloatingView;
    private boolean mFloatingViewIsShow = false;
    private IFloatingViewProxy mFloatingViewProxy;
    private IFloatingManagerCallback mCallback;



    /**
     * Built on the first call and kept in a static field from then on.
     */
    public static FloatingManager getInstance() {
        if (instance == null) {
            instance = new FloatingManager();
        }
        return instance;
    }

    private FloatingManager() {
    }

    public void init(Context context) {
        Log.i(TAG, "init");
        mContext = context;
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

    }

    /**
     * The swap runs on the UI thread: the old proxy removes its view, the cached view is cleared
     * so show builds a new one through the new proxy, and a pending show is replayed. Before init
     * the call does nothing, and a non-Activity context throws ClassCastException.
     */
    public void setFloatingViewProxy(final IFloatingViewProxy proxy) {
        Log.i(TAG, "set floatingView proxy");

        if (mContext != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFloatingViewProxy != null) {
                        mFloatingViewProxy.DestroyFloatingView();
                    }
                    mFloatingViewProxy = proxy;
                    mFloatingView = null;
                    if (mFloatingViewIsShow) {
                        show();
                    }
                }
            });
        }
    }

    public void show() {
        Log.i(TAG, "show");
        // Set before the proxy check, so a proxy attached later still shows the view.
        mFloatingViewIsShow = true;

        if (mFloatingViewProxy == null) {
            return;
        }

        if (mFloatingView == null) {
            View view = mFloatingViewProxy.CreateFloatingView();
            mFloatingView = new WeakReference<View>(view);
        }

        mFloatingViewProxy.Show();
        if (mCallback != null) {
            mCallback.onFloatingViewShown();
        }

    }

    public void dismiss() {
        Log.i(TAG, "dismiss");
        // Cleared even without a proxy, so a later proxy starts hidden.
        mFloatingViewIsShow = false;

        if (mFloatingViewProxy == null) {
            return;
        }

        mFloatingViewProxy.Hide();
        if (mCallback != null) {
            mCallback.onFloatingViewDismissed();
        }

    }

    public void onClickFloatingView() {
        Log.i(TAG, "click floatingView");
        if (mCallback != null) {
            mCallback.onFloatingViewClicked();
        }
    }

    /**
     * Static, so the callback can be set before init.
     */
    public static void setNRXRAppCallback(IFloatingManagerCallback callback) {
        getInstance().mCallback = callback;
    }
}
