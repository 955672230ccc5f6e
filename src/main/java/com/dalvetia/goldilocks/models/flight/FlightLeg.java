/*
 * Pairs a leg id with a start and an end UploadStatus, each with an int flag. All values are set
 * once in the constructor and only read after that.
 */
package com.dalvetia.goldilocks.models.flight;

import com.dalvetia.goldilocks.logupload.UploadStatus;

public final class FlightLeg {
    private final String legId;
    private final UploadStatus start;
    private final int startFlag;
    private final UploadStatus end;
    private final int endFlag;

    public FlightLeg(String legId, UploadStatus start, int startFlag, UploadStatus end, int endFlag) {
        this.legId = legId;
        this.start = start;
        this.startFlag = startFlag;
        this.end = end;
        this.endFlag = endFlag;
    }

    public UploadStatus getStart() {
        return start;
    }

    public int getStartFlag() {
        return startFlag;
    }

    /**
     * Any nonzero value counts as a flag, negative values included; the same rule holds for
     * hasEndFlag.
     */
    public boolean hasStartFlag() {
        return startFlag != 0;
    }

    public UploadStatus getEnd() {
        return end;
    }

    public int getEndFlag() {
        return endFlag;
    }

    public boolean hasEndFlag() {
        return endFlag != 0;
    }
}
