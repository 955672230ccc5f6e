package com.dalvetia.goldilocks.ui;

import androidx.fragment.app.Fragment;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;

/**
 * This is the base fragment for the app and is utilized to provide extra functionality to the default fragment class.
 * For example, it is used to monitor the fragment for potential memory leaks.
 */
public class BaseFragment extends Fragment {
    /**
     * Subclasses overwrite this in onCreate. It names both the log entry and the tracked screen,
     * so a subclass that never sets it reports as "BaseFragment".
     */
    protected String tag = "BaseFragment";

    @Override
    public void onResume() {
        super.onResume();
        LogManager.getInstance().log(tag, LogManager.LogCategory.NONE, "Resuming the fragment");
        UsageTracker.trackScreen(tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handed to the leak watcher only after super.onDestroy, when nothing should still hold
        // this fragment.
        GoldilocksApplication.getRefWatcher(getContext()).watch(this); // checking if there is any memory leak.
    }
}
