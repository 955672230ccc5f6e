/*
 * Immutable checklist row made of a number, a label and a ChecklistDataItem built from the given
 * status and value. Its status type comes from the older commons package, not from the
 * newpreflight enum of the same name.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight.commons;

import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;

public final class ChecklistRow {
    public final int number;
    public final String label;
    public final ChecklistDataItem detail;

    public ChecklistRow(int number, String label, ChecklistStatus status, String value) {
        this.number = number;
        this.label = label;
        detail = new ChecklistDataItem(status, value);
    }
}
