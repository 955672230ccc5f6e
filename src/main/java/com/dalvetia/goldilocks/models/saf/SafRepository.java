/*
 * Stores one SAF file per system name in the SAF files directory, building each path as the
 * directory, "/", the name and ".saf". Reading and writing go to the Gson loader and saver chosen
 * in create.
 */
package com.dalvetia.goldilocks.models.saf;

import com.dalvetia.goldilocks.helpers.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SafRepository {
    private final SafLoader reader;
    private final SafSaver writer;

    public static SafRepository create() {
        return new SafRepository(new GsonSafLoader(), new GsonSafSaver());
    }

    private SafRepository(SafLoader l, SafSaver s) {
        reader = l;
        writer = s;
    }

    public void save(SafDocument d) {
        // Saving a document whose system name already has a file overwrites that file; for
        // example, system name "alpha" is written to the directory's alpha.saf.
        writer.save(d, new File(FileHelper.getSafFilesDirectory() + "/" + d.getSystemName() + ".saf"));
    }

    public void delete(String systemName) {
        // The boolean returned by delete is ignored, so deleting a missing file has no visible
        // effect.
        new File(FileHelper.getSafFilesDirectory() + "/" + systemName + ".saf").delete();
    }

    public SafDocument load(String systemName) {
        return reader.load(new File(FileHelper.getSafFilesDirectory() + "/" + systemName + ".saf"));
    }

    public List<SafDocument> loadAll() {
        List<SafDocument> ret = new ArrayList<>();

        for (File file : FileHelper.listMatchingFiles(FileHelper.getSafFilesDirectory(), ".saf", true)) {
            // A file that the loader cannot read adds null to the list instead of being skipped.
            ret.add(reader.load(file));
        }

        return ret;
    }
}
