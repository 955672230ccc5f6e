package com.dalvetia.goldilocks.models.zone;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.msg.PositionMsg;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;

import java.util.ArrayList;
import java.util.List;

/**
 * Takeoff area class.
 * <p>
 * This class represents the 'square' area used for takeoff.
 */
public class Takeoff extends Zone {

    /**
     * Parameterless constructor.
     */
    private Takeoff() {
        // Width defaults to 20. Offset and altitude come from the FlightTelemetry singleton.
        this.center = null;
        this.heading = 0f;
        this.enabled = true;
        FlightTelemetry telemetry = FlightTelemetry.getInstance();
        this.offset = telemetry.getTakeoffOffset();
        this.width = 20f;
        this.altitude = telemetry.getTakeoffAltitude();
        this.listeners = new ArrayList<>();
    }

    /**
     * Unmarshall values from a parcel.
     *
     * @param in The parcel.
     */
    private Takeoff(Parcel in) {
        // Read order must match writeToParcel. Altitude, valid and fromMessage are not in the
        // parcel and keep their field defaults.
        super(in);
        this.center = in.readParcelable(GeoPosition.class.getClassLoader());
        this.heading = in.readFloat();
        this.enabled = in.readInt() == 1;
        this.offset = in.readFloat();
        this.width = in.readFloat();
        this.listeners = new ArrayList<>();
    }

    /**
     * Takeoff constructor.
     *
     * @param src Takeoff to clone.
     */
    public Takeoff(Takeoff src) {
        // this() loads the telemetry defaults first; altitude keeps that value rather than the
        // source's. Listeners are not copied, and fromMessage starts false.
        this();
        setCenter(src.center);
        this.heading = src.heading;
        this.enabled = src.enabled;
        this.offset = src.offset;
        this.width = src.width;
    }

    /**
     * Other construtor
     *
     * @param gps_pos initial center of the zone
     */
    public Takeoff(GeoPosition gps_pos) {
        this();
        setCenter(gps_pos);
    }


    // Operators ------------------------------------------------------------------------------- //

    /**
     * Takeoff message factory method
     *
     * @param positionMsg incoming PositionMsg.
     * @return a current object extracted from the PositionMsg.
     */
    public static Takeoff createFromMessage(PositionMsg positionMsg) {
        if ((positionMsg != null) && (positionMsg.payload instanceof PositionMsg.PositionHeading)) {
            PositionMsg.PositionHeading pos = (PositionMsg.PositionHeading) positionMsg.payload;
            Takeoff takeoff = new Takeoff();
            takeoff.center = new GeoPosition(pos.longitude, pos.latitude, 0d);
            // setHeading normalizes the heading and runs refresh().
            takeoff.setHeading(pos.heading);
            takeoff.fromMessage = true;
            return takeoff;
        }
        return null;
    }

    /**
     * Alternate Takeoff factory method.
     *
     * @param gps_pos GeoPosition of the Takeoff zone.
     * @param heading  Heading to set for takeoff.
     * @return a new Takeoff object based on the input parameters.
     */
    public static Takeoff createAt(GeoPosition gps_pos, float heading) {
        Takeoff takeoff = new Takeoff(gps_pos);
        // Assigned directly, so no normalization, validation or listener call happens here.
        takeoff.heading = heading;
        takeoff.enabled = true;
        return takeoff;
    }

    // Overrides ------------------------------------------------------------------------------- //


    @Override
    public Zone copy() {
        return new Takeoff(this);
    }

    @Override
    public GeoPosition getCenter() {
        return this.center;
    }

    @Override
    public BoundingBox getFootprint() {
        // inset(-50, 50) grows the rectangle by 50 on every side, because top (offset) is above
        // bottom (−width/2). With width 20: x from −60 to 60, y from −60 to offset + 50.
        return new BoundingBox((Iterable) getInsetCorners(50f));
    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    // Android CREATOR - Used to create a Takeoff object from a Parcel ------------------------- //
    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator() {
        public Takeoff fromParcel(Parcel in) {
            return new Takeoff(in);
        }

        public Takeoff[] newArrayOf(int size) {
            return new Takeoff[size];
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return fromParcel(in);
        }

    };

    @Override
    public ZoneType getType() {
        return ZoneType.TAKEOFF;
    }


    public void clearListeners() {
        this.listeners.clear();
    }

    public void removeListener(TakeoffListener listener) {
        listeners.remove(listener);
    }

    // Logic ----------------------------------------------------------------------------------- //

    public void addListener(TakeoffListener listener) {
        // Duplicate registrations are ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyRemoved() {
        // Listeners must not add or remove listeners from inside the callback, since the ArrayList
        // iterator would throw.
        for (TakeoffListener listener : listeners) {
            listener.onRemoved();
        }
    }

    /**
     * Interface for listeners of Takeoff events.
     */
    public interface TakeoffListener {

        void onChanged();

        void onRemoved();
    }

    /**
     * Get the central point of the Takeoff area.
     *
     * @return Location in GeoSpace.
     */
    public GeoPosition getCenterAtAltitude() {
        // The center is projected by offset along the heading, then given the configured takeoff
        // altitude.
        GeoPosition pos = GeoUtils.offsetPosition(center, offset, heading);
        return new GeoPosition(pos.getLatitude(), pos.getLongitude(), altitude);
    }

    /**
     * Returns true if the Takeoff heading is within 45 degrees of the queried bearing.
     *
     * @param queryBearing Bearing to test against Takeoff heading.
     * @return true if the bearing is within the takeoff range.
     */
    public boolean isNear(float queryBearing) {
        // True when the bearing lies within 45° either side of the normalized heading.
        float qha = GeoUtils.normalizeHeading(queryBearing);
        float tha = GeoUtils.normalizeHeading(heading);
        return GeoUtils.isWithinAngle(qha, tha, 45f);
    }

    /**
     * Return the heading of the Takeoff zone.
     *
     * @return heading of the zone.
     */
    public float getHeading() {
        return this.heading;
    }

    /**
     * Set the heading of the Takeoff zone.
     *
     * @param heading for the zone.
     */
    public void setHeading(float heading) {
        // refresh() validates and then notifies listeners.
        this.heading = GeoUtils.normalizeHeading(heading);
        refresh();
    }

    /**
     * Set the center of the takeoff zone.
     *
     * @param gps_pos for the zone.
     */
    public void setCenter(GeoPosition gps_pos) {
        // A new GeoPosition is built from latitude and longitude only, so the argument's altitude
        // is dropped and later changes to it do not move the zone.
        if (gps_pos != null) {
            LogManager.getInstance().log("Takeoff", LogManager.LogCategory.UI, "Setting center to " + gps_pos.getLatitude() + ";" + gps_pos.getLongitude());
            this.center = new GeoPosition(gps_pos.getLatitude(), gps_pos.getLongitude());
        } else {
            this.center = null;
        }
        refresh();
    }

    /**
     * Get the Takeoff's width field.
     *
     * @return Takeoff width in meters.
     */
    public float getWidth() {
        return this.width;
    }

    /**
     * Return the offset between the Takeoff area and the Takeoff safe bearing.
     *
     * @return Takeoff offset in meters.
     */
    public float getOffset() {
        return this.offset;
    }

    /**
     * Return a flag indicating whether the Takeoff is enabled.
     *
     * @return true if the takeoff is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Set the Takeoff enabled flag.
     *
     * @param enabled state to set
     */
    public void setEnabled(boolean enabled) {
        // Listeners are notified only on an actual change.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            refresh();
        }
    }

    /**
     * Apply the settings of the given FlightTelemetry record (if it is not null).
     *
     * @param telemetry FlightTelemetry to apply.
     */
    public void applyDefaults(FlightTelemetry telemetry) {
        // Center, heading and width are untouched, and no refresh() runs.
        if (telemetry != null) {
            this.offset = telemetry.getTakeoffOffset();
            this.altitude = telemetry.getTakeoffAltitude();
        }
    }

    /**
     * Generate a suitable msg for transfer.
     *
     * @return PositionMsg for the Takeoff zone.
     */
    public PositionMsg toMessage() {
        if (this.center == null) {
            return null;
        }
        PositionMsg msg = new PositionMsg(1);
        PositionMsg.PositionHeading ph = (PositionMsg.PositionHeading) msg.payload;
        ph.longitude = this.center.getLatitude();
        ph.latitude = this.center.getLongitude();
        ph.heading = heading;
        return msg;
    }

    public boolean isFromMessage() {
        return this.fromMessage;
    }

    public void setFromMessage(boolean value) {
        this.fromMessage = value;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void validate() {
        // Without a flight manager, the previous valid value is kept (initially false).
        if (FlightManagerProvider.getInstance().getFlightManager() != null) {
            // valid is the map's "in no-fly zone" flag: set when the takeoff touches a no-fly zone.
            this.valid = FlightManagerProvider.getInstance().getFlightManager().isItemInGroup(this);
        }

    }

    public List<GeoPosition> getCorners() {
        return getInsetCorners(0f);
    }

    private void refresh() {
        // Validation runs before notification so listeners see the updated isValid().
        validate();
        for (TakeoffListener listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * Return the corners of the takeoff area, adjusted by the given margin.
     */
    public List<GeoPosition> getInsetCorners(float inset) {
        List<GeoPosition> coords = new ArrayList<>();
        RectF rect;
        GeoPosition center;
        center = getCenter();
        // getBounds() returns a new RectF each call, so inset() does not build up across calls.
        rect = getBounds();
        rect.inset(-(inset), inset);

        coords.add(GeoUtils.offsetPosition(center, rect.top, rect.left, getHeading()));
        coords.add(GeoUtils.offsetPosition(center, rect.top, rect.right, getHeading()));
        coords.add(GeoUtils.offsetPosition(center, rect.bottom, rect.right, getHeading()));
        coords.add(GeoUtils.offsetPosition(center, rect.bottom, rect.left, getHeading()));
        return coords;
    }

    private RectF getBounds() {
        // RectF(left, top, right, bottom): x spans ±width/2, and y runs from offset down to
        // −width/2.
        return new RectF((-0.5f * getWidth()),
                getOffset(),
                (0.5f * getWidth()),
                (-0.5f * getWidth()));

    }

    // Overrides ------------------------------------------------------------------------------- //

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeParcelable(center, i);
        parcel.writeFloat(heading);
        parcel.writeInt(enabled ? 1 : 0);
        parcel.writeFloat(offset);
        parcel.writeFloat(width);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Class attributes
    private GeoPosition center;
    private float heading;
    private boolean enabled;
    private float offset;
    private float width;
    private float altitude;
    private boolean valid;

    // Other support attributes
    private List<TakeoffListener> listeners;

    /**
     * True only after createFromMessage or setFromMessage(true). Copies and parcels do not carry
     * it.
     */
    private boolean fromMessage = false;

}
