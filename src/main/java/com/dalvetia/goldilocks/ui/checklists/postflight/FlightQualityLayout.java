/*
 * Shows a flight's name, takeoff and landing times in UTC, duration in whole minutes and drone
 * serial, starting from "unknown" placeholders until bindFlightInfo is called. Every constructor
 * goes through initViews, which inflates the layout, appends the UTC label to the takeoff and
 * landing titles and caches the five value views. bindFlightInfo treats a timestamp of 0 as
 * missing and computes a duration only when both timestamps are set.
 */
package com.dalvetia.goldilocks.ui.checklists.postflight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.flight.Flight;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is the "Flight quality" part of the post flight checklist.
 */
public class FlightQualityLayout extends RelativeLayout {

    /**
     * Value views cached once in initViews and rewritten on each bind.
     */
    private TextView nameText;
    private TextView durationText;
    private TextView takeoffText;
    private TextView landingText;
    private TextView uavNameText;


    public FlightQualityLayout(Context context) {
        super(context);
        initViews();
    }

    public FlightQualityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FlightQualityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public FlightQualityLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The title texts do not depend on the flight, so they are set once here as the takeoff or
     * landing string, a space, then the UTC string.
     */
    private void initViews() {
        inflate(getContext(), R.layout.flight_quality_layout, this);

        ((TextView)findViewById(R.id.takeoff_title)).setText(getContext().getString(R.string.takeoff) + " " +
                getContext().getString(R.string.utc));
        ((TextView)findViewById(R.id.landing_title)).setText(getContext().getString(R.string.landing)  + " " +
                getContext().getString(R.string.utc));

        nameText = findViewById(R.id.text_name);
        durationText = findViewById(R.id.text_duration);
        takeoffText = findViewById(R.id.text_takeoff);
        landingText = findViewById(R.id.text_landing);
        uavNameText = findViewById(R.id.text_uav_name);

        showUnknown();
    }

    /**
     * Each value field starts with the unknown string until a flight is bound.
     */
    private void showUnknown(){
        nameText.setText(getContext().getString(R.string.unknown));
        durationText.setText(getContext().getString(R.string.unknown));
        takeoffText.setText(getContext().getString(R.string.unknown));
        landingText.setText(getContext().getString(R.string.unknown));
        uavNameText.setText(getContext().getString(R.string.unknown));
    }

    /**
     * Display the flight info contained in the given flight record
     *
     * @param flight Flight to display info for
     */
    public void bindFlightInfo(Flight flight) {
        nameText.setText(flight.getName());

        String landingDate;
        String takeoffDate;
        // Timestamps are epoch milliseconds handed to Date, and 0 means not recorded, so it shows
        // the unknown text instead of a date at the epoch.
        if (flight.getLandingTimestamp() != 0) {
            Date date = new Date(flight.getLandingTimestamp());
            // Locale.US gives English month abbreviations, and the UTC zone matches the UTC suffix
            // put on the titles; the pattern yields day, short month, year and 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            landingDate = sdf.format(date);
            landingText.setText(landingDate);
        } else {
            landingText.setText(R.string.unknown);
        }

        if (flight.getTakeoffTimestamp() != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // format accepts the long directly as a Number of milliseconds, the same value the
            // landing branch wraps in a Date.
            takeoffDate = sdf.format(flight.getTakeoffTimestamp());
            takeoffText.setText(takeoffDate);
        } else {
            takeoffText.setText(R.string.unknown);
        }

        if (flight.getLandingTimestamp() != 0 && flight.getTakeoffTimestamp() != 0) {
            // Each timestamp is cut down to whole minutes before subtracting, so the result counts
            // minute boundaries crossed: takeoff at 59,000 ms and landing at 61,000 ms gives 1 - 0
            // = 1 minute after only 2 seconds, while 61,000 to 119,000 ms gives 1 - 1 = 0.
            long diffMinutes = (flight.getLandingTimestamp() / 60000) - (flight.getTakeoffTimestamp() / 60000);
            // The number is formatted in the default locale, then a space and the minutes
            // abbreviation are appended.
            durationText.setText(String.format(Locale.getDefault(), "%d ", diffMinutes) + getContext().getString(R.string.minutes_abbrev));
        } else {
            durationText.setText(R.string.unknown);
        }

        //uav name
        if (!(flight.getDroneSerial().isEmpty())){
            // The drone serial fills the UAV name field, and an empty serial falls back to the
            // unknown string.
            uavNameText.setText(flight.getDroneSerial());
        }else{
            uavNameText.setText(getContext().getString(R.string.unknown));
        }

    }

}
