/*
 * Result of handleEvent; the default code 0 makes ReflexExecutor do nothing.
 */
package com.dalvetia.goldilocks.models.scheduling;

public class ReflexResult {
    public int code;
    public String message;

    public ReflexResult() {
        this.code = 0;
    }
}
