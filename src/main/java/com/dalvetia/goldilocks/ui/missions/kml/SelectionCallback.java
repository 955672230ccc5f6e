/*
 * Abstract listener told of a checked index plus the start and end of a selection range.
 */
package com.dalvetia.goldilocks.ui.missions.kml;

public abstract class SelectionCallback {
    public abstract void onSelectionChanged(int checkedIdx, int selectStart, int selectEnd);
}
