/*
 * An immutable pair of a checklist status and an optional message; ChecklistItemView hides its
 * second line when message is null, so the one-argument constructor gives a row that shows status
 * only.
 */
package com.dalvetia.goldilocks.ui.checklists.commons;

public final class ChecklistDataItem {

    public final ChecklistStatus status;
    public final String message;

    public ChecklistDataItem(ChecklistStatus status) {
        this.status = status;
        message = null;
    }

    public ChecklistDataItem(ChecklistStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ChecklistDataItem{" +
                "status=" + status +
                ", message=" + message +
                '}';
    }
}
