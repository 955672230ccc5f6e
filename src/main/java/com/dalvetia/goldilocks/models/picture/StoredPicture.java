package com.dalvetia.goldilocks.models.picture;

import java.io.File;

public class StoredPicture {

    private final File m_file;
    private final boolean m_compressed;

    /**
     * listPictures and PictureReader pass the calibration flag as compressed, so isCompressed
     * reports calibration rather than compression.
     */
    StoredPicture(File file, boolean compressed) {
        m_file = file;
        m_compressed = compressed;
    }

    public File getFile() {
        return m_file;
    }

    /**
     * Indicate whether the picture is a calibration picture or an in-flight picture.
     *
     * @return true if Calibration picture - false if in-flight picture.
     */
    public boolean isCompressed() {
        return m_compressed;
    }
}
