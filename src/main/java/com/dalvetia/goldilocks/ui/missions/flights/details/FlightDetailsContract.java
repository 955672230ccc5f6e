/*
 * Declares the two sides of the flight details screen. DetailsView lists what the screen can
 * render: flight values, a loading state, dialogs, checked, locked, visible and enabled states,
 * errors, messages, the geofence and the part catalog. Presenter lists the lifecycle and user
 * events the screen forwards, and it also carries AppUpdateCallback's methods. Only signatures
 * live here, so call order and threading depend on the implementations.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;

import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.NamedEntity;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.models.session.PartCatalog;

import java.util.List;

public interface FlightDetailsContract {

    /**
     * Most render methods take the whole Flight rather than single values, so each implementation
     * picks the fields it displays.
     */
    interface DetailsView {
        void showFlight(Flight flight);

        void showOverlap(Flight flight);

        void showLoading();
        void hideLoading();

        void showGsd(Flight flight);

        void showAltitude(Flight flight);
        void showMargin(Flight flight);

        void showIndex(int index);
        void showCaptureTime(Flight flight);
        void showSurfaceArea(Flight flight);
        void showFlightPath(Flight flight);

        /**
         * The flag tells the implementation whether the entity being shown in the dialog is a
         * landing strip.
         */
        void showDialog(String title, NamedEntity entity, boolean isLandingStrip);
        void setChecked(boolean isChecked);
        void setLocked(boolean isLocked);
        void showError();
        void showPartCatalog(PartCatalog session);
        void showScale(float value);
        void setVisible(boolean isVisible);
        void showGeofence(GeofenceZone geofenceZone);
        void showFlightSummary(Flight flight);
        void showMessage(String message);

        void setEnabledState(boolean isEnabled);
    }

    /**
     * The start, resume, pause, stop and destroy hooks follow the screen's lifecycle. The
     * remaining methods report user actions such as selecting, adding, removing, editing,
     * confirming or cancelling.
     */
    interface Presenter extends AppUpdateCallback {

        void onStart();
        void onResume();
        void onPause();

        void onRefresh();

        void onSave();

        void onTitleEdited(String title);

        void onStop();
        void onDestroy();

        void onPointSelected(GeoTiffRaster result);
        void onLandingStripSelected(LandingStrip landingStrip);
        void onTakeoffSelected(Takeoff takeoff);
        void onFlightSelected(Flight flight);
        void onNameChanged(String newName);
        void onContextChanged(Context context);

        void onAddLandingStrip();
        void onAddTakeoff();

        void onContextReady(Context context);

        /**
         * Of the methods declared here, getName and getPoints are the only ones that return a
         * value; every other one is a void notification.
         */
        String getName();
        List<GeoTiffRaster> getPoints();

        void onLandingStripRemoved(LandingStrip landingStrip);

        void onDelete();
        void onEdit();

        void onCancel();
        void onConfirm();

        void onRemoveClicked();
        void onIndexSelected(int newIndex);

        void onClear();
    }
}
