/*
 * Draws a horizontal scale from -50 to +50 with ticks and labels at -50, -20, 0, +20 and +50, a
 * filled bar from the centre out to the offset, and a short cursor line at the value. setValues
 * and applyColor only store state and post a redraw. onDraw recomputes the geometry into fields
 * only when the view size changes, then draws from those cached fields on every pass. onMeasure
 * gives the view a short height when the parent does not fix it, and onDraw splits that height
 * into an upper scale half and a lower label half.
 */
package com.ralletix.dsp.datuner_donate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralletix.dsp.util.AppLog;

public class ErrorBarView extends ImageView 
{	
	/**
	 * Static, so every instance shares it; the cursor line is drawn only while it is greater than
	 * zero.
	 */
	private static int cursorEnabled = 1;
	
	//paints for drawing
	private Paint linePaint;
	private Paint textPaint;
	private Paint cursorPaint;
	private RectF  valueRect;
	
	//dimensions and positions
	private int centerX = 0;
	private int leftX = 0;
	private int rightX = 0;
	/**
	 * 85% of the view width, covering 100 value units; one unit is barWidth / 100 pixels.
	 */
	private float barWidth = 0.0f;
	
	private int lastWidth = 0;
	private int lastHeight = 0;
	
	private int centerY = 0;
	private int tickHalfHeight = 0;
	private int valueHalfHeight = 0;
	private int labelY = 0;
	
	private float labelTextSize = 0.0f;
	
	//state
	private double value = 0.0; // -50 +50 
	private double offset = 0.0;
	/**
	 * Starts at 0, so the first setValues call always posts a redraw, even when v and offs equal
	 * the initial zeros.
	 */
	private double dirtyFlag = 0.0;
	
	private LogTag logger = new LogTag(this.getClass().getName());

	
	public ErrorBarView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		initPaints();
	}

	
	public ErrorBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		initPaints();
	}
	
	
	private void initPaints()
	{
		setBackgroundColor(0xff000000);
		
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setARGB(255, 255, 140, 0); //orange, but cursor is yellow...
		linePaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setTextSize(32);	
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setARGB(255, 255, 140, 0); //orange, but cursor is yellow...
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(32);
		
		cursorPaint = new Paint();
		cursorPaint.setAntiAlias(true);
		cursorPaint.setARGB(255, 255, 255, 0);
		cursorPaint.setTextAlign(Paint.Align.CENTER);
		cursorPaint.setTextSize(32);
		
		valueRect = new RectF(0,0,0,0);
	}
	
	/**
	 * Returns the spec size unchanged in EXACTLY mode, and at least 64 in any other mode, e.g.
	 * AT_MOST 30 gives 64 and AT_MOST 200 gives 200.
	 */
	private static int clampMeasureSpec(int measureSpec)
	{
		int limit = 64;
		int mode = View.MeasureSpec.getMode(measureSpec);
		int size = View.MeasureSpec.getSize(measureSpec);
		
		int result = size;
		
		if(mode == View.MeasureSpec.UNSPECIFIED)
		{
			result = Math.max(size, limit);
			result = Math.min(result, Integer.MAX_VALUE);
		}
		
		if(mode != View.MeasureSpec.EXACTLY)
		{
			result = Math.max(size, limit);
			result = Math.min(result, Integer.MAX_VALUE);
		}
		
		return result;
	}
	
	/**
	 * Posts a redraw only when the value, the offset or the first-call flag changes, so repeated
	 * identical calls cost nothing; postInvalidate may be called off the UI thread.
	 */
	public final void setValues(double v, double offs)
	{
		boolean changed = false;
		
		if(v != value)
		{
			value = v;
			changed = true;
		}
		if(offs != offset)
		{
			offset = offs;
			changed = true;
		}
		if(1.0 != dirtyFlag)
		{
			dirtyFlag = 1.0;
			changed = true;
		}
		
		if(changed)
		{
			postInvalidate();
		}
	}
	
	
	/**
	 * Recolours the scale, the bar and the labels; the cursor keeps its own yellow paint.
	 */
	public final void applyColor(int newColor)
	{			
		linePaint.setColor(newColor);
		textPaint.setColor(newColor);
		
		postInvalidate();
	}
	
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		getClass().getName();
	}
	
	@Override 
	public void onDraw(Canvas c)
	{		
		super.onDraw(c);
		
		try
		{				
			// The geometry is cached, so a redraw at an unchanged size reuses the fields set here.
			if(getWidth() != lastWidth || getHeight() != lastHeight)
			{		
				lastWidth = getWidth();
				lastHeight = getHeight();
	
				//// left -50 to right +50
				int height = lastHeight / 2;
				int width = lastWidth;
				// E.g. width 400 gives barWidth 340, leftX 30, rightX 370 and centerX 200.
				barWidth = (float)(width * 0.85);
				
				float widthOffset = (float)(width / 2.0); //centerX
				
				leftX = (int) Math.round(widthOffset - (barWidth / 2));
				rightX = (int) Math.round(widthOffset + (barWidth / 2));
	
				centerX = leftX + (int) Math.round((rightX - leftX) / 2.0);
				
				tickHalfHeight = height/2;
	
				centerY = (int) Math.round(height / 2.0);
				
				// The bar's half-height is 90% of a tick's, capped one pixel below it; e.g.
				// tickHalfHeight 15 gives round(13.5) = 14.
				valueHalfHeight = (int) Math.round(0.9 * tickHalfHeight);
				valueHalfHeight = Math.min(valueHalfHeight, tickHalfHeight-1);
			
				//text
				int textHeight = lastHeight - height;
				// The lower half holds the labels; e.g. textHeight 30 gives min(28, 27) = 27.
				int hintDesired = (int) Math.round(Math.min(textHeight - 2, textHeight * 0.90));
				
				int requestSize = Math.round(hintDesired);
				
				// Runs at least once and keeps lowering the requested size until the size the
				// paint reports is no larger than hintDesired.
				do
				{
					linePaint.setTextSize(requestSize);
					textPaint.setTextSize(requestSize);
					labelTextSize = textPaint.getTextSize();
					
					--requestSize;
				}
				while(labelTextSize > hintDesired);
			
				// The labels' baseline sits half a text height below the middle of the lower half;
				// e.g. height 30, textHeight 30 and text size 27 give 30 + 15 + 14 = 59.
				labelY = (int) Math.round(height + (textHeight/2.0) + (int) Math.round(labelTextSize / 2.0));
			}
			
			//top bar
			c.drawLine(leftX, centerY, rightX, centerY, linePaint);
			
			//left most - 50
			c.drawLine(leftX, centerY-tickHalfHeight, leftX, centerY+tickHalfHeight, linePaint);
			c.drawText("-50", leftX, labelY, textPaint);
			
			//next -20
			c.drawLine(centerX - (2 * barWidth / 10), centerY-tickHalfHeight, centerX - (2 * barWidth / 10), centerY+tickHalfHeight, linePaint);
			c.drawText("-20", centerX - (2 * barWidth / 10), labelY,  textPaint);
			
			//0
			c.drawLine(centerX, centerY-tickHalfHeight, centerX, centerY+tickHalfHeight, linePaint);
			c.drawText("0", centerX, labelY,  textPaint);
			
			//next +20
			c.drawLine(centerX + (2 * barWidth / 10), centerY-tickHalfHeight, centerX + (2 * barWidth / 10), centerY+tickHalfHeight, linePaint);
			c.drawText("+20", centerX + (2 * barWidth / 10), labelY,  textPaint);
			
			//right most + 50
			c.drawLine(rightX, centerY-tickHalfHeight, rightX, centerY+tickHalfHeight, linePaint);
			c.drawText("+50", rightX, labelY,  textPaint);
			
			// Clamps the cursor to the bar ends. The offset is not clamped here. A copy is clamped,
			// so a value that setValues stores meanwhile is kept.
			double cursorValue = value;
			if(cursorValue < -50)
			{
				cursorValue = -50;
			}
			else if(cursorValue > +50)
			{
				cursorValue = +50;
			}
			
			// The offset maps to pixels like the value; e.g. offset -10 with barWidth 340 gives
			// 200 - 34 = 166.
			int offsetPos = centerX + (int) Math.round(offset * barWidth/100);
			
			// The rectangle's left edge is always the smaller x, so for a negative offset the span
			// runs from offsetPos to the centre.
			if(offset >= 0)
			{  
				valueRect.set(centerX, centerY-valueHalfHeight,   offsetPos, centerY+valueHalfHeight);
			}
			else
			{
				valueRect.set(offsetPos, centerY-valueHalfHeight, centerX,   centerY+valueHalfHeight);
			}
			
			int valuePos = centerX + (int) Math.round(cursorValue * barWidth /100);
			// A value of 25 with barWidth 340 puts the cursor 85 pixels right of the centre;
			// out-of-range values stop at the bar ends.
			if(cursorEnabled > 0)
			{
				int cursorHalfHeight = tickHalfHeight/2;
				c.drawLine(valuePos, centerY-cursorHalfHeight, valuePos, centerY+cursorHalfHeight, cursorPaint);
			}
			// The rectangle is drawn after the cursor in the filled default paint style, so it
			// covers the cursor where they overlap.
			c.drawRect(valueRect, linePaint);
		}
		catch(Exception e)
		{
			// Drawing errors are logged and swallowed, so one bad frame does not throw out of
			// onDraw.
			String msg = "Error " + e + " while drawing!";
			AppLog.logError(getClass().getName(), msg, e);
		}

	}

	
	//view size
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		desiredWidth = clampMeasureSpec(widthMeasureSpec);
		desiredHeight = clampMeasureSpec(heightMeasureSpec);
		
		int result = desiredHeight;
		int measureMode = View.MeasureSpec.getMode(heightMeasureSpec);
		// When the parent fixes the height, it is kept; e.g. width 500 and height AT_MOST 800 give
		// 0.12 * 500 = 60, while a width of 475 gives 57, rounded down to 56 so that lastHeight /
		// 2 splits evenly.
		if(measureMode != View.MeasureSpec.EXACTLY) 
		{
			//height is a small fraction of the smaller dimension
			result = (int) Math.round(0.12 * Math.min(desiredHeight, desiredWidth));
			
			//force to even number
			result = 2 * (result / 2);
		}
		
		setMeasuredDimension(desiredWidth, result);
	}
}
