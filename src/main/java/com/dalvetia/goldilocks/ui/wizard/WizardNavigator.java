package com.dalvetia.goldilocks.ui.wizard;

/**
 * Interface that handles basic user actions such as next and previous.
 */
public interface WizardNavigator {
    /**
     * Listener for step events.
     */
    interface StepChangeListener {
        /**
         * Called after the current step changed; the Previous and Next states may differ, so views
         * read them again.
         */
        void onStepChanged();
    }

    /**
     * Listener for last step events.
     */
    interface LastStepListener {
        /**
         * Called when the wizard's last step is completed.
         */
        void onLastStepDone();
    }

    /**
     * Listener for canceled step events.
     */
    interface CancelListener {
        /**
         * Called when the wizard is cancelled.
         */
        void onCancel();
    }

    /**
     * Adds a listener that will be informed of step changes.
     *
     * @param stepChangeListener a step listener to attach
     */
    void addStepListener(StepChangeListener stepChangeListener);

    /**
     * Pass the same instance that was given to addStepListener.
     */
    void removeStepListener(StepChangeListener stepChangeListener);

    /**
     * Gets current step position.
     */
    int getCurrentStep();

    /**
     * Steps to the previous step.
     */
    void goPrevious();

    /**
     * Steps forward.
     */
    void goNext();

    /**
     * Gets details about state of "Previous" button.
     */
    WizardButtonState getPreviousState();

    /**
     * Gets details about state of "Next" button.
     */
    WizardButtonState getNextState();


}
