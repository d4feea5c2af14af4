/*
 * Draws a small dot on an image view at an angle equal to the current value in radians, and turns
 * circular finger drags into changes of that value. handleTouch is public rather than an override,
 * so the caller must pass it the view's touch events. It converts each touch point to an angle
 * about the cached center with angleAt, adds the wrapped change in angle to the value, and passes
 * the result through setValue, which clamps it to the range set by setTurns. onDraw caches the
 * view bounds and center that angleAt relies on, and it moves the dot only when the size or the
 * value changed. Touch handling and drawing share this state under the view's own monitor.
 */
package com.ralletix.dsp.datuner_donate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

// -------------------------------------------------------------------------------------------------------------
// class ConfigKnobView
//
/**
 * This class renders a knob, which lets the user set config values by twirling their finger (circularly).
 * 
 */
public class ConfigKnobView
	extends ImageView
{
	private Drawable dotDrawable;
	/**
	 * The value the dot position was last computed for; onDraw skips recomputing when it still
	 * equals value.
	 */
	private double lastDrawnValue = 0.0;
	private int lastWidth = 0;
	private int lastHeight = 0;

	/**
	 * Dot geometry cached between draws, so an unchanged knob redraws at the same spot.
	 */
	private double dotRadius = 0.0;
	private double dotX = 0.0;
	private double dotY = 0.0;

	/**
	 * Knob angle in radians, kept within minValue..maxValue by setValue.
	 */
	double value = 0.0;
	private double minValue = 0.0;
	/**
	 * Defaults to one full turn until setTurns changes it.
	 */
	private double maxValue = 2 * Math.PI;

	/**
	 * Applied to fast twirls only when it is above 1.0; at 1.0 or below, the timing code is
	 * skipped entirely.
	 */
	private double dragMultiplier = 1.0;
	/**
	 * Value at ACTION_DOWN, restored when the gesture is cancelled or leaves the view.
	 */
	private double dragStartValue = 0.0;
	/**
	 * Despite the name, this is overwritten with the latest angle on every move, so each event
	 * adds only the change since the previous event.
	 */
	private double dragStartAngle = 0.0;
	/**
	 * Uptime of the previous drag event; 0 means there is no timing base, so no speed check is
	 * made.
	 */
	private long lastEventTime = 0;

	// Public Constructors
	public ConfigKnobView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		loadDrawable( context );
	}

	public ConfigKnobView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		loadDrawable( context );
	}

	public final void handleTouch( MotionEvent event )
	{
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		// Uses the uptime clock at handling time, not the event's own timestamp.
		long eventTimeMillis = SystemClock.uptimeMillis();

		boolean doInvalidate = false;
		synchronized( this )
		{
			// Starts from the current value, so actions that hit the default case leave the value
			// unchanged.
			double newValue = this.value;
			switch( action )
			{
				case MotionEvent.ACTION_DOWN:

					dragStartValue = this.value;
					dragStartAngle = angleAt( x, y );
					lastEventTime = eventTimeMillis;
					break;

				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					double angle = angleAt( x, y );
					// atan2 jumps at the ±π seam. Going from 3.0 to -3.0 gives a delta of -6.0,
					// which is wrapped by 2π to about +0.283.
					double angleDelta = angle - dragStartAngle;

					// Avoid seeing values change by more than +/- M_PI.
					if( angleDelta < 0.0 )
					{
						if( angleDelta <= -Math.PI )
						{
							angleDelta += 2 * Math.PI;
						}
					}
					else if( angleDelta >= Math.PI )
					{
						angleDelta -= 2 * Math.PI;
					}

					double speedFactor = 1.0;
					// No speed check runs on the first move after a release, because ACTION_UP
					// resets lastEventTime to 0.
					if( ( dragMultiplier > 1.0 ) && ( lastEventTime != 0 ) )
					{
						long millisSinceLastEvent = eventTimeMillis - lastEventTime;
						if( action == MotionEvent.ACTION_UP )
						{
							lastEventTime = 0;
						}
						else
						{
							lastEventTime = eventTimeMillis;
							// 0 is reserved to mean that there is no timing base, so a real
							// timestamp of 0 is stored as 1.
							if( lastEventTime == 0 )
								lastEventTime = 1;
						}

						// The user is twirling super-fast, so apply the multiplier
						// (so user can scoot across entire adjustment range of knob quickly).
						float secondsSinceLastEvent = millisSinceLastEvent / 1000.0f;
						// Float division does not throw: two events in the same millisecond give
						// Infinity, which triggers the multiplier, or NaN for a zero delta, which
						// does not.
						float angularSpeed = (float) angleDelta / secondsSinceLastEvent;

						// The threshold is about half a turn per second. For example, 0.1 rad in
						// 20 ms is 5 rad/s, so the delta is scaled by dragMultiplier.
						if( Math.abs( angularSpeed ) > 3.14 )
							speedFactor = dragMultiplier;
					}

					// Adjust value according to how many radians the finger has been
					// moving since the last event.
					newValue += speedFactor * angleDelta;
					dragStartAngle = angle;

					doInvalidate = true;
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:

					// Cancel or outside undoes the whole drag back to the value at touch-down.
					newValue = dragStartValue;
					doInvalidate = true;
					break;

				default:

					break;
			}

			// (This does not actually change the value unless newValue is different.)
			setValue( newValue );
		}

		// Runs outside the lock. setValue has already invalidated as well.
		if( doInvalidate )
		{
			invalidate();
		}
	}

	public final void setDragMultiplier( double multiplier )
	{
		dragMultiplier = multiplier;
	}

	/**
	 * Clamps the value. With setTurns(3), maxValue is about 18.85, so setValue(20) stores 18.85
	 * and setValue(-1) stores 0. It invalidates on every call, even when the value is unchanged.
	 */
	public final void setValue( double newValue )
	{
		synchronized( this )
		{
			this.value = Math.max( minValue, newValue );
			this.value = Math.min( maxValue, this.value );

			invalidate();
		}
	}

	public final void setValueInTurns( double newValue )
	{
		// Converts turns to radians, so 0.5 turns becomes π.
		setValue( 2 * newValue * Math.PI );
	}

	/**
	 * Does not re-clamp the current value; the new range applies from the next setValue.
	 */
	public final void setTurns( double turns )
	{
		minValue = 0;
		maxValue = 2 * turns * Math.PI;
	}

	@Override
	protected void finalize()
		throws Throwable
	{
		super.finalize();

		getClass().getName();
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );

		// The measured size is only compared with the last one, to detect a resize.
		int newWidth = getMeasuredWidth();
		int newHeight = getMeasuredHeight();
		boolean sizeChanged = false;

		synchronized( this )
		{
			// If this view has been resized, record the new size.
			if( ( newWidth != lastWidth ) || ( newHeight != lastHeight ) )
			{
				lastWidth = newWidth;
				lastHeight = newHeight;

				// The bounds come from getLeft and related calls, so they are in the parent's
				// coordinates, and the center is derived from them.
				left = getLeft();
				right = getRight();
				bottom = getBottom();
				top = getTop();

				centerX = left + getWidth() / 2;
				centerY = top + getHeight() / 2;

				sizeChanged = true;
			}

			// Calculate the dot position.
			if( sizeChanged || ( lastDrawnValue != this.value ) )
			{
				double ellipseWidth = ( getWidth() / 2.0 );
				// The orbit uses the smaller half-dimension. A 200×100 view gives 50, an orbit
				// radius of 32.5 and a dot radius of 3.75.
				double ellipseHeight = Math.min( getHeight() / 2.0f, ellipseWidth );

				final double knobScaleFactor = 0.650;
				final double dotScaleFactor = 0.075;
				lastDrawnValue = this.value;
				double valueInRadians = this.value;
				// A value of 0 puts the dot right of center. Since screen y grows downward, rising
				// values move the dot clockwise.
				dotX = centerX + ellipseHeight * knobScaleFactor * Math.cos( valueInRadians );
				dotY = ( Math.sin( valueInRadians ) * ( ellipseHeight * knobScaleFactor ) ) + centerY;
				dotRadius = ellipseHeight * dotScaleFactor;
			}
		} /* END synchronized */

		// The dot's bounds are truncated to ints.
		dotDrawable.setBounds( (int) ( dotX - dotRadius ), (int) ( dotY - dotRadius ), (int) ( dotX + dotRadius ),
				(int) ( dotY + dotRadius ) );
		dotDrawable.draw( canvas );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// Re-sets the dimensions the superclass just measured, without changing them.
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		// Make our "measured" size match the maximum size allowed.
		// (In other words, stretch to fill the parent.)
		setMeasuredDimension( getMeasuredWidth(), getMeasuredHeight() );
	}

	/**
	 * Returns an atan2 angle in (-π, π] about the cached center, or 0.0 for points outside the
	 * cached bounds, which are all 0 before the first draw.
	 */
	private double angleAt( float x, float y )
	{
		if( x >= left && x < right && y >= top && y < bottom )
		{
			double dx = x - centerX;
			double dy = y - centerY;

			return Math.atan2( dy, dx );
		}

		return 0.0;
	}

	private void loadDrawable( Context context )
	{
		Resources r = context.getResources();

		// Called from both constructors, so the dot drawable exists before the first onDraw.
		dotDrawable = r.getDrawable( R.drawable.smalldot );
	}

	/**
	 * Set in onDraw when the size changes, and read by angleAt and the dot math.
	 */
	private double centerX = 0;
	private double centerY = 0;

	private int left = 0;
	private int right = 0;
	private int bottom = 0;
	private int top = 0;
}
