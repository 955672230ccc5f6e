/*
 * Shared text source for the displays that SubsystemStates hands out.
 */
package com.dalvetia.goldilocks.models.status;

public interface StatusText {
    String getText();
}
