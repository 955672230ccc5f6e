/*
 * Supplies the repeated action and judges each event for ReflexExecutor.
 */
package com.dalvetia.goldilocks.models.scheduling;

public interface ReflexProvider {
    ReflexResult handleEvent(ReflexExecutor.ReflexEvent event);

    void execute();
}
