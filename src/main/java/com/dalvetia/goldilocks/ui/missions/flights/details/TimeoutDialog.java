/*
 * Shows a dialog with a spinner for picking a flight's communication timeout from its aircraft
 * profile's time steps. The static timeoutSeconds is seeded from the flight, overwritten by the
 * spinner's selection listener, and read by the OK handler to write it back. Restore default
 * writes 30, and cancel only logs. Because the field is static, every open dialog shares it.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.Flight;

import java.util.EnumSet;

class TimeoutDialog {

  /**
   * Shared by show and both listeners; holds the current choice in seconds.
   */
  private static int timeoutSeconds;

  public static void show(Activity context, Flight flight) {
    timeoutSeconds = flight.getComTimeout();

    View view =
        context.getLayoutInflater().inflate(R.layout.dialog_flight_timeout,
                                            null);


    LogManager
        .getInstance()
        .logCategories("FlightTimeoutAlertDialog",
                       EnumSet
                           .of(LogManager.LogCategory.UI,
                               LogManager.LogCategory.DIALOG),
                       "To set the communication timeout");
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    // All three buttons get a fresh instance of the same listener, which branches on the button
    // code.
    alertDialogBuilder.setView(view).setPositiveButton(R.string.ok,
                                   new TimeoutClickListener(flight)).setNeutralButton(R.string.dialog_btn_restore_default,
                                                                       new TimeoutClickListener(flight)).setNegativeButton(R.string.cancel,
                                                                                                           new TimeoutClickListener(flight));

    AlertDialog dialog = alertDialogBuilder.create();

    Spinner spinner = view.findViewById(R.id.spinner_timeout);
    // Labels and steps both come from the drone model's aircraft profile, so spinner positions
    // line up with step indexes.
    String[] items =
        Flight.getTimeStepLabels(context, flight.getDroneModel().getAircraftProfile());
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(context, R.layout.spinner_dropdown_item_timeout,
                           items);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new TimeoutItemSelectedListener(flight));
    // Preselects the step equal to the current timeout; indexOf returns -1 when that value is not
    // among the steps.
    spinner.setSelection(Flight
                             .getTimeSteps(flight.getDroneModel().getAircraftProfile())
                             .indexOf(timeoutSeconds));

    dialog.setTitle(R.string.communication_timeout);
    dialog.show();
  }

  private static class TimeoutClickListener implements DialogInterface.OnClickListener {

    Flight flight;

    TimeoutClickListener(Flight flight) {
      this.flight = flight;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // OK writes the last spinner value; any button other than OK or restore default, including
      // cancel, only logs.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        LogManager
            .getInstance()
            .logCategories("FlightTimeoutAlertDialog",
                           EnumSet.of(LogManager.LogCategory.UI,
                                      LogManager.LogCategory.DIALOG),
                           "OK has been clicked with value " + timeoutSeconds);
        flight.setComTimeout(timeoutSeconds);
      } else if (which == DialogInterface.BUTTON_NEUTRAL) {
        LogManager
            .getInstance()
            .logCategories("FlightTimeoutAlertDialog",
                           EnumSet.of(LogManager.LogCategory.UI,
                                      LogManager.LogCategory.DIALOG),
                           "Neutral has been clicked with value 30");
        // Restore default ignores the spinner and always writes 30 seconds.
        flight.setComTimeout(30);
      } else {
        LogManager
            .getInstance()
            .logCategories("FlightTimeoutAlertDialog",
                           EnumSet.of(LogManager.LogCategory.UI,
                                      LogManager.LogCategory.DIALOG),
                           "Cancel has been clicked");
      }
    }
  }

  private static class TimeoutItemSelectedListener
      implements AdapterView.OnItemSelectedListener {

    Flight flight;

    TimeoutItemSelectedListener(Flight flight) {
      this.flight = flight;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
      // Turns the spinner position into seconds by taking the step at the same index, which relies
      // on the label array and step list sharing their order.
      timeoutSeconds = Flight
          .getTimeSteps(flight.getDroneModel().getAircraftProfile())
          .get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  }
}
