/*
 * Callback interface announcing that the app is ready.
 */
package com.dalvetia.goldilocks;

public interface AppUpdateCallback {
    void onAppReady();
}
