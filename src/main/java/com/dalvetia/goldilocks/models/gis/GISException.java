/*
 * Checked exception for elevation data failures, carrying a message, a wrapped cause, or neither.
 */
package com.dalvetia.goldilocks.models.gis;

public class GISException extends Exception {

    public GISException() {
        super();
    }

    public GISException(String message) {
        super(message);
    }

    public GISException(Throwable cause) {
        super(cause);
    }
}
