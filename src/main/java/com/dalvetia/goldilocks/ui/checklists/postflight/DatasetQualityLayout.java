/*
 * Shows a flight's image count and a no-DEM notice, starting from an "unknown" state until
 * bindDatasetInfo is given a Flight. Every constructor runs initViews, which inflates the layout,
 * caches the two views and resets them with showUnknown, so both views exist before any binding.
 */
package com.dalvetia.goldilocks.ui.checklists.postflight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.flight.Flight;

/**
 * This is the "Dataset quality" part of the post flight checklist.
 */
public class DatasetQualityLayout extends RelativeLayout {

    /**
     * Holds the flight's real image count, or the unknown string.
     */
    private TextView imagesText;
    /**
     * Stays hidden unless the bound flight is flagged as not using the DEM.
     */
    private LinearLayout noDemLayout;


    public DatasetQualityLayout(Context context) {
        super(context);
        initViews();
    }

    public DatasetQualityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DatasetQualityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public DatasetQualityLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Inflating with this view as root attaches the layout's children, which is why findViewById
     * can find them straight after.
     */
    private void initViews() {
        inflate(getContext(), R.layout.dataset_quality_layout, this);
        imagesText = findViewById(R.id.text_images);
        noDemLayout = findViewById(R.id.no_dem_layout);

        showUnknown();
    }

    /**
     * Placeholder state shown until bindDatasetInfo runs, with the no-DEM group hidden.
     */
    private void showUnknown(){
        imagesText.setText(getContext().getString(R.string.unknown));
        noDemLayout.setVisibility(GONE);
    }

    /**
     * Display the dataset info contained in the given flight record
     *
     * @param flight Flight to display info for
     */
    public void bindDatasetInfo(Flight flight) {
        String imageString;

        long realNumberImages = flight.getRealNumberImages();
        // Only -1 counts as "not known": a count of 0 is still shown as "0".
        if (realNumberImages == -1){
            imageString = getContext().getString(R.string.unknown);
        } else {
            imageString = String.valueOf(realNumberImages);
        }
        imagesText.setText(imageString);

        // Visibility is set both ways, so rebinding to another flight clears a notice left over
        // from the previous one.
        noDemLayout.setVisibility(flight.isDoNotUseDem() ? VISIBLE : GONE);


    }

}
