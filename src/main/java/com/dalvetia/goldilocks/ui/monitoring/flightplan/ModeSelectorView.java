/*
 * A flight-mode panel that inflates its layout, tags five buttons with flight modes and forwards
 * taps to a presenter, then redraws itself from the mode and phase updates the presenter pushes
 * back. Mode taps, the land-now button and the edit-done button each call a different presenter
 * method. onModeSelected highlights at most one button, rewrites the mode caption, recolours the
 * card and shows the landing-phase row only while landing awaits confirmation. setPresenter must
 * be called before any click or detach, because those paths use the presenter without a null
 * check.
 */
package com.dalvetia.goldilocks.ui.monitoring.flightplan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.FlightConstants;

import java.util.ArrayList;
import java.util.List;

public class ModeSelectorView extends RelativeLayout implements FlightModeContract.FlightModeView {

    private FlightModeContract.FlightModePresenter presenter;

    private TextView currentModeText;
    private Button gotoButton;
    private Button homeButton;
    private Button waypointsButton;
    private Button holdButton;
    private Button landingButton;
    private TextView editModeActiveText;
    private Button editModeDoneButton;

    private CardView modesCard;

    private LinearLayout landingPhaseLayout;
    /**
     * Holds every button passed to bindButton, so updateSelection can clear all of them before
     * highlighting one.
     */
    private List<Button> modeButtons;

    /**
     * Last mode and phase drawn. Both start as UNKNOWN, so the first real update passes the
     * duplicate check in onModeSelected.
     */
    private FlightConstants.FlightMode mode;
    private int phase;

    private void onModeButtonClick(View v) {
        // The cast relies on bindButton having stored a FlightMode as each button's tag.
        dispatchModeSelected((FlightConstants.FlightMode) v.getTag());
    }

    private void onLandNowClick(View v) {
        presenter.onAutoLandClicked();
    }

    private void onEditDoneClick(View v) {
        presenter.releaseGoto();
    }

    public ModeSelectorView (Context context) {
        super(context);
        init();
    }

    public ModeSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ModeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        View v = inflate(getContext(), R.layout.mode_selector, this);
        // A clickable root consumes touches on empty parts of the panel, so they do not reach
        // views beneath it.
        v.setClickable(true);
        View.OnClickListener modeClickListener = this::onModeButtonClick;
        modeButtons = new ArrayList<>();
        mode = FlightConstants.FlightMode.UNKNOWN;
        phase = FlightConstants.LandingPhase.UNKNOWN.value;
        this.modesCard = v.findViewById(R.id.card_modes);
        this.currentModeText = v.findViewById(R.id.tv_current_mode);
        this.gotoButton = v.findViewById(R.id.btn_mode_goto);
        this.homeButton = v.findViewById(R.id.btn_mode_home);
        this.waypointsButton = v.findViewById(R.id.btn_mode_mission);
        this.holdButton = v.findViewById(R.id.btn_mode_hold);
        this.landingButton = v.findViewById(R.id.btn_mode_landing);
        this.editModeActiveText = v.findViewById(R.id.tv_edit_mode_active);
        this.editModeDoneButton = v.findViewById(R.id.btn_edit_mode_done);
        this.landingPhaseLayout = v.findViewById(R.id.layout_landing_phase);
        View landNowButton = v.findViewById(R.id.btn_land_now);
        landNowButton.setOnClickListener(this::onLandNowClick);
        bindButton(gotoButton, FlightConstants.FlightMode.GOTO, modeButtons, modeClickListener);
        bindButton(homeButton, FlightConstants.FlightMode.HOME, modeButtons, modeClickListener);
        bindButton(waypointsButton, FlightConstants.FlightMode.WAYPOINTS, modeButtons, modeClickListener);
        bindButton(holdButton, FlightConstants.FlightMode.HOLD, modeButtons, modeClickListener);
        bindButton(landingButton, FlightConstants.FlightMode.LANDING, modeButtons, modeClickListener);
        editModeDoneButton.setOnClickListener(this::onEditDoneClick);
        // The edit-mode controls and the landing-phase row start hidden until the presenter
        // reports otherwise.
        onEnabledChanged(false);
        setLandingPhaseVisible(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is released from the presenter before the framework detach runs. This needs a
        // presenter to be set.
        presenter.detachView();
        super.onDetachedFromWindow();
    }

    public void setPresenter(FlightModeContract.FlightModePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onModeSelected (FlightConstants.FlightMode mode, int phase) {
        // Repeated identical updates are skipped. For example, (HOLD, 0) sent twice redraws only
        // once.
        if (this.mode == mode && this.phase == phase) {
            return;
        }
        this.mode = mode;
        this.phase = phase;

        // This is the default caption and colour, which some cases below override. Resetting to
        // white stops the yellow from EXCLUSION_ZONE_MARGIN staying after the mode changes.
        currentModeText.setText(getContext().getString(R.string.mode_title) + " " + mode.toString(getContext()));
        modesCard.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        boolean lpLayoutVisible = false;

        switch (mode) {
            case HOME:
                // For HOME, phase is decoded as a home sub-mode, and its name replaces the generic
                // mode name in the caption.
                FlightConstants.HomeMode homeMode = FlightConstants.HomeMode.fromInt(phase);
                currentModeText.setText(getContext().getString(R.string.mode_title) + " " + homeMode.toString(getContext()));
                updateSelection(homeButton, modeButtons);
                break;
            case WAYPOINTS:
                updateSelection(waypointsButton, modeButtons);
                break;
            case HOLD:
                updateSelection(holdButton, modeButtons);
                break;
            case LANDING:
                FlightConstants.LandingPhase landingPhase = FlightConstants.LandingPhase.fromInt(phase);
                // The landing caption shows the mode name, then the landing phase on a second
                // line.
                currentModeText.setText(getContext().getString(R.string.mode_title) + " " + mode.toString(getContext()) + "\n" + landingPhase.toString(getContext()));
                // The land-now row appears only in the WAITING_FOR_CONFIRM phase and is hidden in
                // every other case.
                lpLayoutVisible = landingPhase == FlightConstants.LandingPhase.WAITING_FOR_CONFIRM;
                updateSelection(landingButton, modeButtons);
                break;
            case GOTO:
                updateSelection(gotoButton, modeButtons);
                break;
            case EXCLUSION_ZONE_MARGIN:
                // No button matches this mode, so all are cleared and the card turns yellow
                // instead.
                updateSelection(null, modeButtons);
                modesCard.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_full));
                break;
            case RAPID_CLIMB:
                updateSelection(null, modeButtons);
                // For RAPID_CLIMB, phase is decoded as a climb state, and that state's name
                // becomes the caption.
                FlightConstants.RapidClimbState climbState = FlightConstants.RapidClimbState.fromInt(phase);
                currentModeText.setText(getContext().getString(R.string.mode_title) + " " + climbState.toString(getContext()));
                break;
            default:
                updateSelection(null, modeButtons);
                break;
        }

        setLandingPhaseVisible(lpLayoutVisible);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        editModeActiveText.setVisibility(enabled ? VISIBLE : GONE);
        editModeDoneButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    private void dispatchModeSelected(FlightConstants.FlightMode mode) {
        // A null mode returns early, without calling the presenter.
        if (mode == null) {
            return;
        }
        presenter.onModeSelected(mode);
    }

    /**
     * Deselects every listed button, then selects the given one. A null button leaves none
     * selected.
     */
    private void updateSelection(Button button, Iterable<Button> buttons) {
        for (Button btn : buttons) {
            btn.setSelected(false);
        }
        if (button != null)
            button.setSelected(true);
    }

    /**
     * Stores the mode as the tag that onModeButtonClick reads back, attaches the shared listener
     * and records the button for deselection.
     */
    private void bindButton(Button button, FlightConstants.FlightMode mode, List<Button> buttonList, View.OnClickListener onClickListener) {
        button.setTag(mode);
        button.setOnClickListener(onClickListener);
        buttonList.add(button);
    }

    private void setLandingPhaseVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden row takes no layout space.
        landingPhaseLayout.setVisibility(visible ? VISIBLE : GONE);
    }
}
