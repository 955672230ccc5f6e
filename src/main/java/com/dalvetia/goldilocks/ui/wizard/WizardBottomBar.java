/*
 * A compound view whose Previous and Next buttons both drive a WizardNavigator and show its state.
 * bind stores the navigator, wires the clicks to goPrevious and goNext, and paints both buttons
 * from the current state. It then subscribes, so each step change repaints the label, the
 * visibility and the enabled flag of each button. unbind drops the subscription and the reference,
 * after which clicks and refreshes do nothing. bind must come before unbind.
 */
package com.dalvetia.goldilocks.ui.wizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.delair.delairflightdeck.R;

public final class WizardBottomBar extends LinearLayout {
    private WizardNavigator navigator;

    private Button previousButton;
    private Button nextButton;

    /**
     * Kept in a field so that unbind removes the same instance that bind registered. A fresh
     * method reference is not guaranteed to equal the registered one.
     */
    private final WizardNavigator.StepChangeListener stepListener = this::refreshButtons;

    public WizardBottomBar(Context context) {
        super(context);
        initViews(context);
    }

    public WizardBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WizardBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public WizardBottomBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Every constructor calls this. The layout is inflated into this view itself, and the buttons
     * are looked up afterwards.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.view_wizard_bottom_bar, this);
        previousButton = (Button) findViewById(R.id.btn_previous);
        nextButton = (Button) findViewById(R.id.btn_next);
    }

    public void bind(WizardNavigator navigator) {
        this.navigator = navigator;
        previousButton.setOnClickListener(this::onPreviousClicked);
        nextButton.setOnClickListener(this::onNextClicked);

        // Paints the buttons once before subscribing, so they match the current step even before
        // any change event arrives.
        refreshButtons();
        navigator.addStepListener(stepListener);
    }

    private void onPreviousClicked(View view) {
        if (navigator != null)
            navigator.goPrevious();
    }

    private void onNextClicked(View view) {
        if (navigator != null)
            navigator.goNext();
    }

    public void unbind() {
        // Requires an earlier bind. With navigator null this line throws a NullPointerException.
        navigator.removeStepListener(stepListener);
        navigator = null;
    }

    private void refreshButtons() {
        if (navigator != null) {
            WizardButtonState previousState = navigator.getPreviousState();
            previousButton.setText(previousState.getLabel());
            // Uses GONE rather than INVISIBLE, so a hidden button gives up its space in the bar.
            previousButton.setVisibility(previousState.isVisible() ? VISIBLE : GONE);
            previousButton.setEnabled(previousState.isEnabled());

            WizardButtonState nextState = navigator.getNextState();
            nextButton.setText(nextState.getLabel());
            nextButton.setVisibility(nextState.isVisible() ? VISIBLE : GONE);
            nextButton.setEnabled(nextState.isEnabled());
        }
    }
}
