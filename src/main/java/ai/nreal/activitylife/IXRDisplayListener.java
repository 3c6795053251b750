package ai.nreal.activitylife;

public interface IXRDisplayListener {
    /**
     * Listener for XR displays being added and removed.
     */
    void onXRDisplayAdded(int displayId, int offsetX, int offsetY);
    void onXRDisplayRemoved(int displayId);
}
