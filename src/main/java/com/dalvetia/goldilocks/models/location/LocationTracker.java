package com.dalvetia.goldilocks.models.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.msg.GsMessage;
import com.dalvetia.goldilocks.models.msg.HealthStatus;
import com.dalvetia.goldilocks.models.msg.ModemInfo;
import com.dalvetia.goldilocks.models.msg.StatusTypes;
import com.dalvetia.goldilocks.models.msg.StringMsg;
import com.dalvetia.goldilocks.models.scheduling.MessageScheduler;
import com.dalvetia.goldilocks.models.session.OptionalText;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest ground station data from onMessage and keeps scheduling GS-200 acknowledgements
 * while no route id is held.
 */
public class LocationTracker {
    private final LocationManager locationManager;

    private MessageScheduler session;

    private final List<ModemInfo> messages = new ArrayList<>();
    private GeoPosition destination;
    private OptionalText routeConfig;
    private String lastToken;

    private StatusTypes.BatteryInfo status;
    private HealthStatus info;
    private GpsFix fix;

    public LocationTracker() {
        locationManager = (LocationManager) GoldilocksApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        session = new MessageScheduler();
        routeConfig = new OptionalText();
        fix = GpsFix.empty();
    }

    /**
     * A cancelled scheduler is replaced by a new one that keeps the old interval; start is then
     * called in either case.
     */
    public void restartSession() {
        if (session.isCancelled()) {
            long beat = session.getInterval();
            session = new MessageScheduler();
            session.setInterval(beat);
        }
        session.start();
    }

    public void stop() {
        // stop sending GS msgs
        if (session != null)
            session.cancel();
        // reset route data
        routeConfig.setValue(null);
        // Empty after stop, while it stays null until the first GS-200 arrives.
        lastToken = "";
    }

    public void onMessage(GsMessage message) {

        if (message == null)
            return;

        // logic for message's response
        boolean notify = true;
        switch (message.getNumber()) {
            case 3: // GS-3: ModemInfo
                // update sensor data
                applyMessages((GsMessage.StationInfo) message.payload);
                break;

            case 5: // GS-5: GNSS & battery data
                // update info on position of ground station
                applyStatus((GsMessage.StationStatus) message.payload);
                break;

            case 200: // GS-200: Route ID and route name
                // Example: "12 Alpha T7" gives route id "12" and token "T7"; with a single word it
                // is both id and token.
                String[] data = ((StringMsg) message.payload).text.trim().split(" ");
                if (data.length != 0) {
                    // sent route id and route name
                    routeConfig = new OptionalText(data[0]);
                    // keep the token unchanged
                    lastToken = data[data.length - 1];
                }
                // Same type and number as the message sendAck schedules, so the pending
                // acknowledgement is withdrawn once the route arrives.
                session.cancelMessage(message.getType(), message.getNumber());
                break;

            default:
                // Unknown numbers post no event but still reach the acknowledgement check below.
                notify = false;
                break;
        }

        // Runs for every non-null message, known or not, so each one schedules another GS-200
        // until a route id is held.
        if (!routeConfig.hasValue())
            sendAck();

        // notify android framework of changes
        if (notify)
            EventBusHelper.post(this);
    }

    /**
     * Forgets the station identification, so the next GS message schedules the GS-200 request
     * again and the station version and serial are read anew.
     */
    public void reconnect() {
        routeConfig.setValue(null);
    }

    /**
     * All GS-5 fields are replaced together; the satellite count becomes the fix status and hdop
     * its accuracy.
     */
    private void applyStatus(GsMessage.StationStatus data) {
        this.destination = new GeoPosition(data.latitude, data.longitude);
        this.status = data.mainBattery;
        this.info = data.gnssState.getTemperatureLevel();
        this.fix = GpsFix.of(data.satellites, data.hdop, data.gnssState.hasWarning(), data.gnssState.hasAlert());
    }

    private void applyMessages(GsMessage.StationInfo data) {
        // clear all existing messages and add the messages from this batch
        messages.clear();
        // Null entries are dropped, so the list can be shorter than the batch.
        for (ModemInfo msg : data.getSensors()) {
            if (msg == null)
                continue;
            messages.add(msg);
        }
    }

    /**
     * Send ACK of route to ground station
     */
    private void sendAck() {
        session.schedule(new GsMessage(200));
    }

    /**
     * The live list, cleared and refilled on every GS-3.
     */
    public List<ModemInfo> getMessages() {
        return messages;
    }

    public GeoPosition getDestination() {
        return destination;
    }

    public OptionalText getStationVersion() {
        return routeConfig;
    }

    public String getSsid() {
        return lastToken;
    }

    public StatusTypes.BatteryInfo getStatus() {
        return status;
    }

    public HealthStatus getInfo() {
        return info;
    }

    public GpsFix getGpsFix() {
        return fix;
    }

    /**
     * Returns the last known location with the smallest accuracy value among enabled providers, or
     * null if none has one; providers that throw are skipped.
     */
    public Location getBestLocation() {
        Location result = null;

        // iterate through all enabled providers, keeping
        // the most accurate last known location.
        List<String> matchingProviders = this.locationManager.getProviders(true);
        for (String provider : matchingProviders) {
            Location location = null;
            try {
                location = this.locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                // location isn't accessible
            }
            // A smaller accuracy value is a tighter radius, so it wins; on a tie the earlier
            // provider is kept.
            if (location != null && (result == null || location.getAccuracy() < result.getAccuracy())) {
                result = location;
            }
        }
        return result;
    }
}
