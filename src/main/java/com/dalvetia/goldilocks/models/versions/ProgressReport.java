/*
 * Progress update carrying a message, status, step and numeric value, filled by Gson from JSON or
 * set through the setters.
 */
package com.dalvetia.goldilocks.models.versions;

import com.google.gson.annotations.SerializedName;

public class ProgressReport {

    /**
     * The message has no setter, so only deserialization sets it, and an absent key leaves it
     * null.
     */
    @SerializedName("message")
    private String message;

    @SerializedName("status")
    public String status;

    @SerializedName("step")
    public String step;

    /**
     * An absent "value" key leaves 0.
     */
    @SerializedName("value")
    public int value;

    public ProgressReport() {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getStep() {
        return step;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
