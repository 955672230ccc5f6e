// Stand-in for com.mapbox.mapboxsdk.LibraryLoader of the Mapbox Maps SDK for Android (not served): the app
// installs its own loader for the SDK's native renderer; the stand-in renders nothing natively, so it only
// keeps the loader it is given.
package com.mapbox.mapboxsdk;

/**
 * Loads the native library of the map renderer. The application replaces the default loader with its own
 * through {@link #setLibraryLoader(LibraryLoader)}.
 */
public abstract class LibraryLoader {

    private static LibraryLoader loader;

    /**
     * Sets the loader used for the renderer's native library.
     *
     * @param libraryLoader the loader to use from now on
     */
    public static void setLibraryLoader(LibraryLoader libraryLoader) {
        loader = libraryLoader;
    }

    /**
     * Loads a native library by name.
     *
     * @param name the library name, as given to {@link System#loadLibrary(String)}
     */
    public abstract void load(String name);
}
