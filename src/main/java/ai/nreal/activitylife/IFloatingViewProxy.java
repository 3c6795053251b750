/*
 * Operations FloatingManager delegates to create, show, hide and destroy its floating view.
 */
package ai.nreal.activitylife;

import android.view.View;

public interface IFloatingViewProxy {
    View CreateFloatingView();
    void Show();
    void Hide();
    void DestroyFloatingView();
}
