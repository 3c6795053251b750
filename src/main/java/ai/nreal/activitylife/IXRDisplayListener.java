/*
 * Listener for an XR display being added with its size, or removed by id.
 */
package ai.nreal.activitylife;

public interface IXRDisplayListener {
    void onXRDisplayAdded(int displayId, int width, int height);
    void onXRDisplayRemoved(int displayId);
}
