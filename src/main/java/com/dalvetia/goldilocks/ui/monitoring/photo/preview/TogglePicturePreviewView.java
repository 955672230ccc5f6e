/*
 * Offers RGB and NDVI buttons for the sensor at a selected index. A click sends an image-type
 * request through the session input state. The highlight changes only when updateBandSelection
 * reads that sensor's actual type from a CtuModel, so the buttons reflect reported state rather
 * than the click itself.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.camera.SensorSettings;
import com.dalvetia.goldilocks.models.session.SessionManager;

public class TogglePicturePreviewView extends LinearLayout {

    private Button rgbButton;
    private Button ndviButton;
    /**
     * Sensor index used for both reading and requesting the type. It defaults to 0 until
     * setSelectedIndex is called.
     */
    private int selectedIndex;

    public TogglePicturePreviewView(Context context) {
        super(context);
        setupButtons();
    }

    public TogglePicturePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupButtons();
    }

    public TogglePicturePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupButtons();
    }

    public TogglePicturePreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupButtons();
    }

    private void setupButtons() {
        inflate(getContext(), R.layout.picture_preview_toggle_layout, this);
        rgbButton = findViewById(R.id.btn_rgb);
        ndviButton = findViewById(R.id.btn_ndvi);

        // Each button carries its image type as a tag, so one click handler serves both.
        bindBandButton(rgbButton, SensorSettings.ImageType.RGB);
        bindBandButton(ndviButton, SensorSettings.ImageType.NDVI);


    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * A null sensor leaves both buttons as they were. A type other than RGB or NDVI clears both
     * highlights.
     */
    public void updateBandSelection(final CtuModel inputState) {
        final SensorSettings info = inputState.getSensor(selectedIndex);

        if (info != null) {
            final SensorSettings.ImageType type = info.getImageType();
            switch (type) {
                case RGB:
                    rgbButton.setActivated(true);
                    ndviButton.setActivated(false);
                    break;
                case NDVI:
                    rgbButton.setActivated(false);
                    ndviButton.setActivated(true);
                    break;
                default:
                    rgbButton.setActivated(false);
                    ndviButton.setActivated(false);
                    break;
            }
        }
    }

    private void bindBandButton(final Button btn, final SensorSettings.ImageType bandType) {
        btn.setTag(bandType);
        btn.setOnClickListener((view) -> onBandButtonClicked(view));
    }

    /**
     * Only tagged image types are acted on, and no highlight is changed here.
     */
    private void onBandButtonClicked(final View btn) {
        if (btn.getTag() instanceof SensorSettings.ImageType) {
            selectBand((SensorSettings.ImageType) btn.getTag());
        }
    }

    private void selectBand(SensorSettings.ImageType bandType) {
        // UNKNOWN is never sent as a request. Without a session the click is dropped.
        if (bandType == SensorSettings.ImageType.UNKNOWN) {
            return;
        }
        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            session.getInputState().requestImageType(selectedIndex, bandType);
        }
    }
}
