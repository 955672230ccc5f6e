/*
 * Describes the binding progress shown to observers as a stage, a progress value, an error code
 * and the client name text. Instances come only from the static factories, and the manager,
 * scheduler and binder post them into the session. fromMessage maps a drone status reply, while
 * the other factories set a fixed stage with zero progress.
 */
package com.dalvetia.goldilocks.models.binding;

import com.dalvetia.goldilocks.models.msg.BindingMessage;
import com.dalvetia.goldilocks.models.session.OptionalText;

/**
 * Immutable snapshot for observers. The meaning of the error code depends on the stage: GCS_ERROR
 * holds a StationErrorCode code, and the two families share values such as 260.
 */
public final class BindingState {
    private final BindingStage stage;
    private final int progress;
    private final int errorCode;
    private final OptionalText bindingData;

    /**
     * Used by factories that have no client text; bindingData becomes an empty OptionalText rather
     * than null.
     */
    private BindingState(BindingStage stage, int progress, int errorCode) {
        this.stage = stage;
        this.progress = progress;
        this.errorCode = errorCode;
        this.bindingData = new OptionalText();
    }

    private BindingState(BindingStage stage, int progress, int errorCode, OptionalText bindingData) {
        this.stage = stage;
        this.progress = progress;
        this.errorCode = errorCode;
        this.bindingData = bindingData;
    }

    static BindingState notBound() {
        return new BindingState(BindingStage.BINDING_NOT_BOUND, 0, 0);
    }

    /**
     * An incompatible client keeps the reason text, and the code is fixed to
     * BindingErrorCode.VERSION_NOK (260).
     */
    static BindingState error(OptionalText reason) {
        return new BindingState(BindingStage.BINDING_ERROR, 0, BindingErrorCode.VERSION_NOK.code, reason);
    }

    /**
     * GCS_ERROR stores the StationErrorCode number; for example, TIMEOUT gives 262.
     */
    static BindingState gcsError(StationErrorCode code) {
        return new BindingState(BindingStage.GCS_ERROR, 0, code.code);
    }

    static BindingState gcsInProgress() {
        return new BindingState(BindingStage.GCS_IN_PROGRESS, 0, 0);
    }

    static BindingState waitingDroneCom() {
        return new BindingState(BindingStage.BINDING_WAITING_DRONE_COM, 0, 0);
    }

    /**
     * IN_PROGRESS copies remainingTime into progress, REJECTED copies the reject reason's code,
     * and BOUND gives BINDING_OK. NOT_BOUND and any other client state give BINDING_NOT_BOUND.
     * Every branch keeps the client name.
     */
    public static BindingState fromMessage(BindingMessage.BindingStatus payload) {
        switch (payload.clientState) {
            case IN_PROGRESS:
                return new BindingState(BindingStage.BINDING_IN_PROGRESS, payload.remainingTime, 0, payload.clientName);
            case REJECTED:
                return new BindingState(BindingStage.BINDING_ERROR, 0, payload.rejectReason.code, payload.clientName);
            case BOUND:
                return new BindingState(BindingStage.BINDING_OK, 0, 0, payload.clientName);
            case NOT_BOUND:
            default:
                return new BindingState(BindingStage.BINDING_NOT_BOUND, 0, 0, payload.clientName);
        }
    }

    public BindingStage getStage() {
        return stage;
    }

    public int getProgress() {
        return progress;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public OptionalText getBindingData() {
        return bindingData;
    }

    public enum BindingStage {
        GCS_IN_PROGRESS,
        GCS_ERROR,
        BINDING_WAITING_DRONE_COM,
        BINDING_NOT_BOUND,
        BINDING_OK,
        BINDING_IN_PROGRESS,
        BINDING_ERROR
    }
}
