package com.dalvetia.goldilocks.ui.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plots points as green crosses over four quarter-circle wedges, one per quadrant, each red or
 * green by status. Points are in plot units, scaled so that rangeX or rangeY reaches the wedge
 * radius.
 */
public class MasterCalPlotView extends View
{

	/**** Constants *******************************************************************************/

	/** Dash intervals. ****/
	private static final float[] dashIntervals = {5, 18};

	/**** Instance Variables **********************************************************************/

	/** X range **/
	private float rangeX;

	/** Y range **/
	private float rangeY;

	/** Arc inset (arc centre offset). **/
	private final float arcInset = 2.5f;

    /** Dashed arc paint. ****/
    private final Paint dashedPaint = new Paint();

    /** Cross style point marker paints. **/
    private final Paint crossPaint = new Paint();

	/** Top left arc paint. **/
	private final Paint topLeftPaint = new Paint();

	/** Top right arc paint. **/
	private final Paint topRightPaint = new Paint();

	/** Lower left arc paints. **/
	private final Paint bottomLeftPaint = new Paint();

	/** Lower right arc paints. **/
	private final Paint bottomRightPaint = new Paint();

	// arc containers.
	@SuppressWarnings("FieldCanBeLocal")
	private final RectF bottomRightBounds = new RectF(), bottomLeftBounds = new RectF(),
			topLeftBounds = new RectF(), topRightBounds = new RectF();

	// status.
	int greenColor;
	int redColor;

	/**
	 * List of points added to plot.
	 **/
	private final List<PointF> points = new ArrayList<>();

	/**** Methods *********************************************************************************/

	/** {@inheritDoc} **/
	public MasterCalPlotView(Context context) {

		super(context);
		initPaints();
	}

	/** {@inheritDoc} **/
	public MasterCalPlotView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initPaints();
	}

	/** {@inheritDoc} **/
	public MasterCalPlotView(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
		initPaints();
	}

	/** {@inheritDoc} **/
	public MasterCalPlotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

		super(context, attrs, defStyleAttr, defStyleRes);
		initPaints();
	}

	/**
	 * Initialise the custom paint instances.
	 **/
	private void initPaints() {

		// get the colors.
		greenColor = ContextCompat.getColor(getContext(), R.color.green_500);
		redColor = ContextCompat.getColor(getContext(), R.color.red_500);

		// initialise paint styles.
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(Color.BLUE);
        // This width also sets the margin in draw: the radius stays twice the width, 10 px, short
        // of half the smaller side.
        dashedPaint.setStrokeWidth(5);
        // 5 px drawn, then 18 px skipped, repeating.
        dashedPaint.setPathEffect(new DashPathEffect(dashIntervals, 0));
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setColor(greenColor);
        crossPaint.setStrokeWidth(2);
		topLeftPaint.setStyle(Paint.Style.STROKE);
		topLeftPaint.setAntiAlias(true);
		topLeftPaint.setColor(redColor);
		topLeftPaint.setStrokeWidth(5);
		topRightPaint.setStyle(Paint.Style.STROKE);
		topRightPaint.setAntiAlias(true);
		topRightPaint.setColor(redColor);
		topRightPaint.setStrokeWidth(5);
		bottomLeftPaint.setStyle(Paint.Style.STROKE);
		bottomLeftPaint.setAntiAlias(true);
		bottomLeftPaint.setColor(redColor);
		bottomLeftPaint.setStrokeWidth(5);
		bottomRightPaint.setStyle(Paint.Style.STROKE);
		bottomRightPaint.setAntiAlias(true);
		bottomRightPaint.setColor(redColor);
		bottomRightPaint.setStrokeWidth(5);

	}

	/** {@inheritDoc} **/
	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		// don't draw in editor.
		if(isInEditMode()) return;

		// point vertices.
		float[] vertices;

		// calculate derived values.
		float horizontalCentre = getWidth() * 0.5f;
		float verticalCentre = getHeight() * 0.5f;
		// Example: a 400 x 300 view gives centre (200, 150) and radius min(200, 150) - 10 = 140.
		float outerRadius = Math.min(horizontalCentre, verticalCentre) - (dashedPaint.getStrokeWidth() * 2);

		// inside arcs.
		bottomRightBounds.set(
				horizontalCentre - outerRadius + arcInset, verticalCentre - outerRadius + arcInset,
				horizontalCentre + outerRadius + arcInset, verticalCentre + outerRadius + arcInset);
		// Each box is shifted by arcInset toward its own quadrant, e.g. bottom-left by (-2.5,
		// +2.5), so neighbouring wedges sit 5 px apart.
		bottomLeftBounds.set(
				horizontalCentre - outerRadius - arcInset, verticalCentre - outerRadius + arcInset,
				horizontalCentre + outerRadius - arcInset, verticalCentre + outerRadius + arcInset);
		topLeftBounds.set(
				horizontalCentre - outerRadius - arcInset, verticalCentre - outerRadius - arcInset,
				horizontalCentre + outerRadius - arcInset, verticalCentre + outerRadius - arcInset);
		topRightBounds.set(
				horizontalCentre - outerRadius + arcInset, verticalCentre - outerRadius - arcInset,
				horizontalCentre + outerRadius + arcInset, verticalCentre + outerRadius - arcInset);

		// draw arcs.
		canvas.drawArc(bottomRightBounds, 0, 90,  true, bottomRightPaint);
        // Angles run clockwise from 3 o'clock, so the four calls cover lower right, lower left,
        // upper left and upper right. useCenter closes each arc into a pie wedge.
        canvas.drawArc(bottomLeftBounds, 90, 90,  true, bottomLeftPaint);
        canvas.drawArc(topLeftBounds, 180, 90,  true, topLeftPaint);
        canvas.drawArc(topRightBounds, 270, 90,  true, topRightPaint);

		// set scale and translate on the Matrix.
		Matrix matrix = new Matrix();
		// Y is negated so positive y plots upward. With radius 140 and both ranges 2, point (1, 1)
		// maps to (270, 80) in the 400 x 300 example.
		matrix.postScale(outerRadius / rangeX, (-outerRadius) / rangeY);
		// The translation is applied after the scale, so scaling happens about the origin and the
		// result is then moved to the view centre.
		matrix.postTranslate(horizontalCentre, verticalCentre);

		// synchronise on list of points for safety.
		synchronized(points) {

			// create float[] of vertices that needs to
			// match number of filled points.
			int i;
			// The copy is made under the lock so addPoint or clearPoints on another thread cannot
			// change the list mid-copy. Mapping and drawing then use the copy without holding the
			// lock.
			vertices = new float[points.size() * 2];

			for(i = 0; i < points.size(); i++) {

				// copy xy vertex into float array.
				vertices[i * 2] = points.get(i).x;
				vertices[(i * 2) + 1] = points.get(i).y;

			}

		}

		// apply matrix on vertex list.
		matrix.mapPoints(vertices);

		// draw cross's of data points.
		for(int i = 0; i < vertices.length; i += 2) {

            // cross centre.
            float x = vertices[i], y = vertices[i + 1];
            // Each arm reaches 8 px either side, so a cross is 16 px across whatever the ranges
            // are.
            float size = 8.0f;

            // north-south and east-west arms.
            canvas.drawLine(x - size, y, x + size, y, crossPaint);
            canvas.drawLine(x, y - size, x, y + size, crossPaint);

        }

	}

	/**
	 * Add a point to the plot.
	 * @param x actual x position.
	 * @param y actual y position.
	 */
	public void addPoint(float x, float y){

		// create point.
		PointF point = new PointF(x, y);

		// synchronise on adding point, safety.
		synchronized(points) { points.add(point); }

		// invalidate regardless.
		invalidate();

	}

	/**
	 * Clear all plot points.
	 **/
	public void clearPoints(){

		// synchronize on clearing points.
		synchronized(points){ points.clear(); }

		// invalidate regardless.
		invalidate();

	}

	/**
	 * Set the status of the bottom-right arc.
	 * @param green status.
	 **/
	public void setBottomRightStatus(boolean green) {

		bottomRightPaint.setColor(green ? greenColor : redColor);
		invalidate();

	}

	/**
	 * Set the status of the bottom-left arc.
	 * @param green status.
	 **/
	public void setBottomLeftStatus(boolean green){

		bottomLeftPaint.setColor(green ? greenColor : redColor);
		invalidate();

	}

	/**
	 * Set the status of the top-left arc.
	 * @param green status.
	 **/
	public void setTopLeftStatus(boolean green){

		topLeftPaint.setColor(green ? greenColor : redColor);
		invalidate();

	}

	/**
	 * Set the status of the top-right arc.
	 * @param green status.
	 **/
	public void setTopRightStatus(boolean green){

		topRightPaint.setColor(green ? greenColor : redColor);
		invalidate();

	}

	/**
	 * Set the statuses of all arcs in one update/invalidate.
	 * @param bottomRight status.
	 * @param bottomLeft status.
	 * @param topLeft status.
	 * @param topRight status.
	 */
	public void setStatuses(boolean bottomRight, boolean bottomLeft, boolean topLeft, boolean topRight){

		// All four colours change before a single invalidate, so one redraw shows them together.
		bottomRightPaint.setColor(bottomRight ? greenColor : redColor);
		bottomLeftPaint.setColor(bottomLeft ? greenColor : redColor);
		topLeftPaint.setColor(topLeft ? greenColor : redColor);
		topRightPaint.setColor(topRight ? greenColor : redColor);

		invalidate();

	}

	/**
	 * Get the range of the plot in the X-axis.
	 **/
	public float getRangeX() { return rangeX; }

	/**
	 * Set the range of the plot in the X-axis; non-positive values fall back to 1.
	 **/
	public void setRangeX(float rangeX) {

		this.rangeX = rangeX;
		// Zero or negative becomes 1, so the scale in draw neither divides by zero nor flips the
		// axis.
		if(this.rangeX <= 0) this.rangeX = 1;
		invalidate();

	}

	/**
	 * Get the range of the plot in the Y-axis.
	 **/
	public float getRangeY() { return rangeY; }

	/**
	 * Set the range of the plot in the Y-axis; non-positive values fall back to 1.
	 **/
	public void setRangeY(float rangeY) {

		this.rangeY = rangeY;
		if(this.rangeY <= 0) this.rangeY = 1;
		invalidate();

	}

	/** {@inheritDoc} **/
	@Override
	public Parcelable onSaveInstanceState() {

		// superclass state.
		Parcelable superState = super.onSaveInstanceState();
		SavedState myState = new SavedState(superState);

		// set all held data.
		myState.rangeX = rangeX;
		myState.rangeY = rangeY;
		// A copy, so later changes to points do not alter the saved state.
		synchronized(points) { myState.points = new ArrayList<>(points); }

		return myState;

	}

	/** {@inheritDoc} **/
	@Override
	public void onRestoreInstanceState(Parcelable state) {

		// confirm actually got one of our states.
		if(!(state instanceof MasterCalPlotView.SavedState)) { super.onRestoreInstanceState(state); return; }

		// pass up.
		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());

		// assign state.
		rangeX = myState.rangeX;
		rangeY = myState.rangeY;
		points.clear();
		// Restored points replace the current ones; a state without a list leaves the plot empty.
		if(myState.points != null) points.addAll(myState.points);

	}

	/**
	 * Instance state implementation.
	 **/
	private static class SavedState extends BaseSavedState {

		/** Stored X-axis range. */
		private float rangeX;

		/** Stored Y-axis range. */
		private float rangeY;

		/** Stored list of points. */
		private ArrayList<PointF> points;

		SavedState(Parcelable superState) { super(superState); }

		/** {@inheritDoc} **/
		@Override
		public void writeToParcel(Parcel out, int flags) {

			// Written in the same order the parcel constructor reads them; keep both in step.
			super.writeToParcel(out, flags);
			out.writeFloat(rangeX);
			out.writeFloat(rangeY);
			out.writeList(points);

		}

		/** Standard Parcelable implementation. **/
		public static final Creator<SavedState> CREATOR =
				new Creator<SavedState>() {

					@Override
					public SavedState createFromParcel(Parcel in) { return new SavedState(in); }

					@Override
					public SavedState[] newArray(int size) { return new SavedState[size]; }

				};

		/** From-parcel constructor. **/
		private SavedState(Parcel in) {

			super(in);
			this.rangeX = in.readFloat();
			this.rangeY = in.readFloat();
			this.points = new ArrayList<>();
			// The PointF class loader lets readList rebuild the parcelled points.
			in.readList(points, PointF.class.getClassLoader());

		}

	}


}
