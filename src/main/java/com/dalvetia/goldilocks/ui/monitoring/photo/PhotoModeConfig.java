/*
 * Immutable flags telling the photo panel which parts to offer for a camera model: the preview,
 * capture settings and info. Only two shared instances exist, and forCameraModel picks between
 * them.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo;

import com.dalvetia.goldilocks.models.camera.CameraModel;

public final class PhotoModeConfig {

    private final boolean preview;
    private final boolean settings;
    private final boolean info;

    private static final PhotoModeConfig DEFAULT_CONFIG = new PhotoModeConfig(true, true, false);
    private static final PhotoModeConfig REDEDGE_CONFIG = new PhotoModeConfig(false, false, true);

    private PhotoModeConfig(boolean preview, boolean settings, boolean info) {
        this.preview = preview;
        this.settings = settings;
        this.info = info;
    }

    /**
     * Returns the photo panel configuration for the given camera model
     */
    public static PhotoModeConfig forCameraModel(CameraModel cameraModel) {
        // UX11_RedEdge_M gets info without preview or settings, and every other model gets preview
        // and settings without info. A null model throws a NullPointerException at the switch.
        switch (cameraModel) {
            case UX11_RedEdge_M:
                return REDEDGE_CONFIG;
            default:
                return DEFAULT_CONFIG;
        }
    }

    public boolean getPreview() {
        return preview;
    }

    boolean getSettings() {
        return settings;
    }

    public boolean getInfo() {
        return info;
    }
}
