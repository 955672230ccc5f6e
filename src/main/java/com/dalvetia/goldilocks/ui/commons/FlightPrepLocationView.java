/*
 * Inflates a panel with a position button, an accuracy line and four warning lines, and switches
 * it between four mutually exclusive states: location disabled, location outdated, too far, or
 * current accuracy. Each show method makes its own lines visible, hides all the others and sets
 * whether the button is enabled, so whichever was called last decides what is shown. A click on
 * the button is handed to the presenter given through setPresenter.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.UnitSettings;

public class FlightPrepLocationView extends LinearLayout {

    private Button positionButton;

    private TextView accuracyText;

    private TextView accuracyWarningText;
    private TextView tooFarWarningText;
    private TextView disabledWarningText;
    private TextView outdatedWarningText;
    private FlightPrepLocationPresenter presenter;
    private UnitSettings.AltitudeUnit distanceUnit;

    public FlightPrepLocationView(Context context) {
        super(context);
        initViews();
    }

    public FlightPrepLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FlightPrepLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public FlightPrepLocationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Disabled and outdated states both lock the button whatever accuracy was shown before.
     */
    public void showDisabledWarning() {
        disabledWarningText.setVisibility(View.VISIBLE);
        positionButton.setEnabled(false);
        accuracyText.setVisibility(View.GONE);
        accuracyWarningText.setVisibility(View.GONE);
        tooFarWarningText.setVisibility(View.GONE);
        outdatedWarningText.setVisibility(View.GONE);
    }

    public void showOutdatedWarning() {
        outdatedWarningText.setVisibility(View.VISIBLE);
        positionButton.setEnabled(false);
        accuracyText.setVisibility(View.GONE);
        accuracyWarningText.setVisibility(View.GONE);
        tooFarWarningText.setVisibility(View.GONE);
        disabledWarningText.setVisibility(View.GONE);
    }

    /**
     * The message is a string resource chosen by the caller; the button stays disabled until
     * showAccuracy is called with a good enough value.
     */
    public void showTooFarWarning(int resID) {
        tooFarWarningText.setText(resID);
        tooFarWarningText.setVisibility(View.VISIBLE);
        positionButton.setEnabled(false);
        accuracyText.setVisibility(View.GONE);
        accuracyWarningText.setVisibility(View.GONE);
        disabledWarningText.setVisibility(View.GONE);
        outdatedWarningText.setVisibility(View.GONE);
    }

    public void showAccuracy(float accuracy) {
        // The accuracy arrives in meters and is converted and labelled with the unit read at
        // initialisation.
        accuracyText.setText(getResources().getString(R.string.accuracy, distanceUnit.valueFromMeters(accuracy), getResources().getString(distanceUnit.resourceAbbrID)));
        accuracyText.setVisibility(View.VISIBLE);
        // Under 20 meters enables the button and hides the warning; 25 disables it and shows the
        // warning, and exactly 20 counts as too poor.
        positionButton.setEnabled(accuracy < 20);
        accuracyWarningText.setVisibility((accuracy < 20) ? View.GONE : View.VISIBLE);
        tooFarWarningText.setVisibility(View.GONE);
        disabledWarningText.setVisibility(View.GONE);
        outdatedWarningText.setVisibility(View.GONE);
    }

    public void setPresenter(FlightPrepLocationPresenter presenter) {
        this.presenter = presenter;
    }

    private void initViews() {
        inflate(getContext(), R.layout.flight_prep_location_view, this);
        positionButton = findViewById(R.id.btn_tablet_position);
        positionButton.setOnClickListener(this::onPositionClicked);
        accuracyText = findViewById(R.id.tablet_position_accuracy);
        accuracyWarningText = findViewById(R.id.tablet_position_accuracy_warning);
        tooFarWarningText = findViewById(R.id.location_too_far_warning);
        disabledWarningText = findViewById(R.id.disabled_location_warning);
        outdatedWarningText = findViewById(R.id.outdated_location_warning);
        // The outdated text is fixed here once, as the outdated message joined to the please-wait
        // message with a space.
        String outdatedString = getResources().getString(R.string.outdated_location) + " " + getResources().getString(R.string.please_wait);
        outdatedWarningText.setText(outdatedString);
        // Read once, so a later unit setting change is not picked up by this view instance.
        distanceUnit = UnitSettings.getAltitudeUnit(getContext());
    }

    private void onPositionClicked(View view) {
        // Requires setPresenter to have been called before the first click.
        presenter.showLastLocation();
    }
}
