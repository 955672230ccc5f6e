/*
 * Picks the first enabled camera from a controller model and posts a SensorEvent for it, or one
 * with a null camera when none is enabled. After setCameraList registers it on the EventBus, each
 * SensorSettings update that is the same instance as the active camera reposts the event. If no
 * camera is active yet, an incoming update can become active without posting anything. detach
 * unregisters the tracker and forgets the camera.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.settings;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.camera.SensorSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SensorTracker {

    public static class SensorEvent {

        public SensorSettings camera;


        /*package-local*/SensorEvent(SensorSettings cam) {
            camera = cam;
        }
    }


    private SensorSettings activeCamera;

    /**
     * A camera qualifies only when it is non-null and enabled.
     */
    private final SensorFilter filter = SensorTracker::isAvailable;


    SensorTracker() {

    }

    private static boolean isAvailable(SensorSettings cam) {
        return cam != null && cam.isEnabled();
    }

    /*package-local*/
    void setCameraList(CtuModel model) {
        // Reset first so the scan below picks afresh; a null model returns early, without posting
        // or registering.
        activeCamera = null;

        if (model == null) {
            return;
        }

        for (int i = 0; i < model.getControllerCount(); i++) {
            considerCamera(model.getController(i));
        }

        postActiveCameraEvent();

        // The check avoids registering twice, which EventBus rejects with an exception, when
        // setCameraList runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (!model.isActive()) {
            model.requestStop();
        }
    }

    /*package-local*/
    void detach() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        activeCamera = null;
    }

    /*package-local*/
    SensorSettings getActiveCamera() {
        return activeCamera;
    }


    private void considerCamera(SensorSettings cam) {
        // The first qualifying camera wins, and later ones are ignored while one is active.
        if (activeCamera == null && filter.isIn(cam)) {
            activeCamera = cam;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SensorSettings model) {

        if (model == null) {
            return;
        }
        if (activeCamera == null) {
            considerCamera(model);
            return;
        }
        // Compared by identity, so only updates to the same SensorSettings instance repost the
        // event.
        if (activeCamera == model) {
            postActiveCameraEvent();
        }
    }

    private void postActiveCameraEvent() {
        EventBusHelper.post(new SensorEvent(activeCamera));
    }




    public interface SensorFilter {

        boolean isIn(SensorSettings cam);
    }

}
