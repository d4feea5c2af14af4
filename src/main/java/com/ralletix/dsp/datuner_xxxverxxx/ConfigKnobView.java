package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;

/**
 * Image view with a dot that orbits at the current rotation; finger drags turn it by relative
 * angle, and the result is clamped to the set range.
 */
public class ConfigKnobView extends AppCompatImageView {

	/**
	 * Radians, kept within minRotation..maxRotation by setRotation(double).
	 */
	double rotation = 0;

	public ConfigKnobView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}

	public ConfigKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public ConfigKnobView(Context context) {
		super(context);
		initPaint(context);
	}
				
	private void initPaint(Context context) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	/**
	 * Record the last rotation in case it changes.
	 */
	double lastRotation = 0;

	/**
	 * Returns the current rotation in radians.
	 */
	public double getRotationRadians() {
		return (rotation);
	}
	
	/**
	 * The last dimensions.
	 */
	private int lastWidth = 0, lastHeight = 0;

	/**
	 * Radius of the small dot and the center of the knob.
	 */
	private double dotRadius = 0, centerX = 0, centerY = 0;

	/**
	 * Bounds of the view.
	 */
	private int left = 0, right = 0, bottom = 0, top = 0; 
	
	/**
	 * Track the minimum and maximum rotation.
	 */
	private double minRotation = 0, maxRotation = 2*Math.PI;
	
	/**
	 * The speed factor applied when the user's finger
	 * moves the knob fast.
	 */
	private double throttle = 1.0;

	private double radius;

	/**
	 * Touch state: rotation at the down event, last touch angle and
	 * time of the last event.
	 */
	double rotationAtDown = 0;
	double touchAngle = 0;
	long lastEventTime = 0;

	/**
	 * Responds to a touch event.
	 */
	public void handleTouch(MotionEvent event) {
		// Make the rotation a critical section to avoid problems
		// with multiple threads reacting to touch events.
		boolean invalidate = false;
		int action = event.getAction();
		float x = event.getX(), y = event.getY();
		long eventTime = SystemClock.uptimeMillis();
		synchronized(this) {
			double rotation = this.rotation;
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				// record the touch angle at the down event so we can compute deltas relative to it on up and move
				rotationAtDown = rotation;
				touchAngle = angleAt(x, y);
				lastEventTime = eventTime;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:				
				invalidate = true;
				// atan2 jumps between PI and -PI on the left side; a move from 3.0 to -3.0 gives
				// -6.0, wrapped to about 0.28.
				double angle = angleAt(x, y);				
				// we use relative angles instead of absolute ones
				double delta = angle - touchAngle;
				// wrap the delta into the range -PI..PI
				if (delta < 0) {
					if (delta <= -Math.PI) delta += 2*Math.PI;
				} else {
					if (delta >= Math.PI) delta -= 2*Math.PI;
				}
				
				// apply the throttle if configured and a previous event time is known
				double t = 1.0D;
				if ((throttle > 1.0d) && ( lastEventTime != 0 )) {
					long dt = eventTime - lastEventTime;
					// 0 marks an unknown time, which turns the throttle off until the next DOWN
					// sets it.
					if (action == MotionEvent.ACTION_UP) {
						lastEventTime = 0;
					} else {
						lastEventTime = eventTime;
						if (lastEventTime == 0) lastEventTime = 1; // reserve 0 to indicate uninitialized
					}
					// if we are going faster than pi radians per second, crank the throttle
					float speed = (float)delta/((float)dt/1000.0f);
					// Speed is in radians per second: 0.1 rad over 20 ms is 5 rad/s, above 3.14,
					// so the delta is multiplied by throttle.
					if (Math.abs(speed) > 3.14) t = throttle;
				}
				rotation += t * delta;

				touchAngle = angle;
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				invalidate = true;
				// A cancelled gesture restores the rotation from its DOWN event.
				rotation = rotationAtDown; break;
			}
			
			// Every path goes through the clamp; Java monitors are reentrant, so the lock in
			// setRotation does not block here.
			setRotation(rotation);			
		}
		
		if (invalidate) invalidate();
	}

	/**
	 * Returns the rotation as a number of full 360 degree revolutions.
	 */
	public double getRotationScaled() {
		// One revolution is 2*PI radians, so PI returns 0.5.
		return (rotation * (1.0D / (2.0D * Math.PI)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Calculate some sizing values so it doesn't have to be done
		// on every invocation of this method.
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		boolean dimensionsChanged = false;
		synchronized(this) {
			// Also runs while the dot has not been loaded yet.
			if (measuredWidth != lastWidth || measuredHeight != lastHeight || dotDrawable == null) {				
				lastWidth = measuredWidth;
				lastHeight = measuredHeight;
				left = 0;
				right = getWidth();
				bottom = getHeight();
				top = 0;
				centerX = left + getWidth()/2;
				centerY = top + getHeight()/2;
				// Dot radius is 7.5% and orbit radius 57% of half the smaller side: a 200x200 view
				// gives a 15x15 dot on a 57 pixel orbit.
				dotRadius = 0.075 * Math.min(getHeight()/2D, getWidth()/2D);
				radius = 0.57   * Math.min(getHeight()/2D, getWidth()/2D);
				
				// load the small dot as a drawable so we can move it around efficiently
				try {
					Resources res = getContext().getResources();										
					dotDrawable = null;
					Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.smalldot);
					if (bitmap != null) {
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)Math.round(dotRadius*2D), (int)Math.round(dotRadius*2D), false);
						if (scaledBitmap != null) {
							if (dotDrawable != null) {
								Bitmap bmp = dotDrawable.getBitmap();
								if (bmp != null) bmp.recycle();
							}
							dotDrawable = new BitmapDrawable(scaledBitmap);
						}
						bitmap.recycle();
					}
				} catch(Exception e)  {					
					DbgLog.reportError(getClass().getName(), "Caught exception while creating small dot", e);
				}
				
				dimensionsChanged = true;
			} 
			
			// Calculate the position of the little dot when it changes.
			if (dimensionsChanged || lastRotation != rotation) {
				lastRotation = rotation;
				// y grows downward, so increasing rotation moves the dot clockwise on screen.
				double r = HelperMath.modulo(rotation, 2 * Math.PI);
				double x = centerX + radius * Math.cos(r);
				double y = centerY + radius * Math.sin(r);
				if (dotDrawable != null) dotDrawable.setBounds((int)(x - dotRadius), (int)(y - dotRadius), (int)(x + dotRadius), (int)(y + dotRadius));																					
			}
		}
		if (dotDrawable != null) dotDrawable.draw(canvas);
	}
	
	/**
	 * Record the little dot above the rotary knob.
	 */
	private BitmapDrawable dotDrawable;
	
	/**
	 * Get angle at specified location in view coordinates.
	 * @param x in view coordinates
	 * @param y in view coordinates
	 * @return angle in radians from -PI to PI, or 0 if outside the view
	 */
	public double angleAt(float x, float y) {		
		// if outside the boundaries of our view, bail
		if ( x < left || x >= right || y < top || y >= bottom )
			return 0;
		
		double rise = y - centerY; // POSITIVE IS DOWN!!!
		double run = x - centerX;
		double angle = Math.atan2( rise, run ); // Android coordinates have y-down
		return angle;
	}
			
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}
	
	/**
	 * Sets the knob range.
	 * 
	 * @param min in revolutions i.e. 1.0 is one complete revolution
	 * @param max in revolutions i.e. 1.0 is one complete revolution
	 */
	public void setRange(double min, double max) {
		// Revolutions to radians: setRange(-0.5, 2) allows -PI..4*PI.
		minRotation = min * 2 * Math.PI;
		maxRotation = max * 2 * Math.PI;
	}

	/**
	 * Sets rotation in radians.
	 * @param r
	 */
	public void setRotation(double r) {
		synchronized(this) {
			// Max is applied last, so if min exceeds max the result is max.
			rotation = Math.max(minRotation, r);
			rotation = Math.min(maxRotation, rotation);
			invalidate();
		}
	}

	/**
	 * Set rotation with view coordinates
	 * @param x value from motion event coordinate 
	 * @param y value from motion event coordinate 
	 */
	public void setRotation(float x, float y) {
		// if outside the boundaries of our view, bail
		if ( x < left || x >= right || y < top || y >= bottom )
			return;
		
        double rise = y - centerY; // POSITIVE IS DOWN!!!
        double run = x - centerX;
        setRotation(Math.atan2( rise, run )); // Android coordinates have y-down
	}

	/**
	 * Convenience method to set the rotation in degrees.
	 * @param degrees to set dial to
	 */
	public void setRotation(int degrees) {
		// The factor is PI/180, so 90 gives PI/2. An int argument picks this overload, not the
		// radians one.
		setRotation(degrees * 0.017453292519943295D);
	}

	/**
	 * Sets rotation as a number of full revolutions.
	 * 
	 * @param r revolutions, 1.0 is one complete revolution
	 */
	public void setRotationScaled(double r) {
		setRotation(r * 2.0D * Math.PI);
	}

	/**
	 * Sets the factor applied to rotation changes when the knob
	 * is turned faster than about pi radians per second.
	 * 
	 * @param t the throttle defaults to one 
	 */
	public void setThrottle(double t) {
		this.throttle = t;
	}
}
