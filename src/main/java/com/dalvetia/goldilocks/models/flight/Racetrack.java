/*
 * Models a racetrack area: centre position, heading, rotation direction, width, length and height,
 * built from mission area messages or restored from a Parcel. Dimensions default to the
 * FlightTelemetry singleton's values. Heading changes are clamped, logged and announced to
 * registered listeners. The class also serves as a reflex event that RacetrackReflexProvider
 * compares against, and as a reflex listener that stops the executor when a reflex finishes.
 */
package com.dalvetia.goldilocks.models.flight;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.msg.HpMessage;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.models.scheduling.ReflexExecutor;
import com.dalvetia.goldilocks.models.scheduling.ReflexListener;

import java.util.ArrayList;
import java.util.List;

public class Racetrack implements Parcelable, ReflexListener, ReflexExecutor.ReflexEvent {
    private List<Listener> listeners;
    private GeoPosition position = null;
    private float heading = 0;
    private FlightConstants.RotationDirection direction = FlightConstants.RotationDirection.CW;
    private float width;
    private float length;
    private float height;
    private boolean fromMission;

    public interface Listener {
        void onChanged();
    }

    /**
     * Loads default dimensions from FlightTelemetry and leaves position null. Both the message
     * constructor and the parcel creator start here, then overwrite what they set.
     */
    private Racetrack() {
        FlightTelemetry flightTelemetry = FlightTelemetry.getInstance();
        width = flightTelemetry.getWidth();
        length = flightTelemetry.getLength();
        height = flightTelemetry.getHeight();
        fromMission = false;
        listeners = new ArrayList<>();
    }

    private Racetrack(double lng, double lat, float hdg, float len, float wth, float ht, FlightConstants.RotationDirection dir) {
        this();
        // Areas of type 3 are placed as given; others are shifted sideways by half their width
        if (ht != 3f) {
            double headingRad = Math.toRadians(hdg);
            double offsetEast = (Math.cos(headingRad) * (wth * 0.5));
            double offsetNorth = (-Math.sin(headingRad) * (wth * 0.5));

            if (dir == FlightConstants.RotationDirection.CCW) {
                offsetEast *= -1;
                offsetNorth *= -1;
            }

            // Converts the metre offsets to degrees using a 6378137 m radius. The longitude offset
            // is divided by cos(latitude) because longitude degrees shrink toward the poles. At
            // the equator, 50 m east is about 0.00045°.
            double latOffset = Math.toDegrees(offsetNorth / 6378137.0);
            double lngOffset = Math.toDegrees(offsetEast / 6378137.0) / Math.cos(Math.toRadians(lat));
            position = new GeoPosition(lat + latOffset, lng + lngOffset);
        } else {
            position = new GeoPosition(lat, lng);
        }
        // Goes through setHeading so the value is clamped, logged and sent to listeners. ht only
        // chooses the branch above, and height keeps its telemetry default.
        setHeading(hdg);
        direction = dir;
        width = wth;
        length = len;
    }

    public static Racetrack fromMessage(HpMessage.HpAreaPayload area) {
        // Longitude is passed before latitude to match the private constructor's parameter order.
        // fromMessageAlt does the same for the box payload type.
        Racetrack racetrack = new Racetrack(area.longitude, area.latitude, area.heading, area.length,
                area.width, area.type, area.rotation);
        racetrack.fromMission = true;
        return racetrack;
    }


    public static Racetrack fromMessageAlt(HpMessage.HpBoxPayload area) {
        Racetrack racetrack = new Racetrack(area.longitude, area.latitude, area.heading, area.length,
                area.width, area.type, area.rotation);
        racetrack.fromMission = true;
        return racetrack;
    }

    @Override
    public void onReflexFinished(ReflexExecutor executor) {
        // Stops the executor as soon as it reports that its reflex finished.
        executor.stop();
    }

    @Override
    public void onReflexError(ReflexExecutor executor, String message) {

    }

    /**
     * Positions count as the same when the flat-earth distance is under 2 m. Heading, direction,
     * width and length must match exactly, and height and fromMission are ignored.
     */
    public boolean matches(Racetrack racetrack) {
        if (racetrack == null) return false;
        return position.distanceTo(racetrack.position) < 2
                && (heading == racetrack.heading)
                && (direction == racetrack.direction)
                && (width == racetrack.width)
                && (length == racetrack.length);
    }

    public float getWidth() {
        return width;
    }

    public float getLength() {
        return length;
    }


    public float getHeading() {
        return heading;
    }

    public void setHeading(float h) {
        // Clamps rather than wraps, so 270 becomes 180 and -200 becomes -180.
        heading = Math.max(Math.min(h, 180f), -180f);
        LogManager.getInstance().log("Racetrack", LogManager.LogCategory.UI, "Setting heading to " + heading);
        notifyListeners();
    }

    public FlightConstants.RotationDirection getDirection() {
        return direction;
    }


    public GeoPosition getPosition() {
        return position;
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onChanged();
        }
    }

    @Override
    public int describeContents() { return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // readFromParcel reads these fields back in exactly this order. Listeners are not written,
        // so a restored instance starts with an empty list.
        out.writeParcelable(position, flags);
        out.writeFloat(heading);
        out.writeSerializable(direction);
        out.writeFloat(width);
        out.writeFloat(length);
        out.writeFloat(height);
        out.writeInt(fromMission? 1: 0);
    }

    private void readFromParcel(Parcel in) {
        position = in.readParcelable(GeoPosition.class.getClassLoader());
        heading = in.readFloat();
        direction = (FlightConstants.RotationDirection) in.readSerializable();
        width = in.readFloat();
        length = in.readFloat();
        height = in.readFloat();
        // fromMission travels as an int: 1 for true, 0 for false.
        fromMission = in.readInt() == 1? true: false;
    }


    public static final Parcelable.Creator<Racetrack> CREATOR = new Parcelable.Creator<Racetrack>() {
        public Racetrack createFromParcel(Parcel in) {
            Racetrack racetrack = new Racetrack();
            racetrack.readFromParcel(in);
            return racetrack;
        }

        public Racetrack[] newArray(int size) {
            return new Racetrack[size];
        }
    };

}
