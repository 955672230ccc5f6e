/*
 * Receives the total bytes read so far, the expected length and whether reading has finished.
 */
package com.dalvetia.goldilocks.updater;

public interface ProgressListener {
    void update(long bytesRead, long contentLength, boolean done);
}
