/*
 * Pairs a target position with an anchor position derived from it in create; both are immutable
 * after construction. isHit tests a screen touch against the anchor, not the target, using the
 * map's current projection.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import android.graphics.PointF;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class HandlePoint {

  private final GeoPosition anchor;
  private final GeoPosition target;

  private HandlePoint(GeoPosition anchor, GeoPosition target) {
    this.anchor = anchor;
    this.target = target;
  }

  public static HandlePoint create(GeoPosition target, float offset) {
    GeoPosition anchor = GeoUtils.offsetPosition(target, 225, offset);
    return new HandlePoint(anchor, target);
  }

  GeoPosition getAnchor() {
    return anchor;
  }

  GeoPosition getTarget() {
    return target;
  }

  /**
   * The anchor is projected on every call, so hits follow pan and zoom; a touch exactly
   * touchRadius pixels away still counts as a hit.
   */
  public boolean isHit(MapboxMap map, float screenX, float screenY) {
    PointF anchorScreenLocation = map.getProjection().toScreenLocation(anchor.toLatLng());
    PointF screenLocation = new PointF(screenX, screenY);
    double distance = GeoUtils.pixelDistance(anchorScreenLocation, screenLocation);
    return distance <= MapConstants.Dimens.touchRadius;
  }
}
