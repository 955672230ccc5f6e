/*
 * Hosts the flight list and connects three parties. Row actions from the adapter go to the
 * presenter. The presenter answers through showFlights, showEmptyState and openFlight, and an
 * opened flight is passed on to the host activity. A presenter must be supplied through
 * setPresenter before the fragment becomes visible or receives any row action, because every relay
 * method dereferences it. onVisible asks the presenter to reload, and onDestroy tells it to
 * release its references.
 */
package com.dalvetia.goldilocks.ui.missions.flights;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.ui.VisibilityAwareFragment;

import java.util.List;

/**
 * Displays the flight list, can be initiated from the parent activity.
 */
public class FlightOverviewFragment extends VisibilityAwareFragment
  implements FlightOverviewAdapter.FlightActionListener, FlightOverviewContract.FlightOverviewView {

  /**
   * The host activity, set in onAttach and cleared in onDetach.
   */
  private FlightOverviewFragmentListener listener;
  private FlightOverviewAdapter adapter;
  private TextView emptyView;
  /**
   * Injected through setPresenter; this fragment never creates one.
   */
  private FlightOverviewContract.FlightOverviewPresenter presenter;

  public static FlightOverviewFragment newInstance() {
    return new FlightOverviewFragment();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails at attach time when the host does not implement the listener, instead of failing later
    // when a flight is opened.
    if (context instanceof FlightOverviewFragmentListener) {
      listener = (FlightOverviewFragmentListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement FlightOverviewFragmentListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // tag is also used as the log source in onAddFlightClick.
    tag = "FlightOverviewFragment";
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mission_prep_flight, container, false);

    Button addFlightButton = view.findViewById(R.id.mission_prep_flight_add_btn);
    addFlightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAddFlightClick();
      }
    });
    emptyView = view.findViewById(R.id.mission_prep_no_flight_tv);

    RecyclerView recyclerView = view.findViewById(R.id.mission_prep_flight_list);
    // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
    // changes do not force a relayout of the list itself.
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

    // The fragment is the adapter's action listener, so every row action comes back through the
    // onFlight methods below.
    adapter = new FlightOverviewAdapter(getContext(), this);
    recyclerView.setAdapter(adapter);

    return view;
  }

  @Override
  public void onDestroy() {
    // onAppReady makes the presenter drop its view and map references. It runs before
    // super.onDestroy.
    presenter.onAppReady();
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onVisible() {
    super.onVisible();
    // Runs each time the fragment becomes visible, so the list and the map state are rebuilt on
    // every return to this tab.
    presenter.onViewReady();
  }

  public void setPresenter(FlightOverviewContract.FlightOverviewPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void showFlights(List<Flight> flights) {
    // Needs onCreateView to have run first, because the adapter and emptyView are created there.
    adapter.setFlights(flights);
  }

  @Override
  public void showEmptyState(boolean showEmpty) {
    // GONE rather than INVISIBLE, so the hidden label takes no layout space.
    emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
  }

  @Override
  public void openFlight(Flight flight) {
    listener.onFlightOpened(flight);
  }

  @Override
  public void onFlightClick(Flight flight) {
    presenter.onFlightClick(flight);
  }

  @Override
  public void onFlightOpen(Flight flight) {
    presenter.onFlightOpen(flight);
  }

  @Override
  public void onFlightDelete(Flight flight) {
    presenter.onFlightDelete(flight);
  }

  @Override
  public void onFlightCopy(Flight flight) {
    presenter.onFlightCopy(flight);
  }

  @Override
  public void onFlightContinue(Flight flight) {
    presenter.onFlightContinue(flight);
  }

  private void onAddFlightClick() {
    LogManager.getInstance().log(
      tag, LogManager.LogCategory.UI, "Clicked add a flight"
    );
    presenter.onAddFlight();
  }

  /**
   * Listener interface to handle interaction events with the FlightOverviewFragment.
   */
  public interface FlightOverviewFragmentListener {

    void onFlightOpened(Flight flight);

  }

}
