/*
 * Owns the ordered list of preflight steps and the session, flight and repository they share, and
 * serves step titles and fragments to the UI by position. It builds the steps at construction,
 * then watches the binding state. Each time binding moves from a settled stage into unbound or
 * in-progress, the session and every step are reset. It also receives CtuModel events from
 * EventBus to send a log file name. onCleared tears down the steps, the binding observer and the
 * EventBus registration.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.camera.CtuModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class PreflightViewModel extends AndroidViewModel {

    private MobileDeviceStep mobileDeviceStep;
    private MechanicalStep mechanicalStep;
    private CommunicationViewModel communicationViewModel;
    private PreflightChecklistViewModel checklistViewModel;
    private CameraCalibrationStep cameraCalibrationStep;
    private UploadFlightPlanStep uploadFlightPlanStep;
    private FinalChecksViewModel finalChecksViewModel;
    private TakeoffViewModel takeoffViewModel;
    private List<PreflightStep> steps = new ArrayList<>();
    private Flight flight;
    private FlightRepository flightRepository;
    private BindingManager bindingManager;
    private SessionManager session;
    private boolean awaitingBinding = true;
    /**
     * Kept in a field so the same instance can be passed to removeObserver in onCleared.
     */
    private final Observer<BindingState> bindingObserver = state -> onBindingStateChanged(state);
    

    public PreflightViewModel(Application application, SessionManager session, Flight flight, FlightRepository flightRepository, BindingManager bindingManager) {
        // Dependencies are stored before createSteps, which reads session, flight, bindingManager
        // and flightRepository. Observing comes after the steps exist because observeForever
        // delivers any current value at once, which may call startSteps over the steps list.
        super(application);
        this.session = session;
        this.flight = flight;
        this.flightRepository = flightRepository;
        this.bindingManager = bindingManager;
        createSteps(application);
        this.bindingManager.getBindingState().observeForever(bindingObserver);
        EventBus.getDefault().register(this);
    }
    
    private void onBindingStateChanged(BindingState state) {
        // Example sequence: NOT_BOUND starts the steps and clears the flag, and a following
        // IN_PROGRESS does nothing. OK or ERROR then rearms the flag, and the next NOT_BOUND or
        // IN_PROGRESS starts them again. Null states and any other stage are ignored.
        if(state != null && (state.getStage().equals(BindingState.BindingStage.BINDING_NOT_BOUND) || state.getStage().equals(BindingState.BindingStage.BINDING_IN_PROGRESS))) {
            if(awaitingBinding) {
                awaitingBinding = false;
                startSteps();
            }
        }
        else if(state != null && (state.getStage().equals(BindingState.BindingStage.BINDING_OK) || state.getStage().equals(BindingState.BindingStage.BINDING_ERROR))) {
            this.awaitingBinding = true;
        }
    }
    
    private void startSteps() {
        // The session is reset first, then each step in list order.
        session.reset(GoldilocksApplication.getAppContext());
    
        // Step Collection for Reset
        for (PreflightStep step : steps) {
            step.reset();
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // observeForever is not tied to a lifecycle, so without removeObserver the binding
        // LiveData would keep this view model referenced after it is cleared.
        for (PreflightStep step : steps) {
            step.dispose();
        }
        bindingManager.getBindingState().removeObserver(bindingObserver);
        EventBus.getDefault().unregister(this);
    }

    MobileDeviceStep getMobileDeviceStep() {
        return mobileDeviceStep;
    }
    
    MechanicalStep getMechanicalStep() {
        return mechanicalStep;
    }
    
    CommunicationViewModel getCommunicationViewModel() {
        return communicationViewModel;
    }
    
    PreflightChecklistViewModel getChecklistViewModel() {
        return checklistViewModel;
    }
    
    CameraCalibrationStep getCameraCalibrationStep() {
        return cameraCalibrationStep;
    }
    
    UploadFlightPlanStep getUploadFlightPlanStep() {
        return uploadFlightPlanStep;
    }
    
    FinalChecksViewModel getFinalChecksViewModel() {
        return finalChecksViewModel;
    }
    TakeoffViewModel getTakeoffViewModel() {
        return takeoffViewModel;
    }
    
    public SessionManager getSession() {
        return session;
    }
    
    public Flight getFlight() {
        return flight;
    }
    
    public FlightRepository getFlightRepository() {
        return flightRepository;
    }
    
    public int getStepCount() {
        return steps.size();
    }
    
    public String getStepTitle(int position) {
        // Out-of-range positions get a placeholder title instead of an exception.
        if (position >= 0 && position < steps.size()) {
            return steps.get(position).getTitle();
        } else {
            return "Not implemented";
        }
    }
    
    public Fragment getStepFragment(int position) {
        if (position >= 0 && position < steps.size()) {
            // For MobileDeviceStep and MechanicalStep, this is a new fragment on every call.
            return steps.get(position).getFragment();
        } else {
            return null;
            
        }
    }
    
    public List<PreflightStep> getSteps() {
        // Returns the internal list itself, so a caller's changes alter the steps served here.
        return steps;
    }
    
    private void createSteps(Application application) {
        // 0: Mobile Device
        mobileDeviceStep = new MobileDeviceStep(application);
        
        // 1: Mechanical Checklist
        mechanicalStep = new MechanicalStep(application);
        
        // 2: Communication
        communicationViewModel = new CommunicationViewModel(application, bindingManager, flight);
        
        // 3: Aircraft checklist
        checklistViewModel = new PreflightChecklistViewModel(application, flight);
        
        // 4: Calibration
        // Fragment must only be included if calibration task exists
        
        // 5: Upload Plan to Aircraft
        uploadFlightPlanStep = new UploadFlightPlanStep(application, session, flight, flightRepository);
        
        // 6: Final checks
        finalChecksViewModel = new FinalChecksViewModel(application);

        // 7: Takeoff
        takeoffViewModel = new TakeoffViewModel(application, session, flight);
        
        // The order here sets the page positions. The numbered comments above count a calibration
        // step. Without a calibration task there are seven steps, upload sits at position 4, and
        // getCameraCalibrationStep returns null.
        steps.add(mobileDeviceStep);
        steps.add(mechanicalStep);
        steps.add(communicationViewModel);
        steps.add(checklistViewModel);
        if (session.getCalibrationTask() != null) {
            cameraCalibrationStep = new CameraCalibrationStep(application, session.getCalibrationTask());
            steps.add(cameraCalibrationStep);
        }
        steps.add(uploadFlightPlanStep);
        steps.add(finalChecksViewModel);
        steps.add(takeoffViewModel);
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel ctuModel) {
        // Runs on the main thread, as set by the subscription. The command is sent only when the
        // model reports it can capture, with a file name built from the current time in
        // milliseconds.
        if (ctuModel.canCapture()) {
            ctuModel.sendCommand(flight.buildLogFileName(System.currentTimeMillis()));
        }
    }
}
