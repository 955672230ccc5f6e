/*
 * Holds the application, session, flight, repository and binding settings given at construction,
 * and passes them to a new PreflightViewModel whenever the ViewModelProvider asks this factory for
 * a model. The requested class is not checked, so the result is a PreflightViewModel whatever
 * class is asked for, and the unchecked cast only fails where the caller uses it as another type.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight.commons;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.PreflightViewModel;

public class PreflightViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private Application application;
    private Flight flightPlan;
    private FlightRepository planProvider;
    private SessionManager flightContext;
    private BindingManager settings;

    public PreflightViewModelFactory(Application application, SessionManager flightContext, Flight flightPlan, FlightRepository planProvider, BindingManager settings) {
        super();
        this.application = application;
        this.flightContext = flightContext;
        this.flightPlan = flightPlan;
        this.planProvider = planProvider;
        this.settings = settings;
    }

    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Each call builds a new instance; reuse across configuration changes comes from the
        // ViewModelProvider's store, not from this factory.
        return (T) new PreflightViewModel(application, flightContext, flightPlan, planProvider, settings);
    }
}
