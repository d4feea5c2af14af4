/*
 * Draws a vertical signal-level meter with a dB label scale, a smoothed level bar, a
 * half-transparent mid-peak bar, a triangle marker at the level held by SignalToPixel, and
 * auto/manual and dB icons. onEvent stores the floor, mid-peak and running-peak levels, and update
 * eases displayLevel toward the floor about every 50 ms while feeding the running peak into
 * signalToPixel. draw uses the geometry that updateCoords computes. Touches set the sensitivity,
 * switch between auto and manual mode, or switch the scale. Only the instance that last ran init
 * acts; other instances return early from every method that checks activeView.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.EventReceiverList;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;
import com.ralletix.dsp.libdatuner_xxxverxxx.SignalToPixel;

import java.lang.ref.WeakReference;

public class SignalBarView extends SimpleNativeView
	implements EventReceiverList.EventReceiver
{
	/**
	 * 20·log10(65536) is about 96.3 dB; adding it to incoming levels moves -96.3 to 0, so the bar
	 * and labels work in a range starting at zero.
	 */
	public static final double maxDb = 20 * Math.log10(65536.0);

	private long pressTime;
	private boolean autoSensitivity;
	private SignalToPixel signalToPixel;
	private DspParams dspParams;
	private float barWidth,textSize, viewWidth;
	private RectF barRect;
	private RectF autoRect;
	private RectF manualRect;
	private Bitmap topBitmap,autoBitmap;
	private Bitmap dbBitmap;

	private Paint textPaint, linePaint, bitmapPaint;
	private CoordsManager coords = new CoordsManager();
	private CoordsManager.Coord centerCoord = coords.newCoord();
	private CoordsManager.Coord floorCoord = coords.newCoord();
	private CoordsManager.Coord ceilCoord = coords.newCoord();
	private CoordsManager.Coord leftCoord = coords.newCoord();
	private CoordsManager.Coord rightCoord = coords.newCoord();
	/**
	 * -1 makes draw recompute the marker's y values on its first call.
	 */
	float lastSignalMax = -1;
	private CoordsManager.Coord labelCoord = coords.newCoord();
	/**
	 * Levels in the shifted dB range, written by onEvent; highLevel drives the marker and lowLevel
	 * is the target of the smoothed bar.
	 */
	float lowLevel, midLevel, highLevel;
	public boolean visible = true;
	private final Object lock = new Object();
	ParamReceiver receiver = new ParamReceiver();
	private long nextUpdateTime;

	private CoordsManager.Coord sensStartCoord = coords.newCoord();
	private CoordsManager.Coord sensEndCoord = coords.newCoord();
	private CoordsManager.Coord barLeftCoord = coords.newCoord();
	private CoordsManager.Coord autoIconOrigin = coords.newCoord();
	private CoordsManager.Coord autoIconCorner = coords.newCoord();
	private CoordsManager.Coord dbIconOrigin = coords.newCoord();
	private CoordsManager.Coord dbIconCorner = coords.newCoord();
	private float markerWidth;
	private float displayLevel = 0;

	/**
	 * Static, so it is shared by all instances; the guard checks at the top of methods compare
	 * against it.
	 */
	private static SignalBarView activeView = null;

	/**
	 * When disabled, each RGB channel is doubled and capped at 255 while alpha is kept; for
	 * example red 100 becomes 200 and red 150 becomes 255.
	 */
	private void updateLineColor(int paintColor,boolean enabled)
	{
		if (this != activeView) return;

		if (enabled)
		{
			linePaint.setColor(0xffffffff);
		}
		else
		{
			int alpha, red, green, blue;
			alpha = Color.alpha(paintColor);
			red = Color.red(paintColor) * 2;
			green = Color.green(paintColor) * 2;
			blue = Color.blue(paintColor) * 2;
			paintColor = Color.argb(alpha, Math.min(255, red), Math.min(255, green), Math.min(255, blue));
			linePaint.setColor(paintColor);
		}
	}

	/**
	 * Passes highLevel, not the smoothed displayLevel, so the marker follows the running peak; the
	 * lock serialises access to signalToPixel.
	 */
	private void pushLevel(long currentUpdateTime)
	{
		if (this != activeView) return;

		synchronized (lock)
	    {
        	this.signalToPixel.update(currentUpdateTime, this.highLevel);
	    }
	}

	/**
	 * Four line segments as x,y pairs: from the bar to the marker tip, then a triangle with its
	 * tip at sensStart and its upright edge at sensEnd. updateCoords fills the x values and draw
	 * fills the y values.
	 */
	private float[] lineVertices = new float[16];

	@Override
	public void clear()
	{
		receiver = null;
	}

	@Override
	public void update(long currentUpdateTime)
	{
		// delta is negative or zero once the scheduled time has passed, and its size tells how
		// late this tick is.
		long delta = nextUpdateTime - currentUpdateTime;

		if (delta <= 0)
		{
			// Inside 0..100 the bar moves a quarter of the way to lowLevel on each tick, so 40
			// toward 20 gives 35. An out-of-range value snaps to lowLevel at once.
			if (0 <= this.displayLevel && this.displayLevel <= 100)
			{
				float delta2 = this.displayLevel - this.lowLevel;
				this.displayLevel -= delta2 / 4.0;
			}
			else
			{
				this.displayLevel = this.lowLevel;
			}

			pushLevel(currentUpdateTime);
			// Lateness counts against the next 50 ms period but only up to 25 ms. Being 10 ms late
			// gives the next tick in 40 ms, and being 100 ms late gives it in 25 ms.
			delta = Math.max(-25, delta);
			nextUpdateTime = currentUpdateTime + 50 + delta;
		}

		// lastColor starts at 0, so the line color is applied on the first update unless the
		// shared color is 0.
		if (lastColor != LayoutParams.paintColor)
		{
			lastColor = LayoutParams.paintColor;
			updateLineColor(LayoutParams.paintColor, LayoutParams.enabled);
		}
	}

	@Override
	public void onEvent(long currentTime, int messageCode, double floor, double midPeak, double runningPeak)
	{
		if (this != activeView) return;

		if (!this.visible) return;

		// Accepted only when the upper 8 bits are exactly 0x80, meaning just the sign bit is set.
		// The lower 24 bits pick the message, and only code 4, the level report, is handled.
		if ((messageCode & ~0xffffff) == Integer.MIN_VALUE)
		{
			switch (messageCode & 0xffffff)
			{
			case 4:
				this.lowLevel = (float)(floor + SignalBarView.maxDb);
				this.midLevel = (float)(midPeak + SignalBarView.maxDb);
				this.highLevel = (float)(runningPeak + SignalBarView.maxDb);
				break;
			}
		}
	}

	@Override
	public void draw(Canvas canvas, long msTimeStamp)
	{
		if (this != activeView) return;

		if (!visible) return;

		try
		{
			if (autoBitmap != null)
			{
				if (autoSensitivity)
				{
					canvas.drawRect(autoRect, textPaint);
				}
				else
				{
					canvas.drawRect(manualRect, textPaint);
				}

				canvas.drawBitmap(autoBitmap, autoIconOrigin.absoluteX, autoIconOrigin.absoluteY, bitmapPaint);
			}

			// Labels appear every 3 dB on the log scale and every 18 dB on the linear scale.
			int step = SignalToPixel.logScale? 3 : 18;
			int db = (int)signalToPixel.getGainDb();
			// Rounds the gain up to a multiple of step; with gain 40 and step 18, (40+17)/18 = 3
			// gives 54.
			db = ((db + (step - 1)) / step) * step;
			float labelRange = ceilCoord.absoluteY - 0.1f * signalToPixel.getScale();
			boolean labelOutside = false;
			float currentTextSize = this.textSize;
			textPaint.setTextSize(currentTextSize);

			// Labels go from the top value down. The loop stops once a label falls within 10% of
			// the scale height above ceil, or once db drops below zero.
			while (!labelOutside && db >= 0)
			{
				float labelY = coords.originY + signalToPixel.scaleValue(db);
				// ceilCoord is the lower screen limit and floorCoord the upper one, so y grows as
				// db falls.
				float y = ceilCoord.absoluteY - labelY;
				labelOutside = y > labelRange;

				if (y >= floorCoord.absoluteY && !labelOutside)
				{
					// drawText takes a baseline, so moving it down by half the text size roughly
					// centres the number on its level.
					y += textPaint.getTextSize()/2;
					canvas.drawText(Integer.toString(db),labelCoord.absoluteX,y,textPaint);
				}

				db -= step;

				if (SignalToPixel.logScale)
				{
					// On the log scale each lower label is drawn 10% smaller than the one above
					// it.
					currentTextSize *= 0.9;
					textPaint.setTextSize(currentTextSize);
				}
			}

			float sidesDistance = viewWidth * 0.04f;
			// Draws the mid level first (j=1, alpha 128, full bar width) and then the smoothed
			// level (j=0, opaque, inset by 4% of the view width on each side) on top of it. A
			// level whose y is below ceil is skipped, and a level above floor is clamped to floor.
			for (int j = 1;j >= 0; --j)
			{
				float level = 0 == j? this.displayLevel : midLevel;
				float y1 = coords.originY + signalToPixel.scaleValue(level);
				float y = ceilCoord.absoluteY - y1;
				int alpha = 0 == j ? 255 : 128;
				textPaint.setAlpha(alpha);

				if (y <= ceilCoord.absoluteY)
				{
					y = Math.max(floorCoord.absoluteY, y);
					if (0 == j)
					{
						barRect.set(leftCoord.absoluteX + sidesDistance,y,rightCoord.absoluteX - sidesDistance, ceilCoord.absoluteY);
					}
					else
					{
						barRect.set(leftCoord.absoluteX,y,rightCoord.absoluteX, ceilCoord.absoluteY);
					}

					canvas.drawRect(barRect, textPaint);

					try
					{
						if (topBitmap != null)
						{
							canvas.drawBitmap(topBitmap, leftCoord.absoluteX - 1, y - 1,bitmapPaint);
						}
					}
					catch (Exception ignored) {}
				}
			}

			// The marker is recomputed only when the level changes or after updateCoords. Its y is
			// clamped between floor and ceil before the triangle half-heights are added.
			if (lastSignalMax != signalToPixel.level)
			{
				lastSignalMax = signalToPixel.level;
				float scaledValue = coords.originY + signalToPixel.scaleValue(signalToPixel.level);
				float y1 = ceilCoord.absoluteY - scaledValue;
				float y2 = Math.max(floorCoord.absoluteY, y1);
				y1 = Math.min(ceilCoord.absoluteY, y2);
				// The triangle's upright edge runs from markerWidth above to markerWidth below the
				// tip.
				y2 = y1 - markerWidth;
				float y3 = y1 + markerWidth;
				lineVertices[1] = lineVertices[3] = lineVertices[5] = y1;
				lineVertices[7] = lineVertices[9] = y2;
				lineVertices[11] = lineVertices[13] = y3;
				lineVertices[15] = y1;
			}

			canvas.drawLines(lineVertices, linePaint);
			// Horizontal limit lines across barWidth at the upper (floor) and lower (ceil) ends of
			// the scale.
			canvas.drawLine(coords.originX,     floorCoord.absoluteY, coords.originX + barWidth,floorCoord.absoluteY, textPaint);
			canvas.drawLine(coords.originX,     ceilCoord.absoluteY,  coords.originX + barWidth,ceilCoord.absoluteY, textPaint);
			canvas.drawBitmap(dbBitmap,dbIconOrigin.absoluteX - 1, dbIconOrigin.absoluteY - 1,bitmapPaint);
		}
		catch (Exception e)
		{
			// Any exception while drawing is logged, and this frame's drawing stops.
			DbgLog.reportError(this.getClass().getName(), "Error " + e + " while drawing!", e);
		}
	}

	@Override
	public void setMeasurements(Measurements m)
	{
		if (!visible)
		{
			// A hidden bar asks for only 2 pixels of width; updateCoords treats any width under 5
			// as hidden.
			m.width = 2;
		}
	}

	public void refreshParams(DspParams params)
	{
		if (this != activeView) return;

		// Index 3 of "sens_settings" holds the sensitivity mode, where non-zero means auto.
		// register also subscribes receiver, so later changes arrive in onParamChanged.
		DspParams.KeySpec spec = new DspParams.KeySpec("sens_settings", 0);
		spec.index = 3;
		autoSensitivity = params.register(spec,receiver).value.getIntValue() == 0 ? false : true;
		pushLevel(SystemClock.uptimeMillis());

		// Index 10 of "app_config" holds whether the bar is shown.
		spec = new DspParams.KeySpec("app_config", 10);
		params.register(spec,receiver);

		try
		{
			visible = params.getIntValue(spec) != 0;
		}
		catch (Exception e)
		{
			DbgLog.reportError(this.getClass().getName(), "Could not get mShowThisView" ,e);
		}

		SignalInterpreter signalInterpreter = SignalInterpreter.getInstance();

		if (signalInterpreter != null)
		{
			// Subscribes to the level events that reach onEvent, but only when a SignalInterpreter
			// instance exists.
			signalInterpreter.addReceiver(this);
		}
	}

	@Override
	public void init(DspParams params, Context context) {
		// Makes this instance the only one whose methods act. The context is held weakly, so later
		// uses of contextRef must handle null.
		activeView = this;
		contextRef = new WeakReference<Context>(context);

 		dspParams = params;
        signalToPixel = new SignalToPixel();
        textPaint = new Paint();
        textPaint.setARGB( 255, 255, 180, 40 );
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign( Paint.Align.LEFT );
        textPaint.setTextSize( 32 );
        LayoutParams.getInstance().registerPaint(textPaint);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xffffff00);
        linePaint.setTextAlign(Paint.Align.LEFT);

        barRect = new RectF(0,0,0,0);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(0xff000000);
        bitmapPaint.setTextAlign(Paint.Align.LEFT);

        signalToPixel.markUpdate(SystemClock.uptimeMillis());
		nextUpdateTime = SystemClock.uptimeMillis();
	}

	@Override
	public boolean onTouch2(float touchX, float touchY,
			MotionEvent ev)
	{
		if (this != activeView) return false;

		long currentTime = SystemClock.uptimeMillis();
		// x is measured from the view's left edge.
		float x = ev.getX() - coords.originX;
		boolean consumed = false;

		if (visible)
		{
			consumed = true;
			int action = ev.getAction();
			float rightLimit = coords.originX + viewWidth;

			// ACTION_DOWN is always consumed and records the press time. Later actions outside the
			// view's horizontal span are not consumed, and ACTION_MOVE inside it is consumed with
			// no effect.
			if (action == MotionEvent.ACTION_DOWN)
			{
				pressTime = currentTime;
			}
			else if (touchX > rightLimit || touchX < coords.originX)
			{
				consumed = false;
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				int dt = (int)(currentTime - pressTime);
				// a long press toggles the scale of the bar
				if (dt >= 1200)
				{
					// A press held for at least 1200 ms flips the static scale flag, which changes
					// the scale of every instance.
					SignalToPixel.logScale = !SignalToPixel.logScale;
				}
				else
				{
					float y = ev.getY();

					if (x <= viewWidth && x >= 0)
					{
						if (y <= ceilCoord.absoluteY && y >= floorCoord.absoluteY)
						{
							// Converts the tap to a distance above ceil, turns it into decibels,
							// and clamps the result to the allowed sensitivity range.
							y = ceilCoord.absoluteY - y;
							float sensDb = signalToPixel.toDecibels(y);
							sensDb = Math.min(DspParamsApp.sensMax, sensDb);
							sensDb = Math.max(DspParamsApp.sensMin, sensDb);

							if (!autoSensitivity)
							{
								DspParams.KeySpec spec = new DspParams.KeySpec("sens_settings", 0);
								dspParams.setDouble(spec,sensDb);
								try
								{
									// The parameter is already written before this; a failure
									// while showing the message is ignored.
									DbgLog.showOnView(null,this.contextRef.get().getString(R.string.manual_sensitivity_at) +
										Integer.toString((int)sensDb) + " dB",1500);
								}
								catch (Exception ignored) {}
							}
							else
							{
								DspParams.KeySpec spec = new DspParams.KeySpec("sens_settings", 4);
								// In auto mode the tap sets an offset above the mid level with a
								// minimum of 3. A tap at 50 dB with midLevel 40 gives 10, and with
								// midLevel 49 it gives 3.
								sensDb = Math.max(3, sensDb - this.midLevel);
								dspParams.setDouble(spec,sensDb);
								try
								{
									DbgLog.showOnView(null,this.contextRef.get().getString(R.string.auto_sens_backgnd_at) +
										Integer.toString((int)sensDb) + " dB",1500);
								}
								catch (Exception ignored) {}
							}
						}
						else if (y >= autoIconOrigin.absoluteY)
						{
							try
							{
								// A tap at or below the auto icon's top writes the opposite mode
								// to index 3 and mirrors it locally.
								int f = autoSensitivity == true ? 0 : 1;
								DspParams.KeySpec spec = new DspParams.KeySpec("sens_settings", 3);
								dspParams.setInt(spec,f);
								autoSensitivity = f == 0 ? false : true;

								if (autoSensitivity) DbgLog.showOnView(null,this.contextRef.get().getString(R.string.auto_sensitivity),1200);
								else                 DbgLog.showOnView(null,this.contextRef.get().getString(R.string.manual_sensitivity),1200);
							}
							catch (Exception ignored) {}
						}
					}
				}
			}
		}

		return consumed;
	}

	@Override
	public boolean updateCoords(Dimensions d, Measurements m, long currentMillis)
	{
		if(this != activeView)
			return true;

		super.updateCoords(d,m, currentMillis);
		float height = m.height;
		viewWidth = m.width;

        // A width under 5 or a hidden state skips layout and leaves visible false until the
        // visibility parameter sets it again.
        if (m.width < 5 || !visible)
        {
        	visible = false;
        	return true;
        }

        Context context = contextRef.get();

        if (context == null) return true;

		// Layout, with offset equal to 1% of height: the dB icon sits at the top and the auto icon
		// at the bottom, both scaled to the view width minus two offsets. The scale runs from just
		// below the dB icon (floor) to just above the auto icon (ceil).
		coords.moveOrigin(d.left, d.top);
		float offset = height * 0.01f;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto);
		float bitmapW = bitmap.getWidth();
		float bitmapH = bitmap.getHeight();

		autoIconCorner.setX(viewWidth - offset);
		autoIconOrigin.setX(offset);
		int width = Math.round(autoIconCorner.absoluteX - autoIconOrigin.absoluteX);
		autoIconCorner.setY(height - offset);
		// Keeps the aspect ratio; a 200×100 bitmap scaled to width 98 gets a height of 49.
		int h = Math.round((width/bitmapW)*bitmapH);
		autoIconOrigin.setY(autoIconCorner.getRelativeY() - h);

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, h, false);

		if (scaledBitmap != null)
		{
			if (autoBitmap != null)
			{
				autoBitmap.recycle();
				autoBitmap = null;
			}

			autoBitmap = scaledBitmap;
			autoRect = new RectF();
			// autoRect covers the upper half of the auto icon and manualRect the lower half; draw
			// fills whichever one matches the current mode behind the icon.
			autoRect.set(autoIconOrigin.getRoundedX() + 1, autoIconOrigin.getRoundedY() + 1,
					autoIconCorner.getRoundedX() - 1, autoIconOrigin.getRoundedY() + h/2 - 1);
			manualRect = new RectF();
			manualRect.set(autoIconOrigin.getRoundedX() + 1, autoIconOrigin.getRoundedY() + h/2 + 1,
					autoIconCorner.getRoundedX() - 1, autoIconCorner.getRoundedY() - 1);
		}

		bitmap.recycle();
		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.db);
		bitmapW = bitmap.getWidth();
		bitmapH = bitmap.getHeight();
		width = Math.round(autoIconCorner.absoluteX - autoIconOrigin.absoluteX);
		dbIconCorner.setX(viewWidth - offset);
		dbIconOrigin.setX(offset);
		dbIconOrigin.setY(offset);
		h = Math.round((width/bitmapW)*bitmapH);
		dbIconCorner.setY(dbIconOrigin.getRelativeY() + h);
		scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, h, false);

		if (scaledBitmap != null)
		{
			if (dbBitmap != null)
			{
				dbBitmap.recycle();
			}

			dbBitmap = scaledBitmap;
		}

		bitmap.recycle();
		// For a view width of 100: barWidth is 45, the bar runs from 9 to 36, labels start at 58,
		// and the marker runs from 34 to 56, so markerWidth is 13.2.
		barWidth = viewWidth * 0.45f;
		floorCoord.setY(dbIconCorner.getRelativeY() + offset);
		ceilCoord.setY(autoIconOrigin.getRelativeY() - offset);
		signalToPixel.setScale(ceilCoord.absoluteY - floorCoord.absoluteY);

		floorCoord.setX(0);
		ceilCoord.setX(barWidth);
		centerCoord.setX(floorCoord.getRelativeX() + barWidth / 2);
		float barWeight = barWidth * 0.6f;
		leftCoord.setX(centerCoord.getRelativeX()-barWeight/2);
		rightCoord.setX(centerCoord.getRelativeX()+barWeight/2);

		width = (int)(viewWidth * 0.42f - 2);
		Rect rect = new Rect();
		rect.set(0,0,width,100);
		// The text size is chosen so that "96", the widest expected label, fits within 42% of the
		// width minus 2 pixels.
		HelperMath.fitTextSize(rect,"96",textPaint,0.99f);
		this.textSize = textPaint.getTextSize();
		labelCoord.setX(viewWidth - viewWidth * 0.42f);
		barLeftCoord.setX(leftCoord.getRelativeX() + 1);
		sensStartCoord.setX(rightCoord.getRelativeX() - 2);
		sensEndCoord.setX(labelCoord.getRelativeX() - 2);
		markerWidth = 0.6f * (sensEndCoord.absoluteX - sensStartCoord.absoluteX);

		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.siri_bar_top);
		bitmapW = bitmap.getWidth();
		bitmapH = bitmap.getHeight();
		width = Math.round(barWeight + 2.0f);
		// The top bitmap is 2 pixels wider than the bar, which lets draw place it 1 pixel left of
		// and above the bar's top edge.
		h = Math.round(((barWeight + 2.0f)/bitmapW)*bitmapH);
		scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, h, false);

		if (scaledBitmap != null)
		{
			if (topBitmap != null)
			{
				topBitmap.recycle();
			}

			topBitmap = scaledBitmap;
		}

		bitmap.recycle();

		lineVertices[0] = barLeftCoord.absoluteX;
		lineVertices[2] = sensStartCoord.absoluteX;
		lineVertices[4] = sensStartCoord.absoluteX;
		lineVertices[6] = sensEndCoord.absoluteX;
		lineVertices[8] = sensEndCoord.absoluteX;
		lineVertices[10] = sensEndCoord.absoluteX;
		lineVertices[12] = sensEndCoord.absoluteX;
		lineVertices[14] = sensStartCoord.absoluteX;
		// The marker y values depend on the new geometry too, so draw computes them again.
		lastSignalMax = -1;
		return true;
	}

	private WeakReference<Context> contextRef = new WeakReference<Context>(null);
	private int lastColor = 0;


	/**
	 * Updates the sensitivity mode and visibility from parameter changes, but only for the active
	 * view.
	 */
	class ParamReceiver implements DspParams.NotificationReceiver
	{
		@Override
		public void onParamChanged(DspParams dspParams,DspParams.DspParam param)
		{
			if (SignalBarView.this != activeView) return;

			String section = param.getKey();
			boolean show;

			if (section.equals("sens_settings"))
			{
				switch(param.index)
				{
				case 3:
					autoSensitivity = param.value.getIntValue() == 0 ? false : true;
					// The mode changed, so the current peak level is pushed to signalToPixel
					// again.
					pushLevel(SystemClock.uptimeMillis());
					break;
				}
			}
			else if (section.equals("app_config"))
			{
				switch(param.index)
				{
				case 10:
					show = param.value.getIntValue() != 0;
					if (show != visible)
					{
						visible= show;
					}

					// the bar cannot be hidden while manual sensitivity is on
					if (!visible && !autoSensitivity)
					{
						// Manual sensitivity is set by tapping the bar. So a request to hide the
						// bar in manual mode is reverted, a message is shown, and the bar stays
						// visible.
						param.setValue(1);
						MainApplication mainApplication = MainApplication.getInstance();
						DbgLog.showShortToast(null,mainApplication.getString(R.string.cannot_turn_off_when_manual_sensitivity_on));
						visible = true;
					}

					break;
				}
			}
		}
	}
}
