package com.dalvetia.goldilocks.models.flight;

import java.util.Date;

/**
 * One line of the missions list: the mission row with its flight counts, read without loading the
 * zones and flights of the mission (MissionDao.listMissions).
 */
public class MissionSummary {

    private final String id;
    private final String name;
    private final String notes;
    private final Date dateCreated;
    private final Date dateLastModified;
    private final int flightCount;
    private final int completedFlightCount;

    /**
     * @param flightCount          number of flights of the mission
     * @param completedFlightCount number of those flights that have been flown
     */
    public MissionSummary(String id, String name, String notes, Date dateCreated, Date dateLastModified,
                          int flightCount, int completedFlightCount) {
        this.id = id;
        this.name = name;
        this.notes = notes;
        this.dateCreated = dateCreated;
        this.dateLastModified = dateLastModified;
        this.flightCount = flightCount;
        this.completedFlightCount = completedFlightCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * The date the list shows and sorts on: the last change of the mission's name or notes, which
     * is its creation date until it is first edited.
     */
    public Date getDate() {
        return dateLastModified != null ? dateLastModified : dateCreated;
    }

    /**
     * Number of flights of the mission.
     */
    public int getFlightCount() {
        return flightCount;
    }

    /**
     * Number of flights flown, completed or not.
     */
    public int getCompletedFlightCount() {
        return completedFlightCount;
    }
}
