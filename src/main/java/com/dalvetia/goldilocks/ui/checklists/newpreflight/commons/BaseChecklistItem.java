/*
 * Base for preflight checklist steps. It resolves the title string resource once in the
 * constructor and keeps the Application so that subclasses can look up more strings; dispose does
 * nothing here.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight.commons;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.dalvetia.goldilocks.ui.checklists.newpreflight.PreflightStep;

public abstract class BaseChecklistItem implements PreflightStep {
    private String title;
    private Application application;

    public BaseChecklistItem(@NonNull Application application, @StringRes int title) {
        this.application = application;
        // Resolved once, so resource changes made later are not reflected in the title.
        this.title =  this.application.getString(title);
    }

    @Override
    public void dispose() {

    }

    @Override
    public String getTitle() {
        return title;
    }

    public Application getApplication(){
        return application;
    }
}
