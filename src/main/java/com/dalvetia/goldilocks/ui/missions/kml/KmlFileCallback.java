/*
 * Base class for receivers of a chosen KML file; it keeps a fixed request code, set at
 * construction, alongside the abstract onFileSelected hook.
 */
package com.dalvetia.goldilocks.ui.missions.kml;

import java.io.File;

public abstract class KmlFileCallback {
    private final int requestCode;

    protected KmlFileCallback(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode(){
        return requestCode;
    }

    protected abstract void onFileSelected(File file);
}
