/*
 * Pairs a name with an UploadStatus value, both set once in the constructor and only read after
 * that.
 */
package com.dalvetia.goldilocks.models.flight;

import com.dalvetia.goldilocks.logupload.UploadStatus;

public final class NamedPoint {
    private final String name;
    private final UploadStatus point;

    public NamedPoint(String name, UploadStatus point) {
        this.name = name;
        this.point = point;
    }

    public String getName() {
        return name;
    }

    public UploadStatus getPoint() {
        return point;
    }
}
