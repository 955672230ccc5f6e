/*
 * Shows the live capture panel: the capture and projection switches, the photo count against the
 * flight's estimate, and the exposure, attitude and quality of the last image. State is read once
 * from SessionManager when the views are built. After that, it is refreshed from EventBus events,
 * which arrive only while the view is attached to a window. CtuModel and CameraFootprint events
 * refresh the count and the projection switch, and ImageState events refresh the last-photo block.
 * The user's toggles write requests back into the session input state, and updateCaptureCount
 * syncs the displayed capture state.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.info;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.CameraFootprint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.camera.ImageState;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.ui.commons.PendingSwitchLayout;
import com.dalvetia.goldilocks.ui.monitoring.photo.PhotoModeConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoInfoLayout extends LinearLayout {
    private PendingSwitchLayout captureSwitch;
    private PendingSwitchLayout projectionSwitch;
    private TextView photoCountText;
    private ProgressBar photoCountProgress;
    private TextView lastPhotoText;
    private View qualityIndicator;
    private RelativeLayout qualityLayout;
    private TextView lastPhotoQualityText;

    private TextView exposureLabel;
    private TextView exposureValueText;
    private TextView attitudeValueText;


    /**
     * Set from PhotoModeConfig.getPreview(); while false, updateLastPhoto does nothing and the
     * last-photo views stay hidden.
     */
    private boolean showLastPhoto = true;

    public PhotoInfoLayout(Context context) {
        super(context);
        setupViews();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment, so events sent while the view is detached are
        // not shown. The next event or rebuild brings it up to date.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    private void setupViews() {
        inflate(getContext(), R.layout.photo_info_layout, this);
        setOrientation(VERTICAL);
        captureSwitch = findViewById(R.id.switch_capturing_picture);
        projectionSwitch = findViewById(R.id.switch_projection);

        photoCountText = findViewById(R.id.text_photo_count);
        lastPhotoText = findViewById(R.id.text_last_photo);
        qualityLayout = findViewById(R.id.relative_layout_picture_quality);
        lastPhotoQualityText = findViewById(R.id.text_last_photo_quality);
        exposureLabel = findViewById(R.id.text_exposure);
        exposureValueText = findViewById(R.id.text_value_exposure);
        attitudeValueText = findViewById(R.id.text_value_attitude);
        photoCountProgress = findViewById(R.id.progress_photo_count);
        qualityIndicator =  findViewById(R.id.pic_photo_quality);

        // Both switches get the same timeout of 5000 from PendingSwitchLayout, and their listeners
        // are set through the by-user variant used for user changes.
        captureSwitch.setTimeout(5000);
        captureSwitch.setOnCheckedChangeByUserListener((compoundButton, b) -> onCaptureToggled(compoundButton, b));
        projectionSwitch.setTimeout(5000);
        projectionSwitch.setOnCheckedChangeByUserListener((compoundButton, b) -> onProjectionToggled(compoundButton, b));

        // The initial fill uses session state directly, since no event may arrive soon. Without a
        // session, only the "no image received" text is set, and the count and projection switch
        // keep their layout defaults.
        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            updateCaptureCount(session.getInputState());
            updateProjection(session);
            // getLastImage() may be null, which updateLastPhoto handles as no image received.
            updateLastPhoto(session.getInputState().getLastImage());
        } else {
            updateLastPhoto((ImageState) null);
        }

    }

    /**
     * Only asks the input state to start or stop capturing; the switch is not set here. Its
     * checked value follows later, when updateCaptureCount reads isCapturing() on the next
     * CtuModel or CameraFootprint event.
     */
    private static void onCaptureToggled(final CompoundButton buttonView, final boolean checked) {
        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            session.getInputState().requestCapture(checked);
        }
    }

    /**
     * Unlike capture, the projection flag is stored at once and the switch is set to the same
     * value in the same step.
     */
    private void onProjectionToggled(final CompoundButton buttonView, final boolean checked) {
        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            session.getInputState().setShowProjection(checked);
            projectionSwitch.setCheckedValue(checked);
        }
    }

    /**
     * Only hides the last-photo views when preview is off, and it does nothing to them when
     * preview is on. Because updateLastPhoto then returns early, nothing re-shows them.
     */
    public void setPhotoState(PhotoModeConfig config) {

        showLastPhoto = config.getPreview();

        if (!showLastPhoto) {
            lastPhotoText.setVisibility(GONE);
            qualityLayout.setVisibility(GONE);
        }
    }


    /**
     * Needs a FlightMonitorActivity context with a flight whose estimateRemainingImages() is
     * positive. Otherwise the count text and progress bar are hidden.
     */
    private void updateCaptureCount(CtuModel inputState) {
        captureSwitch.setCheckedValue(inputState.isCapturing());

        Flight flight = null;
        if (this.getFlightMonitorActivity() != null) {
            flight = this.getFlightMonitorActivity().getFlight();
        }
        // The count comes from getLastTimestamp() cast to int, with negatives clamped to 0.
        final int number = Math.max((int) inputState.getLastTimestamp(), 0);

        if(flight != null && flight.estimateRemainingImages()>0){
            photoCountText.setVisibility(VISIBLE);
            photoCountProgress.setVisibility(VISIBLE);
            // For example, 30 taken against an estimate of 120 gives t = 0.25, so the progress is
            // 25. If number exceeds the estimate, the value passed is above 100.
            float t = ((float)number)/flight.estimateRemainingImages();
            photoCountProgress.setProgress((int)(t*100));

            // number picks the plural form and is the first format argument; the estimate is the
            // second.
            photoCountText.setText(getContext().getResources().getQuantityString(R.plurals.capture_status_text_with_estimated, number, number, flight.estimateRemainingImages()));
        }else {
            photoCountText.setVisibility(GONE);
            photoCountProgress.setVisibility(GONE);
        }


    }

    /**
     * The switch is enabled only when the input state already holds pictures. The error text comes
     * from the first matching case, in order: no pictures and no timestamp, then fixed height,
     * then no pictures and no DEM elevation at the aircraft or reference height. Any other case
     * clears the error.
     */
    private void updateProjection(SessionManager session) {
        final boolean hasCoordinates = !session.getInputState().getPictures().isEmpty();
        final boolean hasLastPosition = session.getInputState().getLastTimestamp() > 0;

        // DemManager.getInstance().getDem() is dereferenced only when a reference position exists;
        // with no position the ground altitude is the missing marker.
        final DigitalElevationModel dem = DemManager.getInstance().getDem();
        final GeoPosition pos = session.getSensorState().getReferencePosition();
        final double planeAlt = session.getSensorState().getReferenceHeight();

        // -32768.0 marks a missing elevation value
        final double groundAlt = pos != null ? dem.elevationAt(pos.getLongitude(), pos.getLatitude()) : -32768.0;
        // Coverage needs both heights to differ from the missing marker. For example, if planeAlt
        // is 120.0 and groundAlt is -32768.0, coverage is false.
        boolean demCoverage = (planeAlt != -32768.0) && (groundAlt != -32768.0);
        boolean demNotAvailable = session.getSensorState().isFixedHeight();

        projectionSwitch.setEnabled(hasCoordinates);
        projectionSwitch.setCheckedValue(session.getInputState().isShowProjection());
        if (!hasCoordinates && !hasLastPosition) {
            projectionSwitch.setTextError(getResources().getString(R.string.photo_info_error_projection_no_images));
        } else if (demNotAvailable) {
            projectionSwitch.setTextError(getResources().getString(R.string.photo_info_error_without_dem));
        } else if (!hasCoordinates && !demCoverage) {
            projectionSwitch.setTextError(getResources().getString(R.string.no_dem_tile_for_flight) + (" ") + getResources().getString(R.string.photo_info_error_projection));
        } else {
            projectionSwitch.setTextError("");
        }
    }


    private void updateLastPhoto(ImageState state) {
        if (!showLastPhoto) {
            // not needed
            return;
        }

        // A null state means no image yet. The quality block becomes INVISIBLE rather than GONE,
        // so its space stays reserved in the layout.
        if (state == null) {
            lastPhotoText.setText(R.string.photo_info_no_image_received);
            qualityLayout.setVisibility(INVISIBLE);
        } else {
            lastPhotoText.setText(R.string.photo_info_last_image);
            qualityLayout.setVisibility(VISIBLE);
            setExposure(state);
            setAttitude(state);


            setQualitySummary(state);

        }
    }

    /**
     * Colour reflects hasFault(): red when set, green otherwise. The text is getCount() formatted
     * as a whole percentage, or "unknown" when no count is present.
     */
    private void setExposure(ImageState lastImage) {
        if (lastImage.hasFault()) {
            exposureValueText.setTextColor(ContextCompat.getColor(getContext(), R.color.red_darker_full));
        } else {
            exposureValueText.setTextColor(ContextCompat.getColor(getContext(), R.color.green_darker_full));
        }

        if (lastImage.hasCount()) {
            exposureValueText.setText(getContext().getString(R.string.int_percentage, lastImage.getCount()));
        } else {
            exposureValueText.setText(R.string.unknown);
        }

    }


    private void setAttitude(ImageState imageState){
        // A single fault on either pitch or roll is enough to show the red attitude message.
        if (!imageState.hasPitchFault() && !imageState.hasRollFault()) {
            attitudeValueText.setText(R.string.ok);
            attitudeValueText.setTextColor(ContextCompat.getColor(getContext(), R.color.green_darker_full));
        }else {
            attitudeValueText.setText(getContext().getString(R.string.photo_info_attitude_angle));
            attitudeValueText.setTextColor(ContextCompat.getColor(getContext(), R.color.red_darker_full));
        }
    }


    /**
     * GOOD maps to green and MEDIUM to orange. Every other quality value falls to the default red
     * "bad" case. A noisy image appends the noisy text after a space, for example the good text
     * followed by the noisy text.
     */
    private void setQualitySummary(ImageState state) {
        String summary;
        switch (state.getQuality()) {
            case GOOD:
                qualityIndicator.setBackgroundResource(R.drawable.round_green_background);
                summary = getContext().getString(R.string.photo_info_quality_good);
                break;
            case MEDIUM:
                qualityIndicator.setBackgroundResource(R.drawable.round_orange_background);
                summary = getContext().getString(R.string.photo_info_quality_medium);
                break;
            default:
                summary = getContext().getString(R.string.photo_info_quality_bad);
                qualityIndicator.setBackgroundResource(R.drawable.round_red_background);
                break;
        }

        if (state.isNoisy()) {
            summary += " " + getContext().getString(R.string.photo_info_quality_noisy);
        }
        lastPhotoQualityText.setText(summary);
    }

    /**
     * Returns null when the context is not a FlightMonitorActivity, and updateCaptureCount then
     * hides the count.
     */
    private FlightMonitorActivity getFlightMonitorActivity() {
        if (getContext() instanceof FlightMonitorActivity) {
            return (FlightMonitorActivity) getContext();
        } else {
            return null;
        }
    }


    /**
     * EventBus delivers on the main thread, so the view updates are made on the UI thread. A
     * CtuModel event refreshes the count from the event's own state, and the projection switch
     * from the session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel inputState) {
        updateCaptureCount(inputState);
        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            updateProjection(session);
        }
    }

    /**
     * A footprint event carries nothing used here; it only triggers a full refresh from the
     * session's input state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraFootprint footprint) {
        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            updateCaptureCount(session.getInputState());
            updateProjection(session);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ImageState state) {
        updateLastPhoto(state);
    }
}
