/*
 * Writes a SafDocument as pretty-printed JSON to a given file, then logs its header fields and its
 * 3G and wifi IP addresses under the UAV category.
 */
package com.dalvetia.goldilocks.models.saf;

import com.dalvetia.goldilocks.logging.LogManager;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class GsonSafSaver implements SafSaver {
    @Override
    public void save(SafDocument document, File file) {
        // FileWriter creates the file or truncates an existing one, and it is closed only when the
        // try block ends, which is after the log line has been written.
        try (FileWriter fw = new FileWriter(file)) {
            new GsonBuilder().setPrettyPrinting()
                    .create().toJson(document, fw);

            // Runs only after toJson returns. A missing 3G or wifi entry is logged as a null ip.
            LogManager.getInstance().log("SafEncoderJson", LogManager.LogCategory.UAV, "Saving SAF: systemname " + document.getSystemName() + " - description " + document.getDescription()
                    + " - creationauthor " + document.getCreationAuthor()
                    + " - creationdate " + document.getCreationDate()
                    + " - partnumber " + document.getPartNumber()
                    + " - serialnumber " + document.getSerialNumber()
                    + " - systemusage " + document.getSystemUsage()
                    + " - version " + document.getVersion()
                    + " - 3G ip " + (document.find3gAccess() == null ? null : document.find3gAccess().getIpAddress())
                    + " - wifi ip " + (document.findWifiAccess() == null ? null : document.findWifiAccess().getIpAddress()));
        } catch (IOException e) {
            // An IOException from opening or writing is printed and swallowed, so the caller gets
            // no signal that the save failed.
            e.printStackTrace();
        }
    }
}
