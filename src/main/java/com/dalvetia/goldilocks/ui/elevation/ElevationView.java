/*
 * Draws an elevation profile as a line chart with terrain, planned path, low-clearance points and
 * geofence lines, plus scroll buttons and a seek bar for panning when zoomed in. submitData hands
 * a profile to a background HandlerThread, where buildChart converts distances and heights into
 * display units and builds the data sets. A runnable posted to the chart then stores those sets
 * and flags in the fields on the UI thread and calls applyChartData, which fills the chart, sets
 * the legend and zoom, and posts a FINISHED ElevationStatusEvent. Gestures, button clicks and seek
 * bar moves all pass through updateScrollControls and updateScrollBar, so the buttons, the thumb
 * and the visible range stay in step.
 */
package com.dalvetia.goldilocks.ui.elevation;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.download.ElevationProfile;
import com.dalvetia.goldilocks.download.ElevationStatusEvent;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ElevationView extends LinearLayout {

    /**
     * The data set fields and the two alert flags are written only by runnables posted to the
     * chart, so applyChartData, buildLegend and getElevationStatus read them on the UI thread.
     */
    private LineDataSet terrainDataSet = null;
    private LineDataSet geofenceDataSet = null;
    private LineDataSet geofenceLimitDataSet = null;
    private LineDataSet alertDataSet = null;
    private LineDataSet flightDataSet = null;
    private LineChart chart;
    private boolean climbAlert = false;
    private boolean geofenceBreach = false;

    private ImageButton leftScrollButton;
    private ImageButton rightScrollButton;
    private SeekBar scrollBar;
    /**
     * When true, the legend gets an end-of-flight entry and the flight line is highlighted at the
     * start distance.
     */
    private boolean showEndOfFlight = true;

    private ShapeDrawable thumbDrawable;

    private Handler workerHandler;
    private Handler mainHandler;
    private HandlerThread workerThread;

    /**
     * Start distance in metres; -1 means the profile has none, which delays applying the data and
     * skips the highlight.
     */
    private float startDistance = -1.0f;
    /**
     * Chart width in pixels without the scroll buttons and chart margins. It stays 0 until
     * onMeasure first sees both buttons visible, and it is not recomputed after that.
     */
    private float graphWidth = 0.0f;
    private UnitSettings.AltitudeUnit verticalUnit;
    private UnitSettings.DistanceUnit horizontalUnit;

    private ScrollClickListener scrollClickListener = new ScrollClickListener();
    private ChartGestureListener chartGestureListener = new ChartGestureListener();
    private ScrollSeekListener seekBarListener = new ScrollSeekListener();

    private ElevationStatusEvent.ProfileType profileKey;

    private ZoomGraphListener zoomListener;

    public interface ZoomGraphListener {
        void onZoomChanged(ElevationView elevationView);
    }

    public enum ElevationStatus {
        OK, NO_DEM, GEOFENCE_BREACH, SLOPE_ISSUE, LOW_ALTITUDE
    }

    public ElevationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ElevationView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Ends the background looper that runs buildChart; profiles submitted afterwards are not
     * processed.
     */
    public void stopWorker() {
        workerThread.quit();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec width minus both button widths and the chart's side margins. Example:
        // 1000 px minus 48 + 48 + 8 + 8 gives a graphWidth of 888.
        if (graphWidth == 0.0f && chart != null && leftScrollButton.getVisibility() == VISIBLE && rightScrollButton.getVisibility() == VISIBLE) {
            ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) chart.getLayoutParams();
            int width = leftScrollButton.getMeasuredWidth() + rightScrollButton.getMeasuredWidth() + parms.leftMargin + parms.rightMargin;
            graphWidth = MeasureSpec.getSize(widthMeasureSpec) - width;
            updateScrollBar();
        }
    }

    /**
     * Resets the data sets and hides the scroll controls. geofenceLimitDataSet is left as it is,
     * so the next applyChartData replaces it only when the new profile has a full distance.
     */
    public void clearChart() {
        alertDataSet = null;
        terrainDataSet = null;
        flightDataSet = null;
        geofenceDataSet = null;
        leftScrollButton.setVisibility(GONE);
        rightScrollButton.setVisibility(GONE);
        scrollBar.setVisibility(GONE);
        if (chart != null) {
            chart.getLegend().setEnabled(false);
            chart.clear();
            chart.invalidate();
        }
    }

    private void handleData(ElevationProfile profile) {
        buildChart(profile);
    }

    /**
     * Callable from any thread; the profile is processed in order on the worker thread, and the
     * chart changes later on the UI thread.
     */
    public void submitData(final ElevationProfile profile) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                handleData(profile);
            }
        });
    }

    public void setNoDataText(String text) {
        if (chart != null) {
            chart.setNoDataText(text);
            chart.invalidate();
        }
    }

    public void setDescription(String text) {
        if (chart != null) {
            chart.getDescription().setText(text);
            chart.invalidate();
        }
    }

    public void setShowEndOfFlight(boolean state) {
        showEndOfFlight = state;
    }

    /**
     * Checks are in priority order: low clearance, then geofence breach, then slope, then OK if
     * the chart holds data, otherwise NO_DEM.
     */
    public ElevationStatus getElevationStatus() {
        if (alertDataSet != null && alertDataSet.getEntryCount() > 0) {
            return ElevationStatus.LOW_ALTITUDE;
        } else if (geofenceBreach) {
            return ElevationStatus.GEOFENCE_BREACH;
        } else if (climbAlert) {
            return ElevationStatus.SLOPE_ISSUE;
        } else if (chart != null && chart.getData() != null) {
            return ElevationStatus.OK;
        } else {
            return ElevationStatus.NO_DEM;
        }
    }

    /**
     * True only when both axes are fully zoomed out or at their minimum scale.
     */
    public boolean isViewportAtBounds() {
        return chart != null &&
                (chart.getViewPortHandler().isFullyZoomedOutX() ||
                        chart.getViewPortHandler().getScaleX() == chart.getViewPortHandler().getMinScaleX())
                &&
                (chart.getViewPortHandler().isFullyZoomedOutY() ||
                        (chart.getViewPortHandler().getScaleY() == chart.getViewPortHandler().getMinScaleY()));
    }

    public void setZoomGraphListener(ZoomGraphListener listener){
        zoomListener = listener;
    }

    /**
     * Zero scale factors with the y centre at half of yMax ask for the smallest zoom the viewport
     * allows. The thumb and buttons are then refreshed to match the new visible range.
     */
    public void zoomToFit() {
        if (chart != null && chart.getData() != null) {
            chart.zoom(0f, 0f, 0f, chart.getYMax() / 2.0f);
            chart.invalidate();
            updateScrollBar();
            updateScrollControls(chart.getLowestVisibleX());
        }
    }

    private void initViews() {

        // Units are read once here, so the axis suffixes and all value conversions keep these
        // units for the life of the view.
        verticalUnit = UnitSettings.getAltitudeUnit(getContext());
        horizontalUnit = UnitSettings.getDistanceUnit(getContext());

        View.inflate(getContext(), R.layout.elevation_view, this);
        chart = findViewById(R.id.eg_graph);
        chart.getXAxis().setEnabled(true);

        UnitAxisFormatter xUnitFormatter = new UnitAxisFormatter(getContext().getString(horizontalUnit.resourceAbbrID));
        chart.getXAxis().setValueFormatter(xUnitFormatter);
        chart.getAxisRight().setEnabled(false);
        UnitAxisFormatter yUnitFormatter = new UnitAxisFormatter(getContext().getString(verticalUnit.resourceAbbrID));
        chart.getAxisLeft().setValueFormatter(yUnitFormatter);

        chart.setNoDataTextColor(ContextCompat.getColor(getContext(), R.color.red_full));
        chart.setNoDataText(getContext().getString(R.string.elevation_profile_no_data));

        //Disable the highlight graph feature
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        //Disable graph scroll momentum
        chart.setDragDecelerationFrictionCoef(0);

        chart.setOnChartGestureListener(chartGestureListener);

        leftScrollButton = findViewById(R.id.graph_scroll_left_button);
        leftScrollButton.setOnClickListener(scrollClickListener);

        rightScrollButton = findViewById(R.id.graph_scroll_right_button);
        rightScrollButton.setOnClickListener(scrollClickListener);

        scrollBar = findViewById(R.id.graph_scroll_seek_bar);
        scrollBar.setOnSeekBarChangeListener(seekBarListener);

        thumbDrawable = new ShapeDrawable(new RectShape());
        thumbDrawable.getPaint().setColor(getResources().getColor(R.color.colorAccent));
        thumbDrawable.setIntrinsicHeight(getResources().getDimensionPixelSize(R.dimen.custom_seekbar_height));
        scrollBar.setThumb(thumbDrawable);
        scrollBar.setThumbOffset((int) GeoUtils.dpToPx(16.0f));

        // The worker thread runs buildChart and mainHandler targets the main looper; stopWorker
        // must be called to end the thread.
        workerThread = new HandlerThread("ElevationView");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Thumb width is the chart width divided by the x zoom, with a floor of GeoUtils.dpToPx(12).
     * Example: graphWidth 888 and scaleX 4 give a 222 px thumb.
     */
    private void updateScrollBar() {
        if (chart != null) {
            //Set the scroll bar thumb width based on the size of the graph
            int width = (int) (graphWidth / chart.getViewPortHandler().getScaleX());

            if (width < (int) GeoUtils.dpToPx(12.0f)) {
                thumbDrawable.setIntrinsicWidth((int) GeoUtils.dpToPx(12.0f));
            } else {
                thumbDrawable.setIntrinsicWidth(width);
            }

            //force the seek bar to invalidate and update the thumb size
            int progress = scrollBar.getProgress();
            // Setting the same progress again would not redraw, so the progress is moved to
            // another value and back to make the new thumb width show.
            if (progress == 0) {
                scrollBar.setProgress(1);
            } else {
                scrollBar.setProgress(0);
            }
            scrollBar.setProgress(progress);
        }
    }

    /**
     * Sets the seek bar range to the largest left offset, cMaxX minus the visible width, and
     * enables or disables each button against pos. Example: data 0 to 100 with 20 to 50 visible
     * gives a width of 30 and a max of 70; at pos 20 both arrows are enabled.
     */
    private void updateScrollControls(float pos) {
        if (chart != null) {

            if (chart.getData() != null) {

                //get lowest visible x value
                float minX = chart.getLowestVisibleX();
                //get highest visible x value
                float maxX = chart.getHighestVisibleX();
                //width of the visible range
                float xRange = maxX - minX;
                //get minimum possible bound for the chart X axis
                float cMinX = chart.getXChartMin();
                //get maximum possible bound for the chart X axis
                float cMaxX = chart.getXChartMax();
                //get max offset
                float rangeExtent = cMaxX - xRange;

                scrollBar.setMax(Math.round(rangeExtent));
                scrollBar.setProgress(Math.round(pos));

                //we are on the minimum offset, reset button back to disabled
                if (pos <= cMinX) {
                    GeoUtils.setImageButtonEnabled(getContext(), false, leftScrollButton, R.drawable.ic_arrow_back_ios_blue_full_24px);
                }

                if (pos >= rangeExtent) {
                    GeoUtils.setImageButtonEnabled(getContext(), false, rightScrollButton, R.drawable.ic_arrow_forward_ios_blue_full_24px);
                }

                // When the whole x range fits on screen, the rounded offset is 0 and all three
                // scroll controls are hidden.
                if (Math.round(rangeExtent) > 0) {
                    leftScrollButton.setVisibility(VISIBLE);
                    rightScrollButton.setVisibility(VISIBLE);
                    scrollBar.setVisibility(VISIBLE);

                    //we are some place in the middle, enable it
                    if (pos > cMinX) {
                        GeoUtils.setImageButtonEnabled(getContext(), true, leftScrollButton, R.drawable.ic_arrow_back_ios_blue_full_24px);
                    }

                    if (pos < rangeExtent) {
                        GeoUtils.setImageButtonEnabled(getContext(), true, rightScrollButton, R.drawable.ic_arrow_forward_ios_blue_full_24px);
                    }
                } else {
                    leftScrollButton.setVisibility(GONE);
                    rightScrollButton.setVisibility(GONE);
                    scrollBar.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Runs on the worker thread. profile.elevations and each per-index list must have at least as
     * many items as distances, since each is read with get(i) for every distance index.
     */
    private void buildChart(ElevationProfile profile) {

        final ElevationStatusEvent.ProfileType type = profile.type;
        final float landingDistance = profile.landingDistance;
        boolean climb = false;
        boolean breach = false;

        // With no distances, the chart is cleared on the UI thread. The FINISHED event is posted
        // from this worker thread right away, not after that clear.
        if (profile.distances.isEmpty()) {
            if (chart != null) {
                chart.post(new Runnable() {
                    @Override
                    public void run() {
                        profileKey = type;
                        startDistance = landingDistance;
                        climbAlert = false;
                        geofenceBreach = false;
                        clearChart();
                    }
                });
            }
            EventBusHelper.post(new ElevationStatusEvent(type, ElevationStatusEvent.Status.FINISHED));
            return;
        }

        List<Integer> iColors = new ArrayList<>();
        List<Entry> iEntries = new ArrayList<>();
        List<Entry> tEntries = new ArrayList<>();
        List<Entry> aEntries = new ArrayList<>();
        List<Entry> gfEntries = new ArrayList<>();
        List<Entry> gflEntries = new ArrayList<>();

        // At most one flight entry per index: geofences first, then steepSlopes, then normalSegments.
        // One colour is added with every entry, so iColors stays the same length as iEntries.
        for (int i = 0; i < profile.distances.size(); i++) {

            // X is converted with the distance unit and Y with the altitude unit; the path, alert
            // and geofence entries reuse this X, so every series lines up on the terrain points.
            Entry terrainEntry = new Entry(
                    (float) horizontalUnit.valueFromMeters(profile.distances.get(i).floatValue()),
                    (float) verticalUnit.valueFromMeters(profile.elevations.get(i).floatValue()));

            tEntries.add(terrainEntry);

            Entry entry;
            if (profile.geofences.get(i) != null) {
                breach = true;
                entry = new Entry(
                        terrainEntry.getX(),
                        (float) verticalUnit.valueFromMeters(profile.geofences.get(i).floatValue()));
                iEntries.add(entry);
                iColors.add(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            } else if (profile.steepSlopes.get(i) != null) {
                climb = true;
                entry = new Entry(
                        terrainEntry.getX(),
                        (float) verticalUnit.valueFromMeters(profile.steepSlopes.get(i).floatValue()));
                iEntries.add(entry);
                iColors.add(ContextCompat.getColor(getContext(), android.R.color.holo_orange_light));
            } else if (profile.normalSegments.get(i) != null) {
                entry = new Entry(
                        terrainEntry.getX(),
                        (float) verticalUnit.valueFromMeters(profile.normalSegments.get(i).floatValue()));
                iEntries.add(entry);
                iColors.add(ContextCompat.getColor(getContext(), R.color.blue_25));
            }

            // Low-clearance points are kept separately from the path, so one index can add both a
            // path point and an alert point.
            if (profile.lowClearances.get(i) != null) {
                entry = new Entry(
                        terrainEntry.getX(),
                        (float) verticalUnit.valueFromMeters(profile.lowClearances.get(i).floatValue()));
                aEntries.add(entry);
            }

            //geofence
            if (profile.reachableDistance > 0) {
                entry = new Entry(terrainEntry.getX(),
                        (float) verticalUnit.valueFromMeters(profile.reachableDistance));
                gfEntries.add(entry);
            }

            //geofence limit

            if (profile.fullDistance > 0) {
                entry = new Entry(terrainEntry.getX(),
                        (float) verticalUnit.valueFromMeters(profile.fullDistance));
                gflEntries.add(entry);
            }

        }

        final LineDataSet gfSet;
        if (gfEntries.size() > 0) {
            gfSet = createGeofenceDataSet(gfEntries);
        } else {
            gfSet = null;
        }
        final LineDataSet gflSet;
        if (gflEntries.size() > 0) {
            gflSet = createGeofenceLimitDataSet(gflEntries);
        } else {
            gflSet = null;
        }

        // An empty lowClearances list hands null to createAlertDataSet rather than an empty list.
        if (profile.lowClearances.size() == 0) {
            aEntries = null;
        }

        // The data sets are built here on the worker thread and stored in the fields on the UI
        // thread just before applyChartData runs.
        if (chart != null) {
            final LineDataSet flightSet = createFlightDataSet(iEntries, iColors);
            final LineDataSet terrainSet = createTerrainDataSet(tEntries);
            final LineDataSet alertSet = createAlertDataSet(aEntries);
            final boolean climbFound = climb;
            final boolean breachFound = breach;
            final Runnable apply = new Runnable() {
                @Override
                public void run() {
                    profileKey = type;
                    startDistance = landingDistance;
                    climbAlert = climbFound;
                    geofenceBreach = breachFound;
                    geofenceDataSet = gfSet;
                    geofenceLimitDataSet = gflSet;
                    flightDataSet = flightSet;
                    terrainDataSet = terrainSet;
                    alertDataSet = alertSet;
                    applyChartData();
                }
            };

            // -1 is the value for a profile with no start distance; in that case the data is
            // applied 500 ms later instead of at the next UI pass.
            if (landingDistance == -1.0f) {
                //without a start distance, apply the data after a delay
                chart.postDelayed(apply, 500);
            } else {
                //if we have a start distance do this immediately
                chart.post(apply);
            }
        }
    }

    /**
     * Data set order decides draw order and the indexes in LineData; the flight set is index 0
     * whenever it is present, which the highlight below looks up.
     */
    private void applyChartData() {
        LineData lineData = new LineData();
        if (flightDataSet != null) {
            lineData.addDataSet(flightDataSet);
        }
        if (terrainDataSet != null) {
            lineData.addDataSet(terrainDataSet);
        }
        if (alertDataSet != null && alertDataSet.getEntryCount() > 0) {
            lineData.addDataSet(alertDataSet);
        }
        if (geofenceLimitDataSet != null) {
            lineData.addDataSet(geofenceLimitDataSet);
        }
        if (geofenceDataSet != null) {
            lineData.addDataSet(geofenceDataSet);
        }

        if (chart != null) {

            //enable legend to be shown
            chart.getLegend().setEnabled(true);
            chart.getLegend().setCustom(buildLegend());
            chart.setData(lineData);
            // Limits the visible span to 180000 m in the current distance unit, so longer profiles
            // become scrollable.
            chart.setVisibleXRangeMaximum((float) horizontalUnit.valueFromMeters(180000));

            zoomToFit();

            //redraw the chart with our data
            chart.invalidate();
            chart.notifyDataSetChanged();

            updateScrollControls(chart.getLowestVisibleX());
            notifyZoomListener();

            // The start distance is converted to the chart's x unit before it highlights the
            // flight set, which draws a vertical line in blue_darker_full.
            if (showEndOfFlight && startDistance != -1.0f) {

                float sDist = (float) horizontalUnit.valueFromMeters(startDistance);
                chart.highlightValue(sDist, lineData.getIndexOfDataSet(flightDataSet));

            }
            EventBusHelper.post(new ElevationStatusEvent(profileKey, ElevationStatusEvent.Status.FINISHED));
        }
    }

    /**
     * The path entry is always first. At most one red alert entry follows: elevation alert when
     * low clearances and a breach occur together, low height for clearances alone, or above
     * geofence for a breach alone.
     */
    private ArrayList<LegendEntry> buildLegend() {

        ArrayList<LegendEntry> legend = new ArrayList<>();

        LegendEntry legendEntry = new LegendEntry();
        legendEntry.label = getContext().getString(R.string.elevation_profile_z_path);
        legendEntry.formColor = ContextCompat.getColor(getContext(), R.color.blue_25);
        legend.add(legendEntry);

        if (geofenceDataSet != null) {
            legendEntry = new LegendEntry();
            legendEntry.label = getContext().getString(R.string.flight_comp_geofence_title);
            legendEntry.formColor = ContextCompat.getColor(getContext(), R.color.geofence_elevation_line);
            legend.add(legendEntry);
        }

        if (alertDataSet != null && alertDataSet.getEntryCount() > 0 && geofenceBreach) {
            legendEntry = new LegendEntry();
            legendEntry.label = getContext().getString(R.string.alert_elevation);
            legendEntry.formColor = ContextCompat.getColor(getContext(), android.R.color.holo_red_dark);
            legend.add(legendEntry);
        } else if (alertDataSet != null && alertDataSet.getEntryCount() > 0) {
            legendEntry = new LegendEntry();
            legendEntry.label = getContext().getString(R.string.alert_height_low);
            legendEntry.formColor = ContextCompat.getColor(getContext(), android.R.color.holo_red_dark);
            legend.add(legendEntry);
        } else if (geofenceBreach) {
            legendEntry = new LegendEntry();
            legendEntry.label = getContext().getString(R.string.alert_above_geofence);
            legendEntry.formColor = ContextCompat.getColor(getContext(), android.R.color.holo_red_dark);
            legend.add(legendEntry);
        }

        if (climbAlert) {
            legendEntry = new LegendEntry();
            legendEntry.label = getContext().getString(R.string.climb_alert);
            legendEntry.formColor = ContextCompat.getColor(getContext(), android.R.color.holo_orange_light);
            legend.add(legendEntry);
        }

        if (showEndOfFlight) {
            legendEntry = new LegendEntry();
            legendEntry.label = getContext().getString(R.string.end_of_current_flight);
            legendEntry.formColor = ContextCompat.getColor(getContext(), R.color.blue_darker_full);
            legend.add(legendEntry);
        }

        return legend;
    }


    private LineDataSet createFlightDataSet(List<Entry> values, List<Integer> colors) {

        // create a data set with its label
        LineDataSet set = new LineDataSet(values, getContext().getString(R.string.elevation_profile_z_path));
        set.setLineWidth(2.5f);
        set.setDrawValues(false);
        set.setCircleRadius(4f);
        set.setColor(ContextCompat.getColor(getContext(), R.color.blue_25));
        set.setCircleColors(colors);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setHighLightColor(getResources().getColor(R.color.blue_darker_full));
        set.setHighlightLineWidth(1f);
        return set;
    }

    private LineDataSet createTerrainDataSet(List<Entry> values) {
        LineDataSet set = new LineDataSet(values, getContext().getString(R.string.elevation_profile_z_terrain));
        set.setColor(ContextCompat.getColor(getContext(), R.color.green_25));
        set.setLineWidth(1f);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setFillColor(ContextCompat.getColor(getContext(), R.color.green_25));
        set.setDrawFilled(true);
        set.setHighlightEnabled(false);
        set.setFillFormatter(new MinimumYProvider());
        return set;
    }

    /**
     * The line colour is transparent and the width is 0, so only the red circles at each
     * low-clearance point are visible.
     */
    private LineDataSet createAlertDataSet(List<Entry> values) {

        LineDataSet set = new LineDataSet(values, getContext().getString(R.string.alert_elevation));
        set.setColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        set.setCircleColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        set.setCircleHoleColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        set.setDrawCircleHole(false);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setDrawFilled(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setLineWidth(0f);
        set.setHighlightEnabled(false);
        set.setCircleRadius(2f);

        return set;
    }

    private LineDataSet createGeofenceDataSet(List<Entry> values) {
        LineDataSet set = new LineDataSet(values, getContext().getString(R.string.flight_comp_geofence_title));
        set.setLineWidth(2f);
        set.setColor(ContextCompat.getColor(getContext(), R.color.geofence_elevation_line));
        set.setDrawValues(false);
        set.setDrawCircles(false);
        return set;
    }

    /**
     * Same colour and style as the reachable geofence line, but 1 instead of 2 wide, so the two
     * are told apart by thickness.
     */
    private LineDataSet createGeofenceLimitDataSet(List<Entry> values) {

        LineDataSet set = createGeofenceDataSet(values);
        set.setLineWidth(1.0f);

        return set;
    }

    private void notifyZoomListener() {
        if (zoomListener != null) {
            zoomListener.onZoomChanged(this);
        }
    }

    /**
     * Rounds to a whole number and adds the unit abbreviation; for example, 1234.6 with suffix m
     * gives "1234" rounded up to "1235 m".
     */
    private static class UnitAxisFormatter extends ValueFormatter {
        private final String unitSuffix;

        UnitAxisFormatter(String unitSuffix) {
            this.unitSuffix = unitSuffix;
        }

        @Override
        public String getFormattedValue(float value) {
            return String.format(Locale.US, "%.0f " + unitSuffix, value);
        }
    }

    /**
     * Either arrow moves the view by half the visible width, measured from the left edge. Example:
     * with 20 to 50 visible, left goes to 5 and right goes to 35.
     */
    public class ScrollClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {

            if (chart != null && chart.getData() != null) {
                float lowestX = chart.getLowestVisibleX();
                float highestX = chart.getHighestVisibleX();
                float offset = (highestX - lowestX) / 2;
                float curPos = 0.0f;
                if (view.getId() == R.id.graph_scroll_left_button) {
                    curPos = lowestX - offset;
                } else if (view.getId() == R.id.graph_scroll_right_button) {
                    curPos = lowestX + offset;
                }
                chart.moveViewToX(curPos);
                updateScrollControls(curPos);
            }
        }
    }

    public class ScrollSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags move the chart, so the setProgress calls in updateScrollBar and
            // updateScrollControls do not pan it.
            if (chart != null && fromUser) {
                int pos = progress;
                // At the bar's maximum, the target is moved one unit further, so the view goes one
                // past the rounded max offset.
                if (progress == seekBar.getMax()) {
                    pos++;
                }
                chart.moveViewToX((float) pos);
                updateScrollControls(pos);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public class ChartGestureListener implements OnChartGestureListener {

        /**
         * Set only by a double tap, so onChartGestureEnd refreshes the controls and the listener
         * only after a double-tap zoom.
         */
        private boolean dragging = false;

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            if (dragging) {
                if (chart != null) {
                    updateScrollControls(chart.getLowestVisibleX());
                    updateScrollBar();
                }
                notifyZoomListener();
                dragging = false;
            }
        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
            dragging = true;
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

        }

        /**
         * Zoom changes the visible width, so both the offset range and the thumb width are
         * refreshed, and the zoom listener is told.
         */
        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            if (chart != null) {
                updateScrollControls(chart.getLowestVisibleX());
                updateScrollBar();
            }
            notifyZoomListener();
        }

        /**
         * Panning keeps the zoom, so only the offset and button states need refreshing here.
         */
        @Override
        public void onChartTranslate(MotionEvent me, float scaleX, float scaleY) {
            if (chart != null) {
                updateScrollControls(chart.getLowestVisibleX());
            }
        }

        @Override
        public void onChartLongPressed(MotionEvent me) {

        }

        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {

        }
    }
}
