/*
 * Callbacks fired by FloatingManager after the floating view is shown, dismissed or tapped.
 */
package ai.nreal.activitylife;

/**
 * 悬浮窗隐藏、显示和点击的回调
 */

public interface IFloatingManagerCallback {
    void onFloatingViewShown();
    void onFloatingViewDismissed();
    void onFloatingViewClicked();
}
