/*
 * Draws a horizontal deviation meter: a pre-rendered scale with ticks and -50/-20/0/+20/+50
 * labels, a bar growing from the centre to the current offset, a marker line at the current value,
 * and end caps on the bar. setReading stores a reading and restarts a timer; draw keeps the bar
 * opaque for 2000 ms after the last reading, fades it over 500 ms, then stops drawing it.
 * updateCoords derives every position from the view size and rebuilds the bitmaps that clear
 * recycles. init must run first, as it supplies the context and paints.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import java.lang.ref.WeakReference;

public class ErrorBarView extends SimpleNativeView
{
    private Dimensions dimensions;

    private Paint tickPaint;
    private Paint barPaint;
    private Paint labelPaint;
    private Paint centerPaint;
    private Paint textPaint;

    private RectF barRect;

    private WeakReference<Context> contextRef;
    private Bitmap labelBitmap;

    /**
     * A null referent makes contextRef.get() return null until init replaces it, so updateCoords
     * called earlier fails at context.getResources().
     */
    public ErrorBarView()
    {
        contextRef = new WeakReference<Context>(null);
    }

    /**
     * Static, so the setting is shared by every instance; any value above 0 makes draw paint the
     * marker line at displayValue.
     */
    public static int centerLineFlag = 1;

    @Override
    public void clear()
    {
        try
        {
            // Each field is nulled before its bitmap is recycled, so calling clear twice does not
            // recycle the same bitmap again.
            Bitmap left = leftCapBitmap;
            leftCapBitmap = null;
            if (left != null) left.recycle();

            Bitmap right = rightCapBitmap;
            rightCapBitmap = null;
            if (right != null) right.recycle();

            Bitmap label = labelBitmap;
            labelBitmap = null;
            if (label != null) label.recycle();
        }
        catch (Exception e)
        {
            // Failures while recycling are ignored
        }
    }

    /**
     * Must stay declared before the Coord fields below: field initializers run in textual order
     * and each of them calls coords.newCoord().
     */
    CoordsManager coords = new CoordsManager();

    private CoordsManager.Coord centerCoord = coords.newCoord();
    private CoordsManager.Coord leftCoord = coords.newCoord();
    private CoordsManager.Coord rightCoord = coords.newCoord();
    private float scaleFactor = 0.f;
    private CoordsManager.Coord baselineCoord = coords.newCoord();
    private int halfHeight = 0;
    private int barHalfThickness = 0;

    private CoordsManager.Coord labelYCoord = coords.newCoord();
    private CoordsManager.Coord labelOffsetCoord = coords.newCoord();
    private CoordsManager.Coord labelRightCoord = coords.newCoord();

    private boolean needsRedraw;
    private long lastUpdateTime;
    private boolean fadeActive;
    double displayValue = 0.0;
    double valueOffset = 0.0;
    double level = 0.0;

    /**
     * Only changed values set needsRedraw, but the timestamp and fadeActive are reset on every
     * call, so even a repeated identical reading restarts the 2000 ms full-opacity window. The int
     * level is stored as a double and draw does not read it.
     */
    public void setReading(double new_value, double new_offset, int new_level)
    {
        if (new_value!=displayValue)
        {
            displayValue = new_value;
            needsRedraw = true;
        }
        if (new_offset!=valueOffset)
        {
            valueOffset = new_offset;
            needsRedraw = true;
        }
        if (new_level!=level)
        {
            level = new_level;
            needsRedraw = true;
        }

        lastUpdateTime = SystemClock.uptimeMillis();
        fadeActive = true;
    }

    @Override
    public void update(long currentTimeMs)
    {
        // Once a reading is 2000 ms old the fade begins, so a redraw is flagged even though no
        // value changed.
        if (!needsRedraw && fadeActive && currentTimeMs-lastUpdateTime>=2000)
            needsRedraw = true;

        // Both branches leave needsRedraw false on return, so the flag is consumed within this
        // call.
        if (needsRedraw)
            needsRedraw = false;
    }

    @Override
    public void draw(Canvas canvas, long currentTimeMs)
    {
        try
        {
            // The label bitmap is drawn on every frame, even after the fade ends; as an ALPHA_8
            // bitmap it takes its colour from tickPaint.
            canvas.drawBitmap(labelBitmap, leftCoord.absoluteX, dimensions.top, tickPaint);

            if (fadeActive)
            {
                if (currentTimeMs - lastUpdateTime < 2000)
                {
                    barPaint.setAlpha(255);
                    centerPaint.setAlpha(128);
                } else if (currentTimeMs - lastUpdateTime < 2500)
                {
                    final long elapsedTime = currentTimeMs - lastUpdateTime - 2000;
                    // Linear fade from 255 to 0 over 500 ms: 250 ms past the 2000 ms mark gives
                    // 255 - round(128) = 127, and the marker line gets 63; at 499 ms it reaches 0.
                    int alpha = Math.max(Math.min(255 - Math.round(elapsedTime * 256.f / 500.f), 255), 0);
                    barPaint.setAlpha(alpha);
                    centerPaint.setAlpha(alpha / 2);
                } else
                {
                    // On completion (i.e. no reading for 2500 ms), set to zero
                    barPaint.setAlpha(0);
                    centerPaint.setAlpha(0);
                    // Clearing fadeActive stops the bar, marker and caps from being drawn on later
                    // frames until setReading sets it again.
                    fadeActive = false;
                }

                // Only displayValue, which places the marker line, is clamped to the -50..+50
                // scale; valueOffset is not, so the bar end is clamped to leftCoord and rightCoord
                // instead.
                if (displayValue < -50.0)
                    displayValue = -50.0;
                else if (displayValue > 50.0)
                    displayValue = 50.0;
                // The 100-unit scale spans scaleFactor pixels, so one unit is scaleFactor/100
                // pixels: with width 400, scaleFactor is 388 and an offset of 25 puts the bar end
                // round(97.0) = 97 pixels right of centre.
                int valueCoord = (int) (centerCoord.absoluteX + Math.round(valueOffset*scaleFactor*0.01));

                if (valueOffset >= 0.0)
                    barRect.set(centerCoord.absoluteX, baselineCoord.absoluteY - barHalfThickness, Math.min((int)rightCoord.absoluteX, valueCoord), baselineCoord.absoluteY + barHalfThickness);
                else
                    barRect.set(Math.max((int)leftCoord.absoluteX, valueCoord), baselineCoord.absoluteY - barHalfThickness, centerCoord.absoluteX, baselineCoord.absoluteY + barHalfThickness);

                if (centerLineFlag > 0)
                {
                    int centerLineCoord = (int) (centerCoord.absoluteX + (int) Math.round(displayValue * scaleFactor * 0.01));
                    canvas.drawLine(centerLineCoord, baselineCoord.absoluteY - halfHeight / 2, centerLineCoord, halfHeight / 2 + baselineCoord.absoluteY, centerPaint);
                }
                canvas.drawRect(barRect, barPaint);

                // Cap
                if (fadeActive && rightCapBitmap != null && leftCapBitmap != null)
                {
                    // A cap is drawn only when the bar is at least as wide as the cap, so short
                    // bars and an offset of exactly 0 show none.
                    if (barRect.right - barRect.left >= rightCapBitmap.getWidth())
                    {
                        if (valueOffset > 0.0)
                            canvas.drawBitmap(rightCapBitmap, barRect.right - rightCapBitmap.getWidth(), barRect.top, textPaint);
                        else if (valueOffset < 0.0)
                            canvas.drawBitmap(leftCapBitmap, barRect.left, barRect.top, textPaint);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while drawing, such as from fields not yet set by init or
            // updateCoords, is reported instead of propagated.
            DbgLog.reportError(getClass().getName(), "Error "+e+" while drawing!", e);
        }
    }

    @Override
    public void init(DspParams dspParams, Context context)
    {
        contextRef = new WeakReference<Context>(context);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setARGB(255, 0xFF, 0x8C, 0);
        tickPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint.setTextSize(32.0f);
        tickPaint.setStrokeWidth(2.0f);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setARGB(255, 0xFF, 0x8C, 0);
        barPaint.setTextAlign(Paint.Align.CENTER);
        barPaint.setTextSize(32.0f);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setARGB(255, 0xFF, 0x8C, 0);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(32.0f);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setARGB(255, 0xFF, 0xFF, 0);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(32.0f);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);

        LayoutParams.getInstance().registerPaint(tickPaint);
        LayoutParams.getInstance().registerPaint(barPaint);
        LayoutParams.getInstance().registerPaint(labelPaint);
        LayoutParams.getInstance().registerPaint(centerPaint);
        LayoutParams.getInstance().registerPaint(textPaint);

        // Allocated once and reused by draw through set(), so a frame allocates no rectangle.
        barRect = new RectF(0, 0, 0, 0);
    }

    @Override
    public boolean onTouch2(float startX, float startY, MotionEvent event)
    {
        return false;
    }

    Bitmap leftCapBitmap, rightCapBitmap;

    @Override
    public boolean updateCoords(Dimensions dimensions, Measurements measurements, long currentTimeMs)
    {
        super.updateCoords(dimensions, measurements, currentTimeMs);

        coords.moveOrigin(dimensions.left, dimensions.top);
        this.dimensions = dimensions;

        final int width = measurements.width;
        final int height = measurements.height;

        // The upper 65% of the height holds ticks and bar, the rest the labels. With height 100:
        // heightTicks 65, halfHeight 32, baseline y 33, barHalfThickness round(23.04) = 23, which
        // the next line keeps below halfHeight.
        final int heightTicks = (int)Math.ceil(height*0.65);
        // The scale uses 97% of the width, centred: for width 400, leftCoord is 6, rightCoord 394
        // and centerCoord 6 + 194 = 200.
        scaleFactor = (float)(width*0.97);
        float centerCoord0 = (float)(0.5*width);

        leftCoord.setX(Math.round(centerCoord0-scaleFactor/2.f));
        rightCoord.setX(Math.round(centerCoord0+scaleFactor/2.f));
        centerCoord.setX(leftCoord.getRoundedRelativeX() + (int) Math.round((rightCoord.absoluteX - leftCoord.absoluteX) / 2.0));
        halfHeight = heightTicks / 2;
        baselineCoord.setY((int)Math.round(heightTicks/2.0));
        barHalfThickness = (int)Math.round(halfHeight/2.0*1.44);
        barHalfThickness = Math.min(barHalfThickness, halfHeight-1);

        Context context = contextRef.get();
        Resources resources = context.getResources();

        // Pass 0 builds the left cap rotated -90 degrees and pass 1 the right cap rotated +90,
        // both from the same drawable; if decoding or scaling returns null, that side keeps its
        // earlier cap.
        for (int i=0;i<2;i++)
        {
            Bitmap b = BitmapFactory.decodeResource(resources, R.drawable.siri_bar_top);
            if (b != null)
            {
                Matrix matrix = new Matrix();
                matrix.preRotate((i==0 ? -90.f : 90.f));
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                b.recycle();
                b = b2;
            }

            if (b != null)
            {
                float origWidth = b.getWidth(), origHeight = b.getHeight();
                // Caps are two pixels taller than the bar (48 for barHalfThickness 23), with the
                // width scaled by the same factor to keep the aspect ratio.
                int targetHeight = Math.round(barHalfThickness * 2 + 2.f);
                float factor = targetHeight / origHeight;
                Bitmap b2 = Bitmap.createScaledBitmap(b, Math.round(origWidth * factor), targetHeight, false);
                b.recycle();

                if (b2 != null)
                {
                    switch (i)
                    {
                        case 0:
                            if (leftCapBitmap != null)
                            {
                                leftCapBitmap.recycle();
                                leftCapBitmap = null;
                            }
                            leftCapBitmap = b2;
                            break;
                        case 1:
                            if (rightCapBitmap != null)
                            {
                                rightCapBitmap.recycle();
                                rightCapBitmap = null;
                            }
                            rightCapBitmap = b2;
                            break;
                    }
                }
            }
        }

        //----------------------------------
        // Now create bitmap with labels
        //----------------------------------
        final int heightLabels = height-heightTicks;
        // Label text height is the smaller of 3 px less than the label strip and 85% of it: with
        // height 100 the strip is 35 px and labels get 29.75 px.
        float labelsHeight = Math.min(heightLabels - 3.0f, heightLabels * 0.85f);

        Rect rMax = new Rect();
        labelPaint.setTextSize(100.f);
        // Bounds are measured at size 100, then the size is scaled linearly so the glyph height
        // matches labelsHeight; only the first two characters are measured.
        labelPaint.getTextBounds("+50", 0, 2, rMax);
        float textScale = labelsHeight/rMax.height();
        labelPaint.setTextSize(labelPaint.getTextSize()*textScale);
        labelPaint.getTextBounds("+50", 0, 2, rMax);

        int topCoord = height - 1 - rMax.height();
        final int middleCoord = (int) Math.round(heightTicks / 2.0), halfScaleCoord = (int)scaleFactor/2;
        labelYCoord.setY(topCoord + rMax.height());

        labelOffsetCoord.setX(0.02f);
        labelRightCoord.setX(0.98f*width);

        Bitmap oldBitmap = labelBitmap;

        // Needs a positive width and height: width 1 or less (scaleFactor below 1) or a zero
        // height makes createBitmap throw.
        labelBitmap = Bitmap.createBitmap((int)scaleFactor, height, Bitmap.Config.ALPHA_8);
        Canvas bitmapCanvas = new Canvas(labelBitmap);

        bitmapCanvas.drawLine(0.f,middleCoord,scaleFactor-1.f,middleCoord,tickPaint);

        bitmapCanvas.drawLine(0.f,middleCoord-halfHeight,0.f,halfHeight+middleCoord,tickPaint);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        bitmapCanvas.drawText("-50",0.f,topCoord+ rMax.height(),labelPaint);

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        bitmapCanvas.drawText("+50",scaleFactor,topCoord+ rMax.height(),labelPaint);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Ticks at 2*scaleFactor/10 from the centre mark ±20 units, matching draw's
        // scaleFactor/100 pixels per unit: for scaleFactor 388 they sit 77.6 px either side of
        // 194.
        bitmapCanvas.drawLine(halfScaleCoord-2.f*scaleFactor/10.f,middleCoord-halfHeight,halfScaleCoord-2.f*scaleFactor/10.f,halfHeight+middleCoord,tickPaint);
        bitmapCanvas.drawText("-20",halfScaleCoord-2.f*scaleFactor/10.f,topCoord+ rMax.height(),labelPaint);

        bitmapCanvas.drawLine(halfScaleCoord,middleCoord-halfHeight,halfScaleCoord,halfHeight+middleCoord,tickPaint);
        bitmapCanvas.drawText("0",halfScaleCoord,topCoord+ rMax.height(),labelPaint);

        bitmapCanvas.drawLine(halfScaleCoord+2.f*scaleFactor/10.f,middleCoord-halfHeight,halfScaleCoord+2.f*scaleFactor/10.f,halfHeight+middleCoord,tickPaint);
        bitmapCanvas.drawText("+20",halfScaleCoord+2.f*scaleFactor/10.f,topCoord+ rMax.height(),labelPaint);

        bitmapCanvas.drawLine(scaleFactor-1.f,middleCoord-halfHeight,scaleFactor-1.f,halfHeight+middleCoord,tickPaint);

        // Recycling last means an exception from createBitmap leaves the previous label bitmap
        // assigned.
        if (oldBitmap != null)
            oldBitmap.recycle();

        // In any case, redraw
        needsRedraw = true;

        return true;
    }

}
