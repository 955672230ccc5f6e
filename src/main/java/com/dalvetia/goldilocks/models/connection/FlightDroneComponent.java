/*
 * Keeps a drone-reported waypoint list in step with incoming messages, on top of WaypointList's
 * storage and length tracking. A point-list message whose first index is 0 wipes the list and the
 * current index. Each chunk is appended only when its first index equals the current size, so
 * chunks must arrive in order. A message numbered 5 carrying a single float, or a common telemetry
 * message passed to updateIndex, sets the current waypoint index, which stays -1 until one
 * arrives.
 */
package com.dalvetia.goldilocks.models.connection;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.SingleFloatMsg;
import com.dalvetia.goldilocks.models.msg.WaypointMsg;

import java.util.List;

public class FlightDroneComponent extends WaypointList {
    private int currentIndex;

    public FlightDroneComponent() {
        currentIndex = -1;
        autoSort = false;
    }

    public FlightDroneComponent(List<GeoPoint> waypoints) {
        super(waypoints);
        currentIndex = -1;
    }

    /**
     * Null messages are ignored, as are messages whose payload is neither a point list nor a
     * number-5 single float.
     */
    public void onMessage(WaypointMsg waypoint) {
        if (waypoint == null) {
            return;
        }
       if(waypoint.payload instanceof WaypointMsg.PointList) {
           WaypointMsg.PointList points = (WaypointMsg.PointList)waypoint.payload;
           if (points.indexFirstPoint == 0) {
               clear();
               currentIndex = -1;
           }
           loadWaypoints(points);
       }else if (waypoint.getNumber() == 5 && waypoint.payload instanceof SingleFloatMsg) {
           SingleFloatMsg message =(SingleFloatMsg)waypoint.payload;
            // Rounds to the nearest index, so a value of 2.6 selects waypoint 3.
            currentIndex = Math.round(message.value);
        }
    }

    public boolean updateIndex(GxMessage.GxCommon commonMessage) {
        boolean update = false;
        if (commonMessage == null) {
            return false;
        }
        // A repeated index leaves the state alone and returns false, so only real changes report
        // true.
        if (currentIndex != commonMessage.missionWp) {
            update = true;
            currentIndex = commonMessage.missionWp;
        }

        return update;
    }

    public int getIndex() {
        return currentIndex;
    }

    public void removeWaypoint(GeoPoint point) {
        // Removes from the live base list and recomputes the total length.
        getWaypoints().remove(point);
        recalculateLength();
    }

    private void loadWaypoints(WaypointMsg.PointList points) {
        // A gap or overlap, such as a chunk starting at 10 while 8 points are held, is logged and
        // the whole chunk is dropped.
        if (points.indexFirstPoint != getSize()) {
            LogManager.getInstance().log("FlightDroneComponent", LogManager.LogCategory.ERROR, "Unexpected message - bad index");
            return;
        }
        for (WaypointMsg.GeoPoint point : points.points) {
            GeoPoint geoPoint = new GeoPoint(point.lat, point.lon, point.height, FlightPointType.fromFlightPointTypeForUAV(point.type));
            addWaypoint(geoPoint);
        }
        recalculateLength();
    }
}
