/*
 * Called on the main thread only after saveData succeeds, never after a failed request.
 */
package jc.tools;

/**
 * Told by AppManager.requestData once new app data is stored.
 */
public interface UpdateListener {
    void onDataUpdated();
}
