/*
 * Event carrying a picture file deleted while purging, posted on the event bus by
 * PictureFileStore.
 */
package com.dalvetia.goldilocks.models.picture;

import java.io.File;

public class PictureFileDeleted
{
    private final File m_file;

    public PictureFileDeleted(File file)
    {
        m_file = file;
    }

    public File getFile()
    {
        return m_file;
    }
}
