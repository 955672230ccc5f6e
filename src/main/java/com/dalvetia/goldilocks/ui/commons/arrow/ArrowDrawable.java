/*
 * Draws an animated icon of three straight strokes whose end points slide along pre-shaped curves
 * as progress goes from 0 to 1. Each stroke is an ArrowLine built from two PathPairs. A PathPair
 * follows its first curve for progress 0 to 0.5 and its second curve for 0.5 to 1, and the stroke
 * joins the two points it yields. The curves are written in coordinates tuned for density 3 and
 * rescaled at construction, and draw can flip the image vertically about its centre. setProgress,
 * setMirrored, setColor, setAlpha and setColorFilter each invalidate the drawable so the host
 * redraws it.
 */
package com.dalvetia.goldilocks.ui.commons.arrow;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ArrowDrawable extends Drawable {

    private final boolean roundCap;
    private final Paint paint;

    private final ArrowLine firstLine;
    private final ArrowLine secondLine;
    private final ArrowLine thirdLine;

    private final Rect bounds;
    private final float halfStroke;

    /**
     * Defaults to 0, which places each stroke between the start points of its curves.
     */
    private float progress;
    private boolean mirrored;

    /**
     * Scratch buffers shared by all three ArrowLines during draw; each drawLine call overwrites
     * both before reading them.
     */
    private final float[] startPoint = new float[]{0,0};
    private final float[] endPoint = new float[]{0,0};

    public ArrowDrawable(Resources res){
        this(res, false);
    }

    public ArrowDrawable(Resources res, boolean roundCap){
        this.roundCap = roundCap;
        final float density = res.getDisplayMetrics().density;
        // A 2 dp stroke; halfStroke is used to shorten lines when round caps are on.
        final float strokeWidth = 2 * density;
        
        halfStroke = strokeWidth/2f;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // A square of 23.5 dp truncated to pixels; at density 2 this is 47 by 47.
        final int angularWidth = (int) (23.5F * density);
        bounds = new Rect(0, 0, angularWidth, angularWidth);

        //Line relative to top right angle
        Path angularFirstFirst = new Path();
        // moveTo is absolute and rCubicTo takes offsets from that point, so this curve ends near
        // 60.53, 17.235, which is where the second curve starts.
        angularFirstFirst.moveTo(5.042F, 20f);
        angularFirstFirst.rCubicTo(8.125f, -16.317f, 39.753f, -27.851f, 55.49f, -2.765f);
        Path angularFirstSecond = new Path();
        angularFirstSecond.moveTo(60.531F, 17.235F);
        angularFirstSecond.rCubicTo(11.301f, 18.015f, -3.699f, 46.083f, -23.725f, 43.456f);
        scalePath(angularFirstFirst, density);
        scalePath(angularFirstSecond, density);
        PathPair angularFirst = new PathPair(angularFirstFirst, angularFirstSecond);
        Path angularSecondFirst = new Path();
        angularSecondFirst.moveTo(64.959F, 20f);
        angularSecondFirst.rCubicTo(4.457f, 16.75f, 1.512f, 37.982f, -22.557f, 42.699f);
        Path angularSecondSecond = new Path();
        angularSecondSecond.moveTo(42.402F, 62.699F);
        // This segment uses absolute cubicTo, unlike its neighbours.
        angularSecondSecond.cubicTo(18.333F, 67.418F, 8.807F, 45.646F, 8.807F, 32.823F);
        scalePath(angularSecondFirst, density);
        scalePath(angularSecondSecond, density);
        PathPair angularSecond = new PathPair(angularSecondFirst, angularSecondSecond);

        // The top stroke runs from a point on angularFirst to the point on angularSecond at the
        // same progress.
        firstLine = new ArrowLine(angularFirst, angularSecond);

        //Line relative to middle angle
        Path centralFirstFirst = new Path();
        centralFirstFirst.moveTo(5.042F, 35f);
        centralFirstFirst.cubicTo(5.042f, 20.333f, 18.625f, 6.791f, 35f, 6.791f);
        Path centralFirstSecond = new Path();
        centralFirstSecond.moveTo(35f, 6.791f);
        centralFirstSecond.rCubicTo(16.083f, 0f, 26.853f, 16.702f, 26.853f, 28.209f);
        scalePath(centralFirstFirst, density);
        scalePath(centralFirstSecond, density);
        PathPair centralFirst = new PathPair(centralFirstFirst, centralFirstSecond);
        Path centralSecondFirst = new Path();
        centralSecondFirst.moveTo(64.959F, 35);
        centralSecondFirst.rCubicTo(0f, 10.926f, -8.709f, 26.416f, -29.958f, 26.416f);
        Path centralSecondSecond = new Path();
        centralSecondSecond.moveTo(35f, 61.416f);
        centralSecondSecond.rCubicTo(-7.5f, 0f, -23.946f, -8.211f, -23.946f, -26.416f);
        scalePath(centralSecondFirst, density);
        scalePath(centralSecondSecond, density);
        PathPair centralSecond = new PathPair(centralSecondFirst, centralSecondSecond);

        secondLine = new ArrowLine(centralFirst, centralSecond);

        //Line relative to bottom right angle
        Path downFirstFirst = new Path();
        downFirstFirst.moveTo(5.042F, 50F);
        downFirstFirst.cubicTo(2.5f, 43.312f, 0.013f, 26.546f, 9.475f, 17.346f);
        Path downFirstSecond = new Path();
        downFirstSecond.moveTo(9.475F, 17.346F);
        downFirstSecond.rCubicTo(9.462f, -9.2f, 24.188f, -10.353f, 27.326f, -8.245f);
        scalePath(downFirstFirst, density);
        scalePath(downFirstSecond, density);
        PathPair downFirst = new PathPair(downFirstFirst, downFirstSecond);
        Path downSecondFirst = new Path();
        downSecondFirst.moveTo(64.959F, 50f);
        downSecondFirst.rCubicTo(-7.021f, 10.08f, -20.584f, 19.699f, -37.361f, 12.74f);
        Path downSecondSecond = new Path();
        downSecondSecond.moveTo(27.598F, 62.699F);
        downSecondSecond.rCubicTo(-15.723f, -6.521f, -18.8f, -23.543f, -18.8f, -25.642F);
        scalePath(downSecondFirst, density);
        scalePath(downSecondSecond, density);
        PathPair downSecond = new PathPair(downSecondFirst, downSecondSecond);

        thirdLine = new ArrowLine(downFirst, downSecond);
    }

    /**
     * Scales about the origin by density / 3. At density 2 the factor is about 0.667, and at
     * exactly 3 no transform is applied.
     */
    private static void scalePath(Path path, float density){
        // scale path based on screen density
        if (density != 3){ // by default, tuned for density=3
            final Matrix matrix = new Matrix();
            final float scale = density / 3;
            matrix.setScale(scale, scale, 0, 0);
            path.transform(matrix);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return bounds.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return bounds.width();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mirrored){
            canvas.save();
            // Flips vertically about the centre, computed with integer halves of the intrinsic
            // size. save and restore are paired only when mirrored is true.
            canvas.scale(1F, -1F, getIntrinsicWidth()/2, getIntrinsicHeight()/2);
        }
        firstLine.drawLine(canvas);
        secondLine.drawLine(canvas);
        thirdLine.drawLine(canvas);
        if (mirrored){
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    public void setColor(int color){
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because anti-aliased strokes leave the rest of the bounds
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void setProgress(float progress){
        // The range 0 to 1 is inclusive; values outside it throw, so callers must clamp values
        // such as animator overshoot.
        if (progress > 1 || progress < 0)
            throw new IllegalArgumentException("Value must be between 1 and zero inclusive!");
        this.progress = progress;
        invalidateSelf();
    }

    public void setMirrored(boolean mirrored){
        this.mirrored = mirrored;
        invalidateSelf();
    }

    /**
     * A helper to manage two paths
     */
    private static class PathPair {
        private final PathMeasure firstMeasure;
        private final PathMeasure secondMeasure;
        private final float firstLength;
        private final float secondLength;

        private PathPair(Path first, Path second){
            firstMeasure = new PathMeasure(first, false);
            secondMeasure = new PathMeasure(second, false);
            firstLength = firstMeasure.getLength();
            secondLength = secondMeasure.getLength();
        }

        private void getPosition(float progress, float[] dest){
            // For example, progress 0.25 takes the point halfway along the first curve, 0.5 its
            // end, and 0.75 the point halfway along the second curve.
            if (progress <= 0.5){
                firstMeasure.getPosTan(firstLength * (progress * 2), dest, null);
            } else {
                secondMeasure.getPosTan(secondLength * ((progress - 0.5f) * 2), dest, null);
            }
        }
    }

    /**
     * A helper to manage an arrow line
     */
    private class ArrowLine{
        private final PathPair firstHalf;
        private final PathPair secondHalf;

        private ArrowLine(PathPair firstHalf, PathPair secondHalf){
            this.firstHalf = firstHalf;
            this.secondHalf = secondHalf;
        }

        private void drawLine(Canvas canvas){
            // Both ends are sampled at the same progress, so the stroke's two end points move
            // together.
            firstHalf.getPosition(progress, startPoint);
            secondHalf.getPosition(progress, endPoint);
            // A round cap extends each end by half the stroke width, so the end points are pulled
            // in first.
            if (roundCap){
                shortenLine();
            }
            canvas.drawLine(
                    startPoint[0],
                    startPoint[1],
                    endPoint[0],
                    endPoint[1],
                    paint);
        }

        /**
         * Shorten the line to account for the extended line when using the round
         * cap because the extended portion is drawn in the opposite direction.
         */
        private void shortenLine(){

            final float deltaX = endPoint[0] - startPoint[0];
            final float deltaY = endPoint[1] - startPoint[1];
            final float d = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

            // For example, with d = 10 and halfStroke = 1, ratio is 0.9 and ratio2 is 0.1. Each
            // end moves 1 unit toward the other, giving a length of 8, and the two caps bring the
            // drawn length back to 10.
            final float ratio = (d-halfStroke) / d;
            final float ratio2 = halfStroke / d;

            startPoint[0] =endPoint[0] - deltaX * ratio;
            startPoint[1] =endPoint[1] - deltaY * ratio;

            endPoint[0] = endPoint[0] - deltaX*ratio2;
            endPoint[1] = endPoint[1] - deltaY*ratio2;
        }
    }
}
