package com.dalvetia.goldilocks.models.database.dao;

import com.dalvetia.goldilocks.models.flight.MissionSummary;
import com.dalvetia.goldilocks.models.flight.Project;

import java.util.List;

/**
 * Storage contract for missions keyed by string ids. findMission returns the full mission;
 * listMissions returns only summaries.
 */
public interface MissionRepository {

    /**
     * Loads a full Mission.
     */
    Project findMission(String missionId);

    /**
     * Loads a quick summary of all missions.
     */
    List<MissionSummary> listMissions();

    /**
     * Inserts a Mission in the database.
     */
    void insertMission(Project mission);

    /**
     * Deletes a Mission in the database.
     */
    void deleteMission(String missionId);

    /**
     * Saves a Mission in the database.
     */
    void updateMission(Project mission);

    /**
     * Update the specified fields.
     * @param id: Id of the mission to update
     * @param name: New name of the mission
     * @param notes: New notes of the mission
     */
    void updateMissionFields(String id, String name, String notes);
}
