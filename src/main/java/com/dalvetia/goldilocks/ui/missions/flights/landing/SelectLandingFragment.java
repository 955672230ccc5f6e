/*
 * Panel where the user picks the landing strip for a flight. It shows the existing strips in a
 * list, or a create prompt when none are listed, and hands every tap to a
 * SelectLandingContract.LandingPresenter. The host activity must implement SelectLandingListener
 * and receives the done and open-settings requests. setPresenter must be called before the
 * fragment resumes, because onResume, the buttons and the adapter callbacks all use presenter.
 * onResume asks the presenter to load landings, and the presenter calls back into showLandings,
 * which builds the adapter; addLanding, refreshList and setNextEnabled rely on that having
 * happened.
 */
package com.dalvetia.goldilocks.ui.missions.flights.landing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.BaseFragment;

import java.util.EnumSet;

/**
 * Adding landing panel
 */
public class SelectLandingFragment extends BaseFragment
        implements ActionListener, LandingOverviewAdapter.LandingActionListener, SelectLandingContract.LandingView {
    //fields
    private RelativeLayout createLandingLayout;
    /**
     * Its height is set explicitly by resizeListToContent to the total height of its rows.
     */
    private ListView landingList;
    private ScrollView listScroll;

    private TextView titleView;

    private Button nextButton;

    /**
     * Rebuilt by showLandings on every load; null until the first load.
     */
    private LandingOverviewAdapter adapter;

    private SelectLandingContract.LandingPresenter presenter;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private SelectLandingListener listener;

    public interface SelectLandingListener {
        void onSelectionDone();
        void openSettings(Flight landing);
    }

    /**
     * Required - Use newInstance();
     */
    public SelectLandingFragment() {}

    public static SelectLandingFragment newInstance() {
        return new SelectLandingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked here so that a host without the interface fails when attached rather
        // than at its first callback.
        if (context instanceof SelectLandingListener) {
            listener = (SelectLandingListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SelectLandingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source name in this fragment's log lines.
        tag = "SelectLandingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_landing, container, false);

        nextButton = rootView.findViewById(R.id.select_landing_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goNext();
            }
        });

        ImageButton backButton = rootView.findViewById(R.id.select_landing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        landingList = rootView.findViewById(R.id.select_landing_list);
        createLandingLayout = rootView.findViewById(R.id.create_landing_layout_full);
        listScroll = rootView.findViewById(R.id.select_landing_list_sv);
        titleView = rootView.findViewById(R.id.select_landing_tv_title);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MissionPreparationActivity) getActivity()).setMapLayer(presenter);
        ((MissionPreparationActivity) getActivity()).setPanelHandler((ActionListener) this);
        // Loading here rebuilds the list each time the panel comes back into view.
        presenter.loadLandings();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // On the shown SelectLandingPresenter, onAppReady drops its view and map listener
        // references, so the destroyed fragment is no longer called back.
        presenter.onAppReady();
    }

    @Override
    public void setLandingChecked(Zone landing, boolean checked) {
        // The adapter holds only LandingStrip items, so the Zone it passes back can be cast.
        presenter.setLandingChecked((LandingStrip)landing, checked);
    }

    @Override
    public void centerOnLanding(Zone landing) {
        presenter.centerOnLanding(landing);
    }

    @Override
    public void requestDelete(final Zone landing) {
        // A strip still used as the landing of another flight that has not been flown cannot be
        // deleted; in that case only a toast is shown and no dialog opens.
        if (presenter.canDeleteLanding((LandingStrip) landing)) {
            String message = requireContext().getString(R.string.dialog_message_delete_landing, landing.getName());
            new AlertDialog.Builder(requireContext())
                    .setMessage(message)
                    .setPositiveButton(R.string.delete, (dialog, which) -> onDeleteConfirmed(landing, dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onDeleteCancelled(dialog, which))
                    .create()
                    .show();
        } else {
            GeoUtils.showToast((BaseActivity) getActivity(), getResources().getString(R.string.landing_delete_not_possible));
        }
    }

    /**
     * Deletion happens only through this confirm path; the presenter then removes the strip from
     * the flight manager, the repository, this list and the map.
     */
    private void onDeleteConfirmed(Zone landing, DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "Delete landing OK has been clicked");
        presenter.deleteLanding((LandingStrip)landing);
    }

    private void onDeleteCancelled(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "Delete landing Cancel has been clicked");
    }

    public void setPresenter(SelectLandingContract.LandingPresenter presenter){
        this.presenter = presenter;
    }

    @Override
    public void addLanding(LandingStrip landing) {
        // Removing before adding keeps each strip in the list once: a strip the presenter reports
        // again is moved to the end instead of duplicated. ArrayAdapter.remove matches items by
        // equals.
        adapter.remove(landing);
        adapter.add(landing);
    }

    @Override
    public void removeLanding(LandingStrip landing) {
        adapter.remove(landing);
    }

    @Override
    public void showLandings() {
        // A fresh adapter replaces any previous one, so repeated loads never duplicate rows.
        adapter = new LandingOverviewAdapter(getContext(), this);
        landingList.setAdapter(adapter);

        // Strips are read straight from the flight manager singleton; locked strips are skipped
        // and never appear as rows.
        for (LandingStrip landing : FlightManagerProvider.getInstance().getFlightManager().getMeasurements()) {
            if (landing.isLocked()) {
                continue;
            }
            adapter.add(landing);
        }

        updateEmptyState();
    }

    /**
     * With one or more rows the list and its scroll view are shown, the create layout is hidden
     * and the title reads "select landing"; with zero rows it is the reverse, with the add-landing
     * title. The list height is recomputed afterwards in both cases.
     */
    public void updateEmptyState() {
        if (adapter.getCount() > 0) {
            landingList.setVisibility(View.VISIBLE);
            createLandingLayout.setVisibility(View.GONE);
            listScroll.setVisibility(View.VISIBLE);

            titleView.setText(R.string.select_landing_title);
        } else {
            landingList.setVisibility(View.GONE);
            createLandingLayout.setVisibility(View.VISIBLE);
            listScroll.setVisibility(View.GONE);

            titleView.setText(R.string.add_landing);
        }

        resizeListToContent();
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        // The Next button is hidden only when it should be disabled and the list is empty. For
        // example, enabled false with 3 rows leaves it visible but disabled, and enabled false
        // with 0 rows hides it.
        if (enabled || adapter.getCount() != 0) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setEnabled(enabled);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshList() {
        // Rebinds the visible rows so selection changes made by the presenter appear, then updates
        // the empty state and the list height.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void openSettings(Flight landing) {
        listener.openSettings(landing);
    }

    @Override
    public void onAction() {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Back pressed");
        goBack();
    }

    /**
     * The presenter's cancelAdd resets the flight manager before the host is told the selection is
     * finished.
     */
    private void goBack() {
        presenter.cancelAdd();
        listener.onSelectionDone();
    }

    /**
     * Measures every row under a width spec whose mode is UNSPECIFIED, so each row reports its
     * natural height, and sizes the list to the sum of those heights.
     */
    private void resizeListToContent() {
        //This throws any kind of measureSpec constraint out the window
        //target a dynamic width that depends on the list width
        int measureSpec = View.MeasureSpec.makeMeasureSpec(landingList.getWidth(), View.MeasureSpec.UNSPECIFIED);

        View currentView = null;
        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            // A single row view is passed back in as convertView for every position, so each item
            // is bound into the same view only to be measured.
            currentView = adapter.getView(i, currentView, landingList);
            if (i == 0) {
                // A row inflated without a parent has no layout params, so they are set once on
                // the first, reused view.
                currentView.setLayoutParams(new ViewGroup.LayoutParams(measureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            currentView.measure(measureSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += currentView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = landingList.getLayoutParams();

        //Add dividers size
        totalHeight += landingList.getDividerHeight() * (adapter.getCount() - 1);

        // One divider sits between each pair of rows. For example, three 60 px rows with 2 px
        // dividers give 3 × 60 + 2 × 2 = 184 px.
        params.height = totalHeight;
        landingList.setLayoutParams(params);

        // Requests a new layout so the changed height takes effect.
        landingList.requestLayout();
    }
}
