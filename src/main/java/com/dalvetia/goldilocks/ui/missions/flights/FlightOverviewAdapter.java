/*
 * Binds a list of Flight objects to RecyclerView rows and routes what the user does on a row to a
 * FlightActionListener. Each row shows a status text, a status-tinted icon, the name, the drone
 * model and a count line. A row tap, the open button and the entries of a popup menu each end in a
 * listener call. The adapter never changes the flight data itself. selectedFlight is state shared
 * by showFlightMenu, the popup's dismiss listener and onMenuItemClick: it is set when a menu
 * opens, stops a second menu from opening, and tells the menu handler which flight to act on.
 * Deletion first passes through a confirmation dialog.
 */
package com.dalvetia.goldilocks.ui.missions.flights;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.Flight;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the RecyclerView that displays the flights.
 */
class FlightOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  implements PopupMenu.OnMenuItemClickListener{

  /**
   * Receives every user action; deleting, copying and opening are all carried out by this
   * listener, not by the adapter.
   */
  private final FlightActionListener listener;
  private Context context;
  /**
   * Holds the list by reference exactly as given to setFlights. It starts empty, so getItemCount
   * returns 0 until the first setFlights call.
   */
  private List<Flight> flights;
  /**
   * The flight whose popup menu is open, or null when no menu is open. showFlightMenu uses it to
   * refuse a second menu, and onMenuItemClick uses it as the target of the chosen entry.
   */
  private Flight selectedFlight;

  FlightOverviewAdapter(Context context, FlightActionListener listener) {
    this.context = context;
    this.listener = listener;
    this.flights = new ArrayList<>();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
    // passed only so the layout params resolve.
    View itemView = inflater.inflate(R.layout.recycler_mission_prep_flight_item, parent, false);
    return new FlightViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    final Flight flight = flights.get(position);
    // The cast holds because onCreateViewHolder builds only FlightViewHolder instances, whatever
    // the view type.
    FlightViewHolder vHolder = (FlightViewHolder) holder;
    vHolder.bind(flight);
  }

  @Override
  public int getItemCount() {
    return flights.size();
  }

  /**
   * Replaces the list reference and requests a full rebind, since no per-item change information
   * is available here.
   */
  void setFlights(List<Flight> flights) {
    this.flights = flights;
    notifyDataSetChanged();
  }

  private void dispatchFlightClick(Flight flight) {
    listener.onFlightClick(flight);
  }

  private void dispatchFlightOpen(Flight flight) {
    listener.onFlightOpen(flight);
  }

  private void showFlightMenu(View view, Flight flight) {
    // The first menu request claims selectedFlight. Later requests return early until the dismiss
    // listener or a handled menu entry clears it.
    if (selectedFlight == null){
      this.selectedFlight = flight;
    } else {
      // A menu is already open
      return;
    }
    PopupMenu popup = new PopupMenu(context, view);
    MenuInflater inflater = popup.getMenuInflater();

    popup.setOnMenuItemClickListener(this);
    // Clearing the selection on dismiss frees the guard when the menu closes without a choice, and
    // after a delete, which does not clear the selection itself.
    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
      @Override
      public void onDismiss(PopupMenu menu) {
        selectedFlight = null;
      }
    });

    inflater.inflate(R.menu.menu_pop_up_flight_action_more, popup.getMenu());

    // The continue entry is shown and enabled only when isFlownUncompleted is true; for any other
    // flight it stays hidden.
    MenuItem contMenuItem = popup.getMenu().findItem(R.id.menu_continue);
    boolean canContinue = flight.isFlownUncompleted();
    contMenuItem.setVisible(canContinue);
    contMenuItem.setEnabled(canContinue);
    popup.show();
  }

  /**
   * Logs the prompt, then shows a dialog whose message holds the flight name. Only the positive
   * button leads to the listener's delete call.
   */
  private void confirmDelete(final Flight flight) {
    LogManager.getInstance().logCategories(
      "FlightOverviewAdapter",
      EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
      "'Are you sure you want to delete flight: " + flight.getName() + "?'"
    );

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(context.getString(R.string.dialog_message_delete_flight, flight.getName()));
    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(
          "FlightOverviewAdapter",
          EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
          "OK has been clicked"
        );
        // The row index is looked up in the current list before the listener deletes the flight,
        // so the removal notice uses the position the flight held.
        notifyItemRemoved(flights.indexOf(flight));
        listener.onFlightDelete(flight);
      }
    });

    // The cancel handler is empty: the dialog closes and nothing is changed.
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.create().show();
  }

  /**
   * Looks up the row's child views once, when the holder is created, so that bind only sets values
   * on them.
   */
  private class FlightViewHolder extends RecyclerView.ViewHolder {

    private final View itemView;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView droneView;
    private final TextView statusView;
    private final TextView timeView;
    private final Button openButton;
    private final ImageButton moreButton;

    FlightViewHolder(View itemView) {
      super(itemView);
      this.itemView = itemView;
      this.iconView = itemView.findViewById(R.id.flight_item_icon);
      this.nameView = itemView.findViewById(R.id.flight_item_text_name);
      this.droneView = itemView.findViewById(R.id.flight_item_text_drone);
      this.statusView = itemView.findViewById(R.id.flight_item_text_status);
      this.timeView = itemView.findViewById(R.id.flight_item_text_time);
      this.openButton = itemView.findViewById(R.id.flight_item_btn_open);
      this.moreButton = itemView.findViewById(R.id.flight_item_icon_more_actions);
    }

    /**
     * Chooses a colour and a status string from the flight status. For example, FLOWN_COMPLETED
     * gives blue_800 with flight_completed. Any status without its own case falls to default,
     * which gives grey_75 and pending.
     */
    private void bind(Flight flight) {
      int colorResourceId;
      int statusResId;
      switch (flight.getStatus()) {
        case READY:
          colorResourceId = R.color.orange_50;
          statusResId = R.string.ready;
          break;
        case FLOWN_UNCOMPLETED:
          colorResourceId = R.color.blue_800;
          statusResId = R.string.flight_uncompleted;
          break;
        case FLOWN_COMPLETED:
          colorResourceId = R.color.blue_800;
          statusResId = R.string.flight_completed;
          break;
        default:
          colorResourceId = R.color.grey_75;
          statusResId = R.string.pending;
      }

      statusView.setText(statusResId);

      // SRC_IN paints the status colour over the icon's opaque pixels only, so the icon keeps its
      // shape. The colour is resolved through the application context.
      iconView.setColorFilter(
          ContextCompat.getColor(GoldilocksApplication.getAppContext(), colorResourceId),
          PorterDuff.Mode.SRC_IN
      );

      // Listeners are set again on every bind. At click time they read the flight at
      // getAdapterPosition, so a recycled or shifted row acts on the flight that is at that
      // position now.
      itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          dispatchFlightClick(flights.get(getAdapterPosition()));
          }
      });

      nameView.setText(flight.getName());

      moreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showFlightMenu(view, flights.get(getAdapterPosition()));
        }
      });

      openButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dispatchFlightOpen(flights.get(getAdapterPosition()));
        }
      });

      droneView.setText(flight.getDroneModel().getPartNumberName());

      // Formats getEstimatedImageCount with the device locale and appends the minutes abbreviation
      // string. For example, 42 becomes "42 " followed by that string.
      String timeString = String.format(
              Locale.getDefault(),
              "%d ",
              flight.getEstimatedImageCount()
      ) + context.getString(R.string.minutes_abbrev);
      timeView.setText(timeString);
    }

  }

  /**
   * Interface for communicating back to the fragment.
   */
  interface FlightActionListener {

    /**
     * @param flight The flight that was opened
     */
    void onFlightClick(Flight flight);

    /**
     * Sent by the row's open button. onFlightClick, by contrast, fires when the user taps anywhere
     * on the row.
     */
    void onFlightOpen(Flight flight);

    /**
     * Called only after the user confirms in the delete dialog, and after the removal notice has
     * been sent.
     */
    void onFlightDelete(Flight flight);

    /**
     * Called from the copy menu entry. The adapter then signals an insertion at the list size read
     * after this call returns.
     */
    void onFlightCopy(Flight flight);

    /**
     * Reached only through the continue entry, which is visible only for flown-uncompleted
     * flights.
     */
    void onFlightContinue(Flight flight);

  }

  /**
   * Acts on selectedFlight, not on the menu item. Handled ids, and clicks with no selection,
   * return true so the click counts as consumed. Unknown ids return false.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    if ( selectedFlight != null ) {
      switch (item.getItemId()) {
        case R.id.menu_continue:
          LogManager.getInstance().log(
            "FlightOverviewAdapter",
            LogManager.LogCategory.UI,
            "Clicked continue flight \"" + selectedFlight.getName() + "\""
          );
          listener.onFlightContinue(selectedFlight);
          selectedFlight = null;
          break;
        case R.id.menu_make_copy:
          LogManager.getInstance().log(
            "FlightOverviewAdapter",
            LogManager.LogCategory.UI,
            "Clicked copy flight \"" + selectedFlight.getName() + "\""
          );
          listener.onFlightCopy(selectedFlight);
          // Reports a new row at index flights.size(), read after onFlightCopy has run.
          notifyItemInserted(flights.size());
          selectedFlight = null;
          return true;
        case R.id.menu_delete:
          // selectedFlight is left set here; the popup's dismiss listener is what clears it.
          confirmDelete(selectedFlight);
          return true;
        default:
          return false;
      }
      return true;
    }
    return true;
  }
}
