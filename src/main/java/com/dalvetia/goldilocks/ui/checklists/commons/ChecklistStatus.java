/*
 * Status values for a checklist item, with a severity ranking that merges two statuses and a
 * mapping onto the newpreflight ChecklistStatus in which both waiting states become NEUTRAL.
 */
package com.dalvetia.goldilocks.ui.checklists.commons;


public enum ChecklistStatus {
    WAITING_USER_ACTION,
    WARNING,
    ERROR,
    WAITING_DRONE,
    OK;

    /**
     * The ranking is ERROR, WARNING, WAITING_DRONE, WAITING_USER_ACTION, then OK, which is not the
     * declaration order. For example, (OK, WAITING_DRONE) gives WAITING_DRONE and (WARNING, ERROR)
     * gives ERROR. Null matches no check, so (null, null) gives OK.
     */
    public static ChecklistStatus worstStatus(ChecklistStatus status1, ChecklistStatus status2) {
        if (status1 == ERROR || status2 == ERROR) {
            return ERROR;
        } else if (status1 == WARNING || status2 == WARNING) {
            return WARNING;
        } else if (status1 == WAITING_DRONE || status2 == WAITING_DRONE) {
            return WAITING_DRONE;
        } else if (status1 == WAITING_USER_ACTION || status2 == WAITING_USER_ACTION) {
            return WAITING_USER_ACTION;
        }

        return OK;
    }

    public com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus toStepGlobalStatus() {
        switch (this) {
            case OK:
                return com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.OK;
            case WARNING:
                return com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.WARNING;
            case ERROR:
                return com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.ERROR;
            case WAITING_DRONE:
            case WAITING_USER_ACTION:
                return com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.NEUTRAL;
            default:
                return com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.NEUTRAL;
        }
    }
}
