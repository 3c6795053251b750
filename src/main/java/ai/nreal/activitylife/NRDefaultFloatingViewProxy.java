/*
 * Default floating-view proxy: a 200 by 200 pixel overlay window showing the app icon cropped to a
 * circle, added to the WindowManager hidden and then toggled by Show and Hide. A touch handler on
 * the root view takes every touch: a move past the touch slop drags the window and snaps it to a
 * screen side on release, while a short press without movement starts the Unity activity through
 * NRXRApp and reports the click to FloatingManager. Screen size is read once when the view is
 * built. Adding a TYPE_APPLICATION_OVERLAY window needs the Android overlay permission.
 */
package ai.nreal.activitylife;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

public class NRDefaultFloatingViewProxy implements IFloatingViewProxy {
    /**
     * In pixels; used for the window size, the icon bitmap and the edge-snap positions.
     */
    private static final int VIEW_SIZE = 200;        //悬浮窗大小
    private static final int SIDE_MARGIN = 0;      //悬浮窗离边框的距离
    private static final String TAG = NRDefaultFloatingViewProxy.class.getSimpleName();
    private Context mContext;
    private FloatingRootView mFloatingView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private ImageView mViewMain;
    /**
     * Captured once in CreateFloatingView and not refreshed afterwards.
     */
    private int screenWidth, screenHeight;

    /**
     * Minimum finger travel, in pixels, before a press counts as a drag.
     */
    private int touchSlop;

    public NRDefaultFloatingViewProxy(Context context) {
        mContext = context;
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        init();
    }

    private void init() {
    }

    @Override
    public View CreateFloatingView() {
        // Builds only once; later calls return the same view until DestroyFloatingView clears it.
        if(mFloatingView == null) {
            //获取屏幕宽高
            DisplayMetrics outMetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
            touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            //获取浮动窗口视图所在布局
            mFloatingView = (FloatingRootView)LayoutInflater.from(mContext).inflate(R.layout.view_control,null);
            //浮动窗口按钮
            mViewMain = mFloatingView.findViewById(R.id.iv_main);
            // The icon bitmap is already cut to a circle of VIEW_SIZE.
            mViewMain.setImageBitmap(generateIconImage(mContext)); //set icon

            // Routes every touch on the root to CustomTouchHandler, so the ImageView itself gets
            // no touch events.
            mFloatingView.setTouchHandler(mTouchListener);

            // Not focusable, so key input keeps going to the window underneath.
            mLayoutParams = new WindowManager.LayoutParams(VIEW_SIZE,VIEW_SIZE,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);

            //调整悬浮窗显示的停靠位置
            mLayoutParams.gravity = Gravity.START | Gravity.TOP;
            // Docks at the top-right corner; with a 1080-pixel-wide screen, x = 1080 - 200 - 0 =
            // 880.
            mLayoutParams.x = screenWidth - VIEW_SIZE - SIDE_MARGIN;
            mLayoutParams.y = 0;

            //添加mFloatingView到窗口
            mWindowManager.addView(mFloatingView, mLayoutParams);
            // Added while hidden, so Show and Hide only flip visibility.
            mFloatingView.setVisibility(View.GONE);        //先隐藏控制面板

        }
        return mFloatingView;
    }

    @Override
    public void Show() {
        Log.i(TAG, "show");
        // Before CreateFloatingView, or after DestroyFloatingView, this does nothing.
        if(mWindowManager == null || mFloatingView == null) {
            return;
        }
        mFloatingView.setVisibility(View.VISIBLE);        //显示控制面板
    }

    @Override
    public void Hide() {
        Log.i(TAG, "dismiss");
        if(mWindowManager == null || mFloatingView == null) {
            return;
        }
        mFloatingView.setVisibility(View.GONE);            //隐藏控制面板
    }

    @Override
    public void DestroyFloatingView() {
        // Removes the window and forgets it; a second call does nothing.
        if(mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
            mFloatingView = null;
        }
    }

    /********浮动窗口 触摸与点击监听********/
    private final CustomTouchHandler mTouchListener = new CustomTouchHandler();

    /**
     * Per-gesture drag state machine. ACTION_DOWN records the start, ACTION_MOVE drags once past
     * the slop, and ACTION_UP either snaps the window to a side or counts the press as a tap.
     */
    class CustomTouchHandler implements FloatingRootView.TouchHandler {

        private static final int ATTACH_STATE_NONE = 0;
        private static final int ATTACH_STATE_LEFT = 1;
        private static final int ATTACH_STATE_RIGHT = 2;


        /**
         * Window position when the finger went down.
         */
        private int initialX;
        private int initialY;


        /**
         * Raw screen coordinates of the press, so the offsets do not depend on the window moving
         * under the finger.
         */
        private float initialTouchX;
        private float initialTouchY;


        /**
         * Latches to true for the rest of the gesture once the slop is passed.
         */
        private boolean isMoving = false;
        /**
         * Which edge the window was pushed past on the latest move; it is not reset on
         * ACTION_DOWN.
         */
        private int attachState = ATTACH_STATE_NONE;

        private long lastTouchTime = 0;

        @Override
        public boolean handleTouch(MotionEvent event) {
            // Any other action, including cancel, returns false and leaves the state unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = mLayoutParams.x;
                    initialY = mLayoutParams.y;

                    //获取初次按下时的坐标
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    lastTouchTime = System.currentTimeMillis();
                    isMoving = false;
                    return true;
                case MotionEvent.ACTION_UP:
                    if(!isMoving) {
                        long now = System.currentTimeMillis();
                        // A tap is a release without dragging inside 300 ms: press at 1000 ms and
                        // release at 1250 ms starts the activity, while a release at 1400 ms does
                        // nothing.
                        if (now - lastTouchTime < 300) {
                            fullscreen();
                        }
                    } else {
                        // End of a drag: clamp to the edge and snap to the nearer side.
                        updateUI(true);
                        mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    //开始移动
                    int xDiff = (int) (event.getRawX() - initialTouchX);
                    int yDiff = (int) (event.getRawY() - initialTouchY);

                    // Straight-line distance: with a slop of 24, a move of (15, 20) gives 25,
                    // which is over 24, so dragging starts.
                    if(!isMoving && Math.sqrt(xDiff*xDiff + yDiff*yDiff) > touchSlop) {
                        isMoving = true;
                    }

                    //更新悬浮球控件位置
                    if(isMoving) {
                        // The window follows the finger by the same offset from where it started.
                        mLayoutParams.x = initialX + xDiff;
                        mLayoutParams.y = initialY + yDiff;
                        // Past the left edge: updateUI pulls x back to 0 while the drag goes on.
                        if (mLayoutParams.x < 0) {
                            attachState = ATTACH_STATE_LEFT;
                            updateUI(false);
                        } else if (mLayoutParams.x + VIEW_SIZE > screenWidth) {
                            attachState = ATTACH_STATE_RIGHT;
                            updateUI(false);
                        } else {
                            // updateUI runs only on the change back to inside, not on every move.
                            if (attachState != ATTACH_STATE_NONE) {
                                attachState = ATTACH_STATE_NONE;
                                updateUI(false);
                            }
                        }

                        // Applies the final x and y, including any clamp updateUI made.
                        mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);

                    }


                    return true;
            }
            return false;
        }

        /**
         * Starts the Unity activity through NRXRApp with an empty intent, then notifies
         * FloatingManager, which calls onFloatingViewClicked on its callback.
         */
        private void fullscreen() {
            Log.i(TAG, "fullscreen");
            Intent intent = new Intent();
            NRXRApp.getInstance().startUnityActivity(intent);

            FloatingManager.getInstance().onClickFloatingView();
        }

        /**
         * First clamps x to the edge the window passed. On release it also snaps to a side,
         * comparing the window's left x (not its centre) with half the width: on a 1080-pixel
         * screen, x = 500 goes to 0 and x = 600 goes to 880.
         */
        public void updateUI(boolean touchUp) {
            //adsorb

            switch (attachState) {
                case ATTACH_STATE_LEFT:
                    mLayoutParams.x = 0;
                    break;
                case ATTACH_STATE_RIGHT:
                    // mLayoutParams.width equals VIEW_SIZE here, so this matches the touchUp
                    // branch.
                    mLayoutParams.x = screenWidth - mLayoutParams.width;
                    break;

            }

            mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);

            if(touchUp) {
                switch (attachState) {
                    case ATTACH_STATE_LEFT:
                        mLayoutParams.x = 0;
                        break;
                    case ATTACH_STATE_RIGHT:
                        mLayoutParams.x = screenWidth - VIEW_SIZE;
                        break;
                    default:
                        if(mLayoutParams.x < screenWidth/2) {
                            mLayoutParams.x = 0;
                        } else {
                            mLayoutParams.x = screenWidth - VIEW_SIZE - SIDE_MARGIN;
                        }
                        break;

                }
                mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);
            }

            mFloatingView.requestLayout();


        }
    }

    /**
     * Draws the app icon scaled to VIEW_SIZE, or the bundled drawable if the package's icon lookup
     * fails, then redraws it through a shader into a new bitmap as a circle.
     */
    private Bitmap generateIconImage(Context context) {
        PackageManager pm = context.getPackageManager();

        Bitmap bm = Bitmap.createBitmap(VIEW_SIZE, VIEW_SIZE, Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(bm);

        Paint paint = new Paint();

        try {
            Drawable d = pm.getApplicationIcon(context.getPackageName());
            d.setBounds(0, 0, imageCanvas.getWidth(), imageCanvas.getHeight());
            d.draw(imageCanvas);
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback when the package lookup throws; the drawable is stretched to fill the
            // square.
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nebula_round);
            imageCanvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(0, 0, VIEW_SIZE, VIEW_SIZE), paint);
        }

        // round corner
        BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        RectF rect = new RectF(0, 0, VIEW_SIZE, VIEW_SIZE);
        Bitmap buttonBitmap = Bitmap.createBitmap(VIEW_SIZE, VIEW_SIZE, Bitmap.Config.ARGB_8888);
        Canvas buttonCanvas = new Canvas(buttonBitmap);
        // A corner radius of half the size (100 of 200) makes the rounded rectangle a full circle;
        // the corners stay transparent in the new ARGB_8888 bitmap.
        buttonCanvas.drawRoundRect(rect, VIEW_SIZE / 2.0f, VIEW_SIZE / 2.0f, paint);

        return buttonBitmap;
    }
}
