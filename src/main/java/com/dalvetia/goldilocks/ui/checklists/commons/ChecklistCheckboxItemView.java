/*
 * A checklist row with a checkbox, two text lines and a help button shown only once a listener is
 * set. Tapping the row toggles the checkbox. Callers style it through the exposed text views and
 * applyDenseLayout. The row saves and restores its children's state inside its own SavedState
 * instead of the shared container. Every row inflates the same layout, so its children have the
 * same ids in every row, and the shared container would let one row's checkbox state overwrite
 * another's.
 */
package com.dalvetia.goldilocks.ui.checklists.commons;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

public class ChecklistCheckboxItemView extends RelativeLayout {

    private CheckBox checkBox;
    /**
     * Protected so a subclass can restyle the first line after this class has inflated it.
     */
    protected TextView line1Text;
    private TextView line2Text;
    private ImageButton helpButton;

    private LinearLayout zone;
    private RelativeLayout itemLayout;

    public ChecklistCheckboxItemView(Context context) {
        super(context);
        initViews(context);
    }

    public ChecklistCheckboxItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChecklistCheckboxItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ChecklistCheckboxItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.item_checklist_checkbox, this);

        checkBox = findViewById(R.id.checklist_item_checkbox);
        line1Text = findViewById(R.id.checklist_item_line1);
        line2Text = findViewById(R.id.checklist_item_line2);
        helpButton = findViewById(R.id.checklist_item_icon_help);
        zone = findViewById(R.id.checklist_item_zone);
        itemLayout = findViewById(R.id.checklist_item);

        // While the constructor runs the row has no parent yet, so getRootView returns the row
        // itself and the click covers the whole row.
        getRootView().setOnClickListener(this::onRootClicked);
    }

    private void onRootClicked(View view) {
        // toggle flips the checked state and so also fires any listener set through
        // setOnCheckChangeListener.
        checkBox.toggle();
    }

    public void setOnHelpClickListener(OnClickListener onClickListener) {
        // The help button appears only when a listener is supplied.
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(onClickListener);
    }

    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        // CheckBox calls its checked-change listener when setChecked actually changes the state,
        // so this also notifies the listener.
        checkBox.setChecked(checked);
    }

    public TextView getLine1Text() {
        return line1Text;
    }

    public TextView getLine2Text() {
        return line2Text;
    }

    public void applyDenseLayout() {
        final float preferredHeight = getResources()
                .getDimensionPixelSize(R.dimen.checklist_item_preferred_height_dense);

        // Both containers get the same minimum height so the dense row shrinks evenly.
        zone.setMinimumHeight((int) preferredHeight);
        itemLayout.setMinimumHeight((int) preferredHeight);

        final float checkboxTopMargin = getResources()
                .getDimensionPixelSize(R.dimen.checklist_item_content_icon_margin_top_small);

        // LayoutParams here is RelativeLayout.LayoutParams, so the cast holds only while the
        // checkbox sits in a RelativeLayout; the left, right and bottom margins are reset to 0.
        LayoutParams params = (LayoutParams) checkBox.getLayoutParams();
        params.setMargins(0, (int) checkboxTopMargin, 0, 0);
        checkBox.setLayoutParams(params);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own onSaveInstanceState runs; the children are not frozen into the
        // shared container and are saved inside SavedState instead.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.childStates = new SparseArray();

        // Each child writes into the row's private array, so equal child ids in other rows cannot
        // collide.
        for (int index = 0; index < getChildCount(); ++index) {
            getChildAt(index).saveHierarchyState(savedState.childStates);
        }

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state goes to the superclass, and the children keep their current state.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        // The superclass state is restored before the children are.
        super.onRestoreInstanceState(savedState.getSuperState());

        for (int index = 0; index < getChildCount(); ++index) {
            getChildAt(index).restoreHierarchyState(savedState.childStates);
        }
    }

    private static class SavedState extends BaseSavedState {

        SparseArray childStates;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The class loader of SavedState is passed so the children's Parcelable state classes
            // can be loaded when read back.
            childStates = in.readSparseArray(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The write order, super state then array, must match the read order in the Parcel
            // constructor.
            out.writeSparseArray(childStates);
        }

        /**
         * Parcelable requires this CREATOR field to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public ChecklistCheckboxItemView.SavedState[] newArray(int size) {
                return new ChecklistCheckboxItemView.SavedState[size];
            }
        };
    }

}
