/*
 * Holds the label, enabled flag and visible flag of one wizard button, and is built only through
 * Builder. The Builder defaults are an empty label, enabled and visible, so a bare build() gives a
 * shown, clickable button with no text.
 */
package com.dalvetia.goldilocks.ui.wizard;

public final class WizardButtonState {
    private String label;
    private boolean enabled;
    private boolean visible;

    /**
     * Copies the builder fields, so changing the builder later leaves built states untouched, and
     * one builder can produce several states.
     */
    private WizardButtonState(Builder builder) {
        label = builder.label;
        enabled = builder.enabled;
        visible = builder.visible;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public static final class Builder {
        private String label = "";
        private boolean enabled = true;
        private boolean visible = true;

        public Builder setVisible(boolean isVisible) {
            this.visible = isVisible;
            return this;
        }

        public Builder setEnabled(boolean isEnabled) {
            this.enabled = isEnabled;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public WizardButtonState build() {
            return new WizardButtonState(this);
        }
    }
}
