/*
 * Result levels a preflight step reports; UploadFlightPlanStep uses all of them except ERROR.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight.commons;

public enum ChecklistStatus {
    NEUTRAL,
    WARNING,
    ERROR,
    OK
}
