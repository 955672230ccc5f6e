/*
 * Event-bus message pairing a profile kind, REACHABLE or FULL, with the state of its elevation
 * computation.
 */
package com.dalvetia.goldilocks.download;

public class ElevationStatusEvent {

    public enum Status {
        CLEAR,
        NO_DATA,
        BUILDING,
        FINISHED
    }
    public enum ProfileType {
        REACHABLE,
        FULL
    }
    public final ProfileType type;
    public final Status status;

    public ElevationStatusEvent(ProfileType type, Status status) {
        this.type = type;
        this.status = status;
    }

}
