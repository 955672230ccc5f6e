/*
 * Shows the takeoff step. It has an abort button that the view model enables, and a blocking error
 * panel whose OK button sends the acknowledgement. When the unit's FTS test setting is on, it also
 * shows a button that opens an FTS test dialog for the session's command handler. Data comes from
 * TakeoffViewModel through LiveData, and clicks are passed back to it. The ftsDialog field holds
 * at most one dialog, which is dismissed when a blocking error event arrives, when the dialog is
 * cancelled, or when the view is destroyed.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.dialogs.FtsDialogBuilder;

import java.util.EnumSet;

public class TakeoffFragment extends BaseFragment
{
    private Button abortButton;
    private TakeoffBlockingErrorView blockingErrorView;
    private TakeoffViewModel viewModel;
    private Button ftsButton;
    private androidx.appcompat.app.AppCompatDialog ftsDialog;

    public static TakeoffFragment newInstance()
    {
        return new TakeoffFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.tag = "TakeoffFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.checklist_fragment_takeoff, container, false);
        abortButton = view.findViewById(R.id.checklist_abort_takeoff_button);
        // Starts disabled and changes only when the view model reports whether a hold is active.
        abortButton.setEnabled(false);
        blockingErrorView = view.findViewById(R.id.view_blocking_error);
        ftsButton = view.findViewById(R.id.button_fts);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        PreflightViewModel preflightViewModel = ViewModelProviders.of(requireActivity()).get(PreflightViewModel.class);
        viewModel = preflightViewModel.getTakeoffViewModel();
        abortButton.setOnClickListener(this::onAbortClicked);
        viewModel.getAbortEnabled().observe(getViewLifecycleOwner(), this::setAbortEnabled);
        viewModel.getBlockingError().observe(getViewLifecycleOwner(), this::showBlockingError);
        blockingErrorView.setOkBtnClickListener(this::onAckClicked);

        // Checked once each time the activity is created, so a change to the setting takes effect
        // only after recreation.
        if(UnitSettings.isFtsTestEnabled(requireContext()))
        {
            ftsButton.setVisibility(View.VISIBLE);
            ftsButton.setOnClickListener((v) -> onFtsButtonClicked(preflightViewModel, v));
        }else
        {
            ftsButton.setVisibility(View.GONE);
        }

        viewModel.getBlockingErrorEvent().observe(getViewLifecycleOwner(), this::onTakeoffBlockingErrorChanged);
    }

    @Override
    public void onDestroyView()
    {
        dismissFtsDialog();
        super.onDestroyView();
    }

    private void onAbortClicked(View view)
    {
        viewModel.onAbortClicked();
    }

    private void setAbortEnabled(Boolean isEnabled)
    {
        // A null value leaves the button as it was.
        if (isEnabled != null)
            abortButton.setEnabled(isEnabled);
    }

    private void showBlockingError(String message)
    {
        // A non-null message shows the panel with that text, and null hides it. Both paths animate
        // the change when the root view exists.
        if (message != null)
        {
            if (getView() != null)
            {
                androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) getView());
            }
            blockingErrorView.setVisibility(View.VISIBLE);
            blockingErrorView.setText(message);
        } else
        {
            if (getView() != null)
            {
                androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) getView());
            }
            blockingErrorView.setVisibility(View.GONE);
        }
    }

    private void onAckClicked(View view)
    {
        viewModel.onAckClicked();
    }

    private void onFtsButtonClicked(PreflightViewModel viewModel, View v)
    {
        showFtsDialog(viewModel.getSession().getCommandHandler());
    }

    private void onTakeoffBlockingErrorChanged(AutoPilot.ModeHolder modeHolder)
    {
        // Any new ModeHolder closes an open FTS test dialog. The event's contents are not read.
        dismissFtsDialog();
    }

    private void showFtsDialog(AutoPilot autoPilot)
    {
        // Keeps repeated clicks from stacking a second dialog while one is open.
        if (ftsDialog == null)
        {
            ftsDialog = new FtsDialogBuilder(getContext(), autoPilot).create();
            ftsDialog.show();
            // When the user cancels, the field is cleared so the next click can create a new
            // dialog.
            ftsDialog.setOnCancelListener((d) -> onFtsDialogCanceled(d));
        }
    }

    private void onFtsDialogCanceled(DialogInterface dialogInterface)
    {
        dismissFtsDialog();

        LogManager.getInstance()
                .logCategories(tag,
                        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                        "Test FTS dialog is canceled");
    }

    private void dismissFtsDialog()
    {
        if (ftsDialog != null)
        {
            ftsDialog.dismiss();
            // Clearing the field lets showFtsDialog build a fresh dialog later.
            ftsDialog = null;
        }
    }
}
