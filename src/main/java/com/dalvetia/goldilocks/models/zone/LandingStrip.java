/*
 * Models a landing strip: a center, a heading and an entry circle on the left or right. From these
 * it derives a local rectangle (getBounds), its rotated map corners and footprint, and an entry
 * point whose circle of radius turnRadius/2 is used to project and limit dragged map points.
 * Strips come from the static factories, a TurnMsg, a copy or a Parcel, and take turn radius,
 * offset and altitude from FlightTelemetry. setCenter, setHeading, setEntryCircle, setFixedHeading
 * and flipEntryCircle run onChanged, which recomputes valid through the flight manager and then
 * calls each Observer. upload turns the strip into a TurnMsg and posts it from a ReflexExecutor,
 * keeping at most one pending executor.
 */
package com.dalvetia.goldilocks.models.zone;

import android.content.Context;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.msg.TurnMsg;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;
import com.dalvetia.goldilocks.models.scheduling.ReflexExecutor;
import com.dalvetia.goldilocks.models.scheduling.ReflexListener;
import com.dalvetia.goldilocks.models.scheduling.ReflexProvider;
import com.dalvetia.goldilocks.models.scheduling.ReflexResult;

import java.util.ArrayList;
import java.util.List;

public class LandingStrip extends Zone implements ReflexExecutor.ReflexEvent, ReflexListener {

    private GeoPosition center;
    private boolean enabled;
    private EntryCircle entryCircle;
    private double glideSlope;
    private float heading;
    private boolean fixedHeading;
    private float turnRadius;
    private float offset;
    private float altitude;
    private ElevationSource altitudeSource;
    private float entryLength;
    private float entryWidth;
    private float exitLength;
    private ChangeListener listener;
    private boolean imported;
    /**
     * Executor of the last upload; upload stops and replaces it, and cancelUpload stops and clears
     * it.
     */
    private ReflexExecutor pendingUpload;

    /**
     * Starts false and changes only in updateValidity.
     */
    private boolean valid;

    /**
     * Goes through setCenter, so the stored center is a new GeoPosition built from latitude and
     * longitude only, and onChanged runs once.
     */
    public static LandingStrip fromCenter(GeoPosition center) {
        LandingStrip ll = new LandingStrip();
        ll.setCenter(center);
        return ll;
    }

    /**
     * Overwrites the telemetry values that the private constructor read from
     * FlightTelemetry.getInstance() with those of the given settings, which must not be null.
     */
    public static LandingStrip fromNamedCenter(String name, GeoPosition center, FlightTelemetry settings) {
        LandingStrip ll = fromCenter(center);
        ll.setName(name);
        ll.altitude = settings.getAltitude();
        ll.offset = settings.getOffset();
        ll.turnRadius = settings.getTurnRadius();

        return ll;
    }

    /**
     * The heading is stored as given, without normalizeHeading and without onChanged, and
     * fixedHeading is set.
     */
    public static LandingStrip fromHeading(String name, GeoPosition center, FlightTelemetry settings, float heading) {
        LandingStrip ll = fromNamedCenter(name, center, settings);
        ll.heading = heading;
        ll.fixedHeading = true;

        return ll;
    }

    /**
     * Returns null unless msg is non-null and carries a TurnTarget payload. The payload's altitude
     * becomes glideSlope, LEFT_TURN gives the left circle and anything else the right, and the
     * heading goes through setHeading. settings must not be null; the strip is marked enabled and
     * imported.
     */
    public static LandingStrip fromMessage(TurnMsg msg, FlightTelemetry settings) {

        LandingStrip ll = null;
        TurnMsg.TurnTarget payload = null;
        if((msg != null) && (msg.payload instanceof TurnMsg.TurnTarget)) {
            payload = (TurnMsg.TurnTarget) msg.payload;
            ll = new LandingStrip();
            ll.enabled = true;
            ll.center = new GeoPosition(payload.longitude,payload.latitude,0);
            ll.glideSlope = payload.altitude;
            ll.setHeading(payload.heading);
            ll.turnRadius = settings.getTurnRadius();
            ll.offset = settings.getOffset();
            ll.altitude = settings.getAltitude();
            ll.entryCircle = EntryCircle.fromLandingCircleType(payload.direction);
            ll.imported = true;
        }

        return ll;
    }

    /**
     * Defaults: right entry circle, DEM altitude source, telemetry from the FlightTelemetry
     * singleton, entry length 25, entry width 10 and exit length 20; the entry and exit lengths
     * feed getBounds.
     */
    private LandingStrip() {
        center = null;
        enabled = true;
        entryCircle = EntryCircle.getDefault();
        heading = 0;
        glideSlope = 0;
        altitudeSource = ElevationSource.DEM_VALUE;
        FlightTelemetry settings = FlightTelemetry.getInstance();
        turnRadius = settings.getTurnRadius();
        offset = settings.getOffset();
        altitude = settings.getAltitude();
        entryLength = 25;
        entryWidth = 10;
        exitLength = 20;
        imported = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after the Zone part. enabled,
     * altitudeSource and imported are not in the parcel and keep their Java field defaults.
     */
    private LandingStrip(Parcel in) {
        super(in);
        center = in.readParcelable(GeoPosition.class.getClassLoader());
        entryCircle = (EntryCircle) in.readSerializable();
        glideSlope = in.readDouble();
        heading = in.readFloat();
        fixedHeading = in.readInt() == 1;
        turnRadius = in.readFloat();
        offset = in.readFloat();
        altitude = in.readFloat();
        entryLength = in.readFloat();
        entryWidth = in.readFloat();
        exitLength = in.readFloat();
    }

    /**
     * Copies every strip setting except imported, which is reset to false; observers, listener and
     * pendingUpload are not carried over. setCenter runs first and triggers onChanged, so validity
     * is evaluated before the remaining fields are copied.
     */
    public LandingStrip(LandingStrip source) {
        super(source);
        setCenter(source.center);
        entryCircle = source.entryCircle;
        glideSlope = source.glideSlope;
        altitudeSource = source.altitudeSource;
        heading = source.heading;
        fixedHeading = source.fixedHeading;
        turnRadius = source.turnRadius;
        offset = source.offset;
        altitude = source.altitude;
        entryLength = source.entryLength;
        entryWidth = source.entryWidth;
        exitLength = source.exitLength;
        imported = false;
        enabled = source.enabled;
        setName(source.getName());
    }

    @Override
    public ZoneType getType() {
        return ZoneType.LANDING_STRIP;
    }

    @Override
    public Zone copy() {
        return new LandingStrip(this);
    }

    /**
     * Called in the no-argument form by onChanged and in the strip form by notifyObservers;
     * neither copied nor parcelled.
     */
    private List<Observer> observers = new ArrayList<>();

    /**
     * Single listener set by setListener; only setGlideSlope calls it.
     */
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * onChanged() arrives from the private onChanged after validity is refreshed;
     * onChanged(LandingStrip) arrives only from notifyObservers.
     */
    public interface Observer {
        void onChanged();
        void onChanged(LandingStrip landingStrip);
    }

    public void clearObservers() {
        observers.clear();
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Observers already present by equals are skipped, so each is called once per change.
     */
    public void addObserver(Observer observer) {
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the strip-carrying callback and, unlike onChanged, does not refresh validity.
     */
    public void notifyObservers() {
        for (Observer observer : observers) {
            observer.onChanged(this);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EntryCircle getEntryCircle() {
        return entryCircle;
    }

    public void setEntryCircle(EntryCircle entryCircle) {
        this.entryCircle = entryCircle;

        onChanged();
    }

    public float getHeading() {
        return heading;
    }

    /**
     * Normalizes before storing, logs the stored value, then runs onChanged.
     */
    public void setHeading(float heading) {
        this.heading = GeoUtils.normalizeHeading(heading);

        LogManager.getInstance().log("LandingStrip", LogManager.LogCategory.UI, "Setting heading to " + this.heading);

        onChanged();
    }

    /**
     * True when the tested angle is within 45 degrees of the heading. Both go through
     * normalizeHeading.
     */
    public boolean isNearHeading(float tested) {

        boolean result;

        // The stored heading is normalized again because fromHeading and the Parcel constructor
        // assign it without going through setHeading.
        float h1 = GeoUtils.normalizeHeading(tested);
        float h2 = GeoUtils.normalizeHeading(heading);

        result = GeoUtils.isWithinAngle(h1, h2, 45.0f);

        return result;
    }

    public double getGlideSlope() {
        return glideSlope;
    }

    /**
     * Notifies only the ChangeListener; validity and observers are not touched.
     */
    public void setGlideSlope(double glideSlope) {
        this.glideSlope = glideSlope;
        if (listener != null) {
            listener.onChanged();
        }
    }

    public boolean isManualSource() {
        return altitudeSource == ElevationSource.MANUAL_VALUE;
    }

    public ElevationSource getAltitudeSource() {
        return altitudeSource;
    }

    public void setAltitudeSource(ElevationSource altitudeSource) {
        this.altitudeSource = altitudeSource;
    }

    @Override
    public GeoPosition getCenter() {
        return center;
    }

    /**
     * Stores a new GeoPosition built from latitude and longitude only, not the caller's instance.
     * Null clears the center, and onChanged runs in both cases.
     */
    public void setCenter(GeoPosition center) {
        if (center != null) {
            this.center = new GeoPosition(center.getLatitude(), center.getLongitude());
        } else {
            this.center = null;
        }
        onChanged();
    }

    public boolean isImported() {
        return imported;
    }

    public float getEntryLength() {
        return entryLength;
    }

    public float getEntryWidth() {
        return entryWidth;
    }

    public float getExitLength() {
        return exitLength;
    }

    public float getTurnRadius() {
        return turnRadius;
    }

    public float getOffset() {
        return offset;
    }

    public boolean isFixedHeading() {
        return fixedHeading;
    }

    /**
     * onChanged runs only when the value actually changes.
     */
    public void setFixedHeading(boolean fixedHeading) {
        if (this.fixedHeading != fixedHeading) {
            this.fixedHeading = fixedHeading;
            onChanged();
        }
    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public BoundingBox getFootprint() {
        // Pads the corners by 50 on every side through buildCorners, whereas getCorners uses no
        // padding.
        return new BoundingBox(buildCorners(50));
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Null settings leave the values unchanged. No onChanged runs, so valid is not refreshed here.
     */
    public void applySettings(FlightTelemetry settings) {
        if (settings != null) {
            altitude = settings.getAltitude();
            offset = settings.getOffset();
            turnRadius = settings.getTurnRadius();
        }
    }

    /**
     * Any value other than left, null included, becomes left. onChanged runs first, refreshing
     * validity and calling the no-argument callback, then notifyObservers sends the strip-form
     * callback.
     */
    public void flipEntryCircle() {
        this.entryCircle = (this.entryCircle == EntryCircle.ENTRY_CIRCLE_LEFT) ? EntryCircle.ENTRY_CIRCLE_RIGHT : EntryCircle.ENTRY_CIRCLE_LEFT;
        onChanged();
        notifyObservers();
    }

    /**
     * Returns the tangent point, seen from graphicalPoint, on the circle of radius turnRadius/2
     * around getEntryPoint. It works in flat east/north offsets in meters from the entry point. A
     * point on or inside the circle has no tangent and is returned as is.
     */
    public GeoPosition projectOnCircle(GeoPosition graphicalPoint) {

        double changeInLogitude;
        double changeInLatitude;

        // Determine whether Entry circle is left
        boolean left = (entryCircle == EntryCircle.ENTRY_CIRCLE_LEFT);

        // get the entry point
        GeoPosition entryPoint = getEntryPoint();

        // Create tested point with Latitude of the Entry point and Longitude of the graphical point
        GeoPosition testedPoint = new GeoPosition(entryPoint.getLatitude(), graphicalPoint.getLongitude());

        // Get the Change in Longitude of the tested point to the Entry point
        changeInLogitude = testedPoint.distanceTo(entryPoint);
        // distanceTo gives an unsigned length, so the sign comes from which side of the entry
        // point the point lies on: west is negative here, south is negative below.
        if(graphicalPoint.getLongitude() < entryPoint.getLongitude()) {
            changeInLogitude *= -1.0d;
        }

        // Get the Change in Latitude of the tested point to the graphical point
        changeInLatitude = testedPoint.distanceTo(graphicalPoint);
        if(graphicalPoint.getLatitude() < entryPoint.getLatitude()) {
            changeInLatitude *= -1.0d;
        }

        // Calculate the Distance squared between the Landing Strip Entry point and the graphical point
        double hypotSq = Math.pow(entryPoint.distanceTo(graphicalPoint),2.0d);

        // Calculate the Radius of Entry Circle
        double turnRadius;
        // Half the turn radius is the circle's radius. Negating it for a left circle flips the
        // perpendicular term in the formulas below and so selects the other tangent.
        turnRadius = 0.5d * getTurnRadius();
        if (left) {
            turnRadius *= -1;
        }

        // Default result when no tangent exists: the input object itself.
        GeoPosition projectedPoint = graphicalPoint;
        // Example: turnRadius 100 gives r = 50. For a point 100 m due north (east 0, north 100),
        // sqrt(10000 − 2500) ≈ 86.6, so a right circle yields (43.3 east, 25 north). A left
        // circle, with r = −50, yields (−43.3, 25). Both lie 50 m from the entry point.
        if(hypotSq - Math.pow(turnRadius,2) > 0 ) {

            // Calculate the projected Longitude
            double longitudeOffset = (changeInLogitude * turnRadius + Math.sqrt(hypotSq - Math.pow(turnRadius, 2.0d)) * changeInLatitude) * turnRadius / hypotSq;

            // Calculate the projected Latitude
            double latitudeOffset = turnRadius * (changeInLatitude * turnRadius - changeInLogitude * Math.sqrt(hypotSq - Math.pow(turnRadius, 2.0d))) / hypotSq;

            // The meter offsets are converted to degrees, the longitude one at the entry point's
            // latitude; the projected point takes the strip's altitude.
            double projectedLongitude = entryPoint.getLongitude() + GeoUtils.metersToLongitude(longitudeOffset,entryPoint.getLatitude());
            double projectedLatitude = entryPoint.getLatitude() + GeoUtils.metersToLatitude(latitudeOffset);

            // Create Projected point with Calculated Latitude and Longitude
            projectedPoint = new GeoPosition(projectedLatitude, projectedLongitude, this.altitude);
        }

        return projectedPoint;
    }

    /**
     * Keeps graphicalPoint when it is within 100 m of its projected tangent point. Otherwise it
     * returns the point 100 m from the projection toward graphicalPoint, carrying the projection's
     * altitude.
     */
    public GeoPosition limitDistanceFrom(GeoPosition graphicalPoint) {
        GeoPosition testedPoint;
        GeoPosition limitedPoint;

        // Get Projected Point
        GeoPosition projectedPoint = this.projectOnCircle(graphicalPoint);

        // Create Tested Point with Latitude set to Projected Point and Longitude set to Projected Point
        testedPoint = new GeoPosition(projectedPoint.getLatitude(), projectedPoint.getLongitude());

        limitedPoint = graphicalPoint;
        double maxRange = 100d; // meters

        // Written as a negated comparison, so a NaN distance also returns the input unchanged.
        if (!(testedPoint.distanceTo(graphicalPoint) > maxRange)) {
            return limitedPoint;
        }

        // Get the Change in Longitude of the Projected Point to the graphical point
        double changeInLogitude = GeoUtils.distanceBetween(projectedPoint.getLatitude(), projectedPoint.getLongitude(), graphicalPoint.getLatitude(), projectedPoint.getLongitude());
        // changeInLogitude here holds the north–south distance, negative when graphicalPoint is
        // north of the projection. changeInLatitude below holds the east–west distance, negative
        // when graphicalPoint is east.
        if(projectedPoint.getLatitude() < graphicalPoint.getLatitude()) {
            changeInLogitude *= -1;
        }

        // Get the Change in Latitude of the Projected Point to the graphical point
        double changeInLatitude = GeoUtils.distanceBetween(projectedPoint.getLatitude(), projectedPoint.getLongitude(), projectedPoint.getLatitude(), graphicalPoint.getLongitude());
        if(projectedPoint.getLongitude() < graphicalPoint.getLongitude()) {
            changeInLatitude *= -1;
        }

        // Calculate the Quadrant corrected angle of the graphical point relative to projected point
        double angle = Math.atan(changeInLogitude/changeInLatitude);
        // Adding π when the east–west value is negative puts the angle in the correct half-plane.
        // Example: graphicalPoint 200 m due north gives −200 and 0, and atan(−∞) = −π/2. The sine
        // is then −100 and the cosine 0, so subtracting −100 m of latitude lands 100 m north of
        // the projection.
        if(changeInLatitude < 0) {
            angle += Math.PI;
        }

        // Calculate the change Latitude and Longitude on required on maximum distance line
        changeInLatitude = Math.sin(angle) * maxRange;
        changeInLogitude = Math.cos(angle) * maxRange;

        // Calculate Limited Point Longitude
        double limitedLongitude = projectedPoint.getLongitude() - GeoUtils.metersToLongitude(changeInLogitude, projectedPoint.getLatitude());

        // Calculate Limited Point Latitude
        double limitedLatitude = projectedPoint.getLatitude() - GeoUtils.metersToLatitude(changeInLatitude);

        // Create Limited point with Calculated Latitude and Longitude
        limitedPoint = new GeoPosition(limitedLatitude, limitedLongitude, projectedPoint.getAltitude());

        return limitedPoint;
    }

    /**
     * The four unpadded corners in ring order; NoFlyZone.intersects passes them to intersectsPath
     * as a closed path.
     */
    public List<GeoPosition> getCorners() {
        return buildCorners(0);
    }

    /**
     * Rotates the bounds by the heading around the center. The vertical RectF values go first to
     * offsetPosition and the horizontal second, the same pairing getEntryPoint uses. Corners come
     * out top-left, top-right, bottom-right, bottom-left, so consecutive entries form the
     * rectangle's edges.
     */
    private List<GeoPosition> buildCorners(float padding) {

        List<GeoPosition> corners = new ArrayList<>();

        final GeoPosition center = getCenter();
        final RectF bounds = getBounds();

        // top is above bottom here, so inset(−p, p) grows the box on all four sides. With left
        // −10, top 25, right 100, bottom −80 and p 50, they become −60, 75, 150 and −130.
        bounds.inset(-padding, padding);

        corners.add(GeoUtils.offsetPosition(center, bounds.top, bounds.left, getHeading()));
        corners.add(GeoUtils.offsetPosition(center, bounds.top, bounds.right, getHeading()));
        corners.add(GeoUtils.offsetPosition(center, bounds.bottom, bounds.right, getHeading()));
        corners.add(GeoUtils.offsetPosition(center, bounds.bottom, bounds.left, getHeading()));

        return corners;
    }

    /**
     * The local rectangle in the heading frame has top = entryLength ahead and bottom = −(offset +
     * turnRadius/2) behind, so top exceeds bottom. The entry-circle side reaches turnRadius and
     * the other side half the exit length. With the entry point at −offset along and ±turnRadius/2
     * across, the box encloses the circle used by projectOnCircle. Example, right circle,
     * turnRadius 100, offset 30, exitLength 20: left −10, top 25, right 100, bottom −80.
     */
    public RectF getBounds() {

        float top = getEntryLength();
        float bottom = -(getOffset() + getTurnRadius() * 0.5f);
        float right;
        float left;

        if (getEntryCircle() == EntryCircle.ENTRY_CIRCLE_RIGHT) {
            // entry circle on right
            right = getTurnRadius();
            left = -getExitLength() * 0.5f;
        } else {
            // entry circle on left
            right = getExitLength() * 0.5f;
            left = -getTurnRadius();
        }

        return new RectF(left, top, right, bottom);
    }

    /**
     * Returns null without a center, which upload logs as a failure. glideSlope is narrowed to
     * float for the target's altitude, and the entry circle becomes a turn direction.
     */
    public TurnMsg toMessage() {

        TurnMsg turnMessage = null;
        if(center != null) {
            TurnMsg msg = new TurnMsg(3);
            TurnMsg.TurnTarget target = (TurnMsg.TurnTarget) msg.payload;
            target.longitude = center.getLatitude();
            target.latitude =  center.getLongitude();
            target.altitude = (float) glideSlope;
            target.heading = heading;
            target.direction = EntryCircle.toLandingCircleType(entryCircle);
            turnMessage = msg;
        }

        return turnMessage;
    }

    /**
     * Posts the strip's TurnMsg on the event bus from a new ReflexExecutor. Its handler gives
     * result code 1 for any LandingStrip event and a default ReflexResult for anything else. This
     * strip is the executor's listener.
     */
    public void upload() {
        final QueuedMessage queued = new QueuedMessage();
        queued.message = toMessage();
        if (queued.message == null) {
            LogManager.getInstance().log("LandingStrip", LogManager.LogCategory.ERROR, "Upload failure: cannot build Landing Strip message!");
            return;
        }

        ReflexProvider provider = new ReflexProvider() {
            @Override
            public void execute() {
                EventBusHelper.post(queued);
            }

            @Override
            public ReflexResult handleEvent(ReflexExecutor.ReflexEvent event) {
                ReflexResult result = new ReflexResult();
                if (event instanceof LandingStrip) {
                    result.code = 1;
                }
                return result;
            }
        };

        // The earlier executor is stopped before the new one is stored, so only one is pending per
        // strip.
        cancelUpload();

        pendingUpload = new ReflexExecutor(provider);
        pendingUpload.setListener(this);
        pendingUpload.start();
    }

    @Override
    public void onReflexFinished(ReflexExecutor executor) {
        // Stops each finished executor; pendingUpload still refers to it until cancelUpload or the
        // next upload replaces it.
        executor.stop();
    }

    @Override
    public void onReflexError(ReflexExecutor executor, String message) {

    }

    public void cancelUpload() {
        if (pendingUpload != null) {
            pendingUpload.stop();
            pendingUpload = null;
        }
    }

    public void updateValidity() {
        // Without a flight manager, valid keeps its previous value.
        if (FlightManagerProvider.getInstance().getFlightManager() != null) {
            // valid is the map's "in no-fly zone" flag: set when the strip touches a no-fly zone.
            valid = FlightManagerProvider.getInstance().getFlightManager().isItemInGroup(this);
        }
    }

    /**
     * Places the entry point offset units behind the center along the heading and half the turn
     * radius to the entry-circle side, negative for left. Example: offset 30, turnRadius 100, left
     * circle gives (−30, −50) in offsetPosition's two axes.
     */
    private GeoPosition getEntryPoint() {

        double entryDistance = -getOffset();                // Offset to y is negative offset
        double yComponent = 0.5d * getTurnRadius();         // Y component is 1/2 turn Radius
        if(entryCircle == EntryCircle.ENTRY_CIRCLE_LEFT) {  // Check for entry circle on the left
            yComponent *= -1.0d;                            // Negate the y component
        }
        GeoPosition orientation;
        orientation = GeoUtils.offsetPosition(getCenter(),entryDistance,yComponent, getHeading());

        return orientation;
    }

    /**
     * Validity is refreshed before observers are told, so an observer reading isValid sees the new
     * value.
     */
    private void onChanged() {
        updateValidity();
        for (Observer observer : observers) {
            observer.onChanged();
        }
    }

    /**
     * Set through setAltitudeSource with DEM_VALUE as the default; isManualSource tests for
     * MANUAL_VALUE.
     */
    public enum ElevationSource {
        MANUAL_VALUE,
        DEM_VALUE,
        UAV_VALUE
    }

    /**
     * Each side carries a layout button id, used by fromID and toString, and a numeric value, used
     * by fromValue. Unmatched lookups fall back to getDefault, the right side.
     */
    public enum EntryCircle  {

        ENTRY_CIRCLE_LEFT (R.id.landing_entry_circle_left_button,0),
        ENTRY_CIRCLE_RIGHT (R.id.landing_entry_circle_right_button,1);

        public final int resourceID;
        public final int value;

        EntryCircle(int resourceID, int value) {
            this.resourceID = resourceID;
            this.value = value;
        }

        public static EntryCircle fromID(int id) {
            for (EntryCircle circle : EntryCircle.values()) {
                if (circle.resourceID == id) {
                    return circle;
                }
            }

            return getDefault();
        }

        public static EntryCircle fromValue(int value) {
            for (EntryCircle circle : EntryCircle.values()) {
                if (circle.value == value) {
                    return circle;
                }
            }

            return getDefault();
        }

        /**
         * Anything other than LEFT_TURN, null included, maps to the right circle.
         */
        public static EntryCircle fromLandingCircleType(TurnMsg.TurnDirection direction) {
            if (direction == TurnMsg.TurnDirection.LEFT_TURN) {
                return ENTRY_CIRCLE_LEFT;
            }

            return ENTRY_CIRCLE_RIGHT;
        }

        /**
         * Any value but left, null included, gives RIGHT_TURN.
         */
        public static TurnMsg.TurnDirection toLandingCircleType(EntryCircle value) {
            if (value == ENTRY_CIRCLE_LEFT) {
                return TurnMsg.TurnDirection.LEFT_TURN;
            }

            return TurnMsg.TurnDirection.RIGHT_TURN;
        }

        /**
         * Compares by resource id and returns the localized right or left label.
         */
        public String toString(Context context) {

            if (resourceID == ENTRY_CIRCLE_RIGHT.resourceID) {
                return context.getString(R.string.right);
            }

            return context.getString(R.string.left);
        }

        public static EntryCircle getDefault() {
            return ENTRY_CIRCLE_RIGHT;
        }
    }

    /**
     * Declared as a Zone creator but builds LandingStrip instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public LandingStrip createFromParcel(Parcel in) {
            return new LandingStrip(in);
        }

        @Override
        public LandingStrip[] newArray(int size) {
            return new LandingStrip[size];
        }
    };

    /**
     * Zone fields first, then strip fields in the order the Parcel constructor reads them;
     * fixedHeading travels as an int, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(center, flags);
        dest.writeSerializable(entryCircle);
        dest.writeDouble(glideSlope);
        dest.writeFloat(heading);
        dest.writeInt(fixedHeading ? 1 : 0);
        dest.writeFloat(turnRadius);
        dest.writeFloat(offset);
        dest.writeFloat(altitude);
        dest.writeFloat(entryLength);
        dest.writeFloat(entryWidth);
        dest.writeFloat(exitLength);
    }
}
