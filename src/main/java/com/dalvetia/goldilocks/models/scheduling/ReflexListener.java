/*
 * Outcome callbacks from ReflexExecutor, invoked on the main thread.
 */
package com.dalvetia.goldilocks.models.scheduling;

public interface ReflexListener {
    void onReflexFinished(ReflexExecutor executor);

    void onReflexError(ReflexExecutor executor, String errorMessage);
}
