package com.dalvetia.goldilocks.updates;

import com.dalvetia.goldilocks.updater.AppUpdater;

import java.util.regex.Pattern;

/**
 * File-name patterns of the assets the update server lists, read by ReleaseAsset.
 */
public final class ReleasePatterns {

    /**
     * Name of the app's APK asset: group 1 is the version label, group 2 the build number. It is
     * the pattern AppUpdater declares, so the updater and the release assets match the same names.
     */
    public static final Pattern APK_NAME_PATTERN = AppUpdater.APK_NAME_PATTERN;

    private ReleasePatterns() {
    }
}
