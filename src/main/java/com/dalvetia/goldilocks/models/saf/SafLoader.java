/*
 * Package-private contract for reading one SAF file into a SafDocument.
 */
package com.dalvetia.goldilocks.models.saf;

import java.io.File;

interface SafLoader {
    SafDocument load(File file);
}
