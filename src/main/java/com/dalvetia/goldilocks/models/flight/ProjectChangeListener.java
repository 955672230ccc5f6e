/*
 * Callback that receives Project.getSummary's box, possibly null, after project items change.
 */
package com.dalvetia.goldilocks.models.flight;

public interface ProjectChangeListener {
    void onChange(BoundingBox bb);
}
