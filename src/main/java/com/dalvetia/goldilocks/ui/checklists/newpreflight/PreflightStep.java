/*
 * Contract for one preflight step: it supplies its screen fragment, a LiveData of its result
 * status and a title, and it can be reset or disposed.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;

public interface PreflightStep {
    Fragment getFragment();

    LiveData<ChecklistStatus> getResultLiveData();

    String getTitle();

    void dispose();

    void reset();
}
