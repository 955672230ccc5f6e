/*
 * Connects a SetFlightCodeView to a CommunicationViewModel for the lifetime of a LifecycleOwner.
 * If the flight-code setting is off for the activity, it only hides the view and registers
 * nothing. Otherwise it shows the view and pushes each non-null state from the model's flight-code
 * LiveData into it. It also observes the lifecycle so the view forwards events to it only between
 * resume and pause. Edited text becomes the model's current code, and a submitted code hides the
 * keyboard before the model sends it.
 */
package com.dalvetia.goldilocks.ui.binding;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.CommunicationViewModel;

public class SetFlightCodeController implements DefaultLifecycleObserver, SetFlightCodeView.SetFlightCodeListener {

    private final SetFlightCodeView view;
    private final CommunicationViewModel viewModel;
    private final Activity activity;

    public SetFlightCodeController(LifecycleOwner lifecycleOwner, Activity activity, SetFlightCodeView view, CommunicationViewModel model) {
        this.activity = activity;
        this.view = view;
        this.viewModel = model;

        // Checked once at construction; a later change to the setting does not affect an existing
        // controller.
        if (UnitSettings.isFlightCodeEnabled(activity)) {
            // set flight code button enabled / disable depending on connection status
            view.setVisibility(View.VISIBLE);
            // Bound to lifecycleOwner, so LiveData delivers states only while the owner is started
            // and drops the observer when it is destroyed.
            model.getFlightCode().observe(lifecycleOwner, this::updateState);
            // A lifecycle that is already resumed replays onResume to a newly added observer, so
            // the listener is attached at once in that case too.
            lifecycleOwner.getLifecycle().addObserver(this);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void updateState(SetFlightCodeView.ViewState state) {
        // A null value leaves the view showing its last state, which also covers LiveData that has
        // no value yet.
        if (state != null) {
            view.setState(state);
        }
    }

    @Override
    public void onFlightCodeChanged(String flightCode) {
        // Called for every text change, so the model always holds the field's full current text.
        viewModel.setFlightCode(flightCode);
    }

    @Override
    public void onFlightCodeSubmitted(String flightCode) {
        // The keyboard is hidden before the send, for both the button and the IME send action.
        GeoUtils.hideKeyboard(activity);
        viewModel.sendMessage(flightCode);
    }

    /**
     * The view listener is attached here and cleared in onPause, so text events only reach the view
     * model between those two callbacks.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        view.setListener(this);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        view.setListener(null);
    }

}
