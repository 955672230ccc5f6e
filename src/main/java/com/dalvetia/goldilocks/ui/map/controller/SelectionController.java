/*
 * Routes a selected geofence to one of two editors. Circle-mode zones go to the marker drag
 * controller after the polygon editor is released; other zones go to the polygon editor after the
 * drag controller is detached, so only one editor holds the zone at a time. deselect releases both
 * editors and forgets the zone, and does nothing when nothing is selected.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import com.dalvetia.goldilocks.models.zone.GeofenceZone;

class SelectionController {

    private PolygonPointEditor pathHandler;
    private MarkerDragController dragController;
    private GeofenceZone selected;

    SelectionController(PolygonPointEditor pathHandler, MarkerDragController dragController) {
        this.pathHandler = pathHandler;
        this.dragController = dragController;
    }

    void select(GeofenceZone geofence) {

        selected = geofence;

        if (selected.isCircleMode()) {
            pathHandler.release();
            dragController.attach(selected);
        } else {
            dragController.detach();
            pathHandler.setPolygon(selected);
        }

    }

    void deselect() {
        if (selected == null) return;
        pathHandler.release();
        dragController.detach();
        selected = null;
    }

}
