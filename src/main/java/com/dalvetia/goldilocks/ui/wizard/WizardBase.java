/*
 * Keeps the listeners of a wizard and sends its events to them. Subclasses supply the pages and
 * the navigation, and call the protected notify methods after their state changes. Step listeners
 * sit in a list and are told at once, in the order they registered. The last-step and cancel
 * listeners each have one slot, so a new setter call replaces the previous listener. Change
 * listeners are told later, by a task posted to the main thread, which walks a copy of the list.
 */
package com.dalvetia.goldilocks.ui.wizard;

import android.os.Handler;
import android.os.Looper;

import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of {@link WizardNavigator} handling listener registration and notifications.
 */
public abstract class WizardBase implements WizardPageSource, WizardNavigator {
    private final List<StepChangeListener> stepListeners = new ArrayList<>();
    private LastStepListener lastStepListener;
    private CancelListener cancelListener;

    private final List<MaintenanceChangeListener> changeListeners = new ArrayList<>();
    /**
     * Bound to the main looper, so change notifications run on the UI thread whichever thread
     * calls notifyChangesAsync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void addStepListener(StepChangeListener listener) {
        stepListeners.add(listener);
    }

    @Override
    public void removeStepListener(StepChangeListener listener) {
        stepListeners.remove(listener);
    }

    public void setLastStepListener(LastStepListener listener) {
        lastStepListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Only delegates to goPrevious, which the subclass implements.
     */
    public void goBack() {
        goPrevious();
    }

    public void addChangeListener(MaintenanceChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(MaintenanceChangeListener listener) {
        changeListeners.remove(listener);
    }

    protected void notifyStepChanged() {
        // Walks the live list directly, without a copy, in registration order.
        for (StepChangeListener listener : stepListeners) {
            listener.onStepChanged();
        }
    }

    protected void notifyLastStepDone() {
        if (lastStepListener != null)
            lastStepListener.onLastStepDone();
    }

    protected void notifyCancel() {
        if (cancelListener != null)
            cancelListener.onCancel();
    }

    protected void notifyChangesAsync() {
        // Posts instead of calling, so listeners run after the current main-thread message. Three
        // calls in a row post three tasks, and each task notifies every listener.
        handler.post(this::notifyChangeListeners);
    }

    private void notifyChangeListeners() {
        // The copy is taken when the task runs, not when it is posted, and lets a listener remove
        // itself inside onChange while the loop continues.
        List<MaintenanceChangeListener> listeners = new ArrayList<>(changeListeners);
        for (MaintenanceChangeListener listener : listeners) {
            listener.onChange();
        }
    }
}
