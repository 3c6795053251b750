/*
 * FrameLayout that sends every touch to an optional handler in place of normal dispatch, so the
 * handler alone decides what a touch does.
 */
package ai.nreal.activitylife;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FloatingRootView extends FrameLayout {
    public FloatingRootView(@NonNull Context context) {
        super(context);
    }

    public FloatingRootView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without a handler, touches reach the children as usual.
        if (mTouchHandler == null) {
            return super.dispatchTouchEvent(ev);
        } else {
            // With a handler set, child views never see the event, and the handler's return value
            // is the result.
            return mTouchHandler.handleTouch(ev);
        }
    }

    public interface TouchHandler {
        boolean handleTouch(MotionEvent event);
    }

    public void setTouchHandler(TouchHandler touchHandler) {
        this.mTouchHandler = touchHandler;
    }

    private TouchHandler mTouchHandler;
}
