package com.dalvetia.goldilocks.ui.wizard;

import androidx.fragment.app.Fragment;

/**
 * Represents a source for wizard page.
 */
public interface WizardPageSource {
    /**
     * Gets total count of pages being displayed by this wizard.
     */
    int getPageCount();

    /**
     * Gets the page at given index.
     *
     * @param index index of wizard page
     * @return fragment associated with the given index
     */
    Fragment createPage(int index);
}
