/*
 * Package-private contract for writing a SafDocument to a given file.
 */
package com.dalvetia.goldilocks.models.saf;

import java.io.File;

interface SafSaver {
    void save(SafDocument document, File file);
}
