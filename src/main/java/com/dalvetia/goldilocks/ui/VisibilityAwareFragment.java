package com.dalvetia.goldilocks.ui;

/**
 * Works in changed visibility.
 *
 * The only callback that notifies visibility to the users is {@link androidx.fragment.app.Fragment#onResume()}
 * But in practice even if a Fragment is just below another one, there is no callback for onPause()
 * So the app still refreshes its content related to the view.
 * This class listen to visibility of this. If the visibility changes, the app refreshes the content related to visibility.
 */
public abstract class VisibilityAwareFragment extends BaseFragment {

    /**
     * Holds the last value given to setUserVisibleHint. It starts false, so onVisible cannot fire
     * before the first hint arrives.
     */
    private boolean visible = false;

    /** for when user navigates back to this fragment */
    @Override
    public void onResume() {
        super.onResume();
        notifyIfVisible();
    }

    /**
     * This method will be invoked when the visibility of this Fragment to the user changes.
     *
     * @param isVisibleToUser true if this Fragment is visible to the user and
     *                        can interact with it, false if otherwise.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.visible = isVisibleToUser;
        if (isVisibleToUser) {
            notifyIfVisible();
        } else {
            // Called on every false hint, even if onVisible never ran.
            onHidden();
        }
    }

    private void notifyIfVisible() {
        // Both conditions are needed: a hint can arrive before the fragment is resumed, and being
        // resumed alone does not mean the user sees it.
        if (visible && isResumed()) {
            onVisible();
        }
    }

    /**
     * Override this to update the user interface.
     * This gets called when this Fragment is visible to the user and resumed.
     */
    protected void onVisible() {}

    protected void onHidden() {}

}
