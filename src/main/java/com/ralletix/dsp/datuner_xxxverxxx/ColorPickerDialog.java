package com.ralletix.dsp.datuner_xxxverxxx;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dialog around a ColorPickerView; both OK and Cancel report a color through the listener under
 * this dialog's tag, then dismiss it.
 */
public class ColorPickerDialog extends Dialog {

	/**
	 * <p>Interface definition for a callback to be invoked when a color is selected.</p>
	 */
	public interface OnColorChangedListener {
		/**
		 * <p>Called when a color is selected.</p>
		 * 
		 * @param tag is arbitrary and can be used by the client.
		 * @param color is the new color.
		 */
		public void onColorChanged(String tag, int color);
	}
	/**
	 * Called without a null check when either button is pressed, so it must be set.
	 */
	private OnColorChangedListener listener;
	private String tag;
	private int initialColor;
    private String title;
    private int oldColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String tag, int initialColor, int oldColor, String title) {
		super(context);

		this.listener = listener;
		this.tag = tag;
		this.initialColor = initialColor;
		this.oldColor = oldColor;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Cancel also reports a color (the old one), so the client listener runs on both buttons
	    // and the dialog closes either way.
	    OnColorChangedListener l = new OnColorChangedListener() {
	        @Override
	        public void onColorChanged(String tag, int color) {
	        	// Report with the dialog's own tag, not the view's.
	        	ColorPickerDialog.this.listener.onColorChanged(ColorPickerDialog.this.tag, color);
	        	ColorPickerDialog.this.dismiss();
	        }
	    };
	    setContentView(new ColorPickerView(getContext(), l, initialColor, oldColor));
	    setTitle(title);
	}

	/**
	 * This class draws and manages the color picker view.
	 * 
	 */
	private static class ColorPickerView extends View 
	{
		/** Listener to call with the new color when it's changed. */
		private OnColorChangedListener listener;

		/** Paint object to use for all drawing. */
		private Paint paint;

		// Local state.
		/** The currently selected color. */
		private int currentColor;

		/** The color to display on the cancel button (always the same as when we were created) */
		private int oldColor;

		/** This is selected dynamically to be as visible on top of the button as possible. */
		private int cancelTextColor;

		/** This is selected dynamically to be as visible on top of the button as possible. */
		private int okTextColor;

		/** The current hue in degrees. */
		private float hue = 0;

		/** Currently selected X value. */
		private int selectedX = 0;

		/** Currently selected Y value. */
		private int selectedY = 0;
		
		/** Cache of our colors. */
		private final int[] hueColors = new int[256 + 2];

		/** Cache of shaded colors. */
		private int[] shadeColors = new int[256 * 256];

		// All our constants designed for a 276x366 view, will be scaled to others.
		private final float designWidth  = 276.0f;
		private final float designHeight = 356.0f + 10.0f;

		/** Our view's current width and height. */
		private float viewWidth = 0;
		private float viewHeight = 0;

		/** We scale off the horizontal/vertical to best fit. */
		private float scaleX = 1.0f;
		private float scaleY = 1.0f;
		private float scale  = (scaleX + scaleY) / 2.0f; 

		/** The colors along the top row. */
		private int[] topRowColors = new int[256];

		/** These are for drawing our gradients. */
		private int[] gradientColors = new int[2];
		private Shader[] shaders = new Shader[256];

		/** Helpers to optimize whether we need to recalculate shaders. */
		private int lastHueColor = -1;
		private float lastHue = -1;
		private int lastSelectedColor = -1;

		/** Our shaders need to be redrawn. */
		private boolean shadersDirty;

		/**
		 * Allocates a color picker view.
		 * 
		 * @param context is the application context.
		 * @param listener is the client listener handling onColorChanged() events.
		 * @param initialColor is the currently selected color when the dialog appears.
		 * @param oldColor is the color to display on the cancel button.
		 */
		ColorPickerView(Context context, OnColorChangedListener listener, int initialColor, int oldColor)
		{
			super(context);
			this.listener = listener;
			// Text colors flip at a channel sum of 384 (256*3/2): (100,100,100), sum 300, gets
			// white text; (128,128,128), sum 384, gets black.
			this.oldColor = oldColor;

			// Make the cancel icon as visible as possible.
			cancelTextColor = (Color.red(oldColor) + Color.green(oldColor) + Color.blue(oldColor)) < 256*3/2 ?
					Color.WHITE : Color.BLACK;
				
			// Lock in the exact initial color, including hue.
			float[] colorHSV = new float[3];
			// updateShades reads hue through computeHueColor, so hue must be set before it runs.
			Color.colorToHSV(initialColor, colorHSV);
			hue = colorHSV[0];
			updateShades();
			// The exact initial color is kept even when it does not sit on the shade grid.
			currentColor = initialColor;
 
			// Make the OK button as visible as possible.
			okTextColor = (Color.red(currentColor) + Color.green(currentColor) + Color.blue(currentColor)) >= 256*3/2 ?
					Color.BLACK : Color.WHITE;
				
			// Build up our hue list
			for (int x = 0; x < 43; x++) hueColors[x + 0*43] = Color.rgb(255,         0,                 (int)(x*6.0f));
			// With the loop above, six ramps of 43 entries fill indices 0..257, hence the 256+2
			// size; each ramp steps one channel by 6, from 0 to 252.
			for (int x = 0; x < 43; x++) hueColors[x + 1*43] = Color.rgb(255-(int)(x*6.0f),         0,         255);
			for (int x = 0; x < 43; x++) hueColors[x + 2*43] = Color.rgb(        0,         (int)(x*6.0f),         255);
			for (int x = 0; x < 43; x++) hueColors[x + 3*43] = Color.rgb(        0,                 255, 255-(int)(x*6.0f));
			for (int x = 0; x < 43; x++) hueColors[x + 4*43] = Color.rgb(        (int)(x*6.0f),         255,         0);
			for (int x = 0; x < 43; x++) hueColors[x + 5*43] = Color.rgb(        255,         255-(int)(x*6.0f),         0);

			// Our paint used for all drawing.
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextAlign(Paint.Align.CENTER);
			// Both scales are still 1 here, so text is 12 until the first draw rescales it.
			paint.setTextSize(12.0f * Math.min(scaleX, scaleY));
		}

		/**
		 * Computes the current hue color based on the hue in degrees.
		 */
		private int computeHueColor()
		{
			int color = android.graphics.Color.RED;
			
			// inverse our hue so it matches the top row
			int h = 0xFF - (int)(hue * (255.0 / 360.0)); 
			
			// Same ramps as hueColors, so the color matches the top-row column at index h. Hue 360
			// gives h 0, i.e. (255,0,0); hue 0 gives h 255, i.e. (255,15,0).
			if (h < 43) color = Color.rgb(255,         0,         (int)((h - 0*43)*6.0f)); else
			if (h < 86) color = Color.rgb(255-(int)((h - 1*43)*6.0f),         0,         255); else
			if (h < 129) color = Color.rgb(        0,         (int)((h - 2*43)*6.0f),         255); else
			if (h < 172) color = Color.rgb(        0,         255,         255-(int)((h - 3*43)*6.0f)); else
			if (h < 215) color = Color.rgb(        (int)((h - 4*43)*6.0f),         255,         0); else
			if (h < 258) color = Color.rgb(        255,         255-(int)((h - 5*43)*6.0f),         0);
			return color;
		}

		/**
		 * This resolves dimensions when we have to compute them ourselves.
		 * 
		 * @return the final selected size.
		 */
		private static int resolveSize(int measureSpec, int intendedSize, int minSize, int maxSize)
		{
			int specMode = View.MeasureSpec.getMode(measureSpec);
			int specSize = View.MeasureSpec.getSize(measureSpec);
			int finalSize = 0;

			switch (specMode)
			{
			case View.MeasureSpec.EXACTLY:
			{
				finalSize = specSize;
				break;
			}
			case View.MeasureSpec.AT_MOST:
			case View.MeasureSpec.UNSPECIFIED:
			default:
			{
				// Only the upper bound ends up applied to the spec size.
				finalSize = Math.max(specSize, minSize);
				finalSize = Math.min(specSize, maxSize);
				break;
			}
			}

			return finalSize;
		}
		
		/**
		 * Regenerates our shades based on the current hue. 
		 * Skipped when the hue color has not changed.
		 */
		private void updateShades()
		{
			int hueColor = computeHueColor();
			// lastHueColor starts at -1, opaque white; no hue color has all three channels at 255,
			// so the first call always rebuilds.
			if (hueColor == lastHueColor) return;
			
			lastHueColor = hueColor;
			shadersDirty = true;
			
			double rl = 255-Color.red(hueColor);
			double gl = 255-Color.green(hueColor);
			double bl = 255-Color.blue(hueColor);
			double a = 1.0 / 255.0;

			// Row 0 blends white into the hue color: x 0 is white and x 255 is the hue color, e.g.
			// for pure red gl is 255, so x 255 gives (255,0,0).
			for (int x = 0; x < 256; x++)
			{
				double ax = x*a;
				shadeColors[(0 << 8) + x] = Color.rgb(255-(int)(rl*ax), 255-(int)(gl*ax), 255-(int)(ax*bl));
				topRowColors[x] = shadeColors[x];
			}
			
			// Rows 1..255 scale each column's top color by (255-y)/255, so row 255 is black; a
			// channel of 200 at y 55 becomes 200*200/255, about 156.
			for (int x = 0; x < 256; x++) 
			{
				double rz = Color.red(topRowColors[x])*a;
				double gz = Color.green(topRowColors[x])*a;
				double bz = Color.blue(topRowColors[x])*a;
				for (int y = 1; y < 256; y++)
				{
					double ay = 255-y;
					shadeColors[(y << 8) + x] = Color.rgb(
						((int)(ay * rz)),
						((int)(ay * gz)),
						((int)(ay * bz)));
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// If our view size has changed, recompute a few things.
			if ((getWidth() != viewWidth) || (getHeight() != viewHeight))
			{
				viewWidth = getWidth();
				viewHeight = getHeight();

				scaleX = viewWidth / designWidth;
				scaleY = viewHeight / designHeight;
				scale = (scaleX + scaleY) / 2.0f;

				float textSize = 12.0f * Math.min(scaleX, scaleY);
				paint.setTextSize(textSize);

				// Shader endpoints depend on scaleY, so a resize must rebuild them.
				shadersDirty = true;
			}

			// lastHue starts at -1, so the first draw always takes this branch.
			if (lastHue != hue)
			{
				// The hue has updated, regenerate our shades.
				lastHue = hue;
				updateShades();

				// Be sure to update currentColor to the new shade.
				int x = selectedX - 10;
				// Index is row*256+column; out-of-range positions, including the unset 0,0
				// selection, leave currentColor unchanged.
				int y = selectedY - 50;
				
				int index = y * 256 + x;
				if ((index > 0) && (index < shadeColors.length))
				{
					currentColor = shadeColors[y * 256 + x];
					// Have to make sure the icons are visible on new color as well
					okTextColor = (Color.red(currentColor) + Color.green(currentColor) + Color.blue(currentColor)) < 256*3/2 ?
							Color.WHITE : Color.BLACK;
				}
			}

			// Our shaders have to be regenerated after resizes or hue changes.
			if (shadersDirty)
			{
				// Each column is a vertical gradient from its top-row shade down to black.
				gradientColors[1] = Color.BLACK;
				for (int x = 0; x < 256; x++)
				{
					gradientColors[0] = shadeColors[x];
					shaders[x] = new LinearGradient(
						0.0f * scaleX, 50.0f * scaleY,
						0.0f * scaleX, 306.0f * scaleY,
						gradientColors, null, Shader.TileMode.REPEAT);
				}
			}

			// Top row hue chooser
			int scaledHue = 255 - (int)(hue * 255.0f / 360.0f);
			// scaledHue uses the same mapping as computeHueColor, so the thick black line marks
			// the column of the current hue.
			for (int x = 0; x < 256; x++) {				
				if (scaledHue != x) {
					paint.setColor(hueColors[x]);
					paint.setStrokeWidth(1.0f * scale);
				} else {
					paint.setColor(Color.BLACK);
					paint.setStrokeWidth(3.0f * scale);
				}
				canvas.drawLine((x+10)*scaleX, 0.0f*scaleY, (x+10)*scaleX, 40.0f*scaleY, paint);
			}

			// Draw the main palette
			for (int i = 0; i < 256; i++) {
				gradientColors[0] = shadeColors[i];
				gradientColors[1] = android.graphics.Color.BLACK;
				paint.setShader(shaders[i]);
				canvas.drawLine((i+10)*scaleX, 50.0f*scaleY, (i+10)*scaleX, (50.0f+256.0f)*scaleY, paint);
			}
			// Cleared so the button fills below use the plain paint color.
			paint.setShader(null);
			
			// Selection point
			if ((selectedX != 0) && (selectedY != 0)) 
			{
				// Outline the color to make it visible.
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				canvas.drawCircle((float)selectedX*scaleX, (float)selectedY*scaleY, scale*10.0f, paint);
			}
			
			// OK button and color
			paint.setStyle(Paint.Style.FILL);
			// Style is reset to FILL above because the selection circle leaves the paint in
			// STROKE.
			paint.setColor(currentColor);
			// Buttons span design x 10..138 and 138..266 at y 316..356; the hit tests in
			// onTouchEvent use the same numbers.
			canvas.drawRect(10.0f*scaleX, 316.0f*scaleY, 138.0f*scaleX, 356.0f*scaleY, paint);
			paint.setColor(okTextColor);
			canvas.drawText(getResources().getString(R.string.ok), 74.0f*scaleX, 340.0f*scaleY, paint);

			// Cancel button and color
			paint.setStyle(Paint.Style.FILL);			
			paint.setColor(oldColor);
			canvas.drawRect(138.0f*scaleX, 316.0f*scaleY, 266.0f*scaleX, 356.0f*scaleY, paint);
			paint.setColor(cancelTextColor);
			canvas.drawText(getResources().getString(R.string.cancel), 202.0f*scaleX, 340.0f*scaleY, paint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int intendedW = View.MeasureSpec.getSize(widthMeasureSpec);
			int intendedH = View.MeasureSpec.getSize(heightMeasureSpec);

			int finalW = resolveSize(widthMeasureSpec, intendedW, 10, Integer.MAX_VALUE);
			int finalH = resolveSize(heightMeasureSpec, intendedH, 10, Integer.MAX_VALUE);

			if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY)
			{
				// Scale smaller, figure out what's the worse dimension.
				float scaleW = finalW / designWidth;
				float scaleH = finalH / designHeight;
				float scale = Math.min(scaleW, scaleH);
				// Keeps the 276:366 design aspect: for 552x1000 the scale is min(2.0, 2.73) = 2.0,
				// giving 552x732.
				finalW = Math.round(scale * designWidth);
				finalH = Math.round(scale * designHeight);			
			}

			setMeasuredDimension(finalW, finalH);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
		    int action = event.getAction(); 

		    switch (action) {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_MOVE:
		            // starts tracking the touch
		            float x = event.getX() / scaleX;
		            float y = event.getY() / scaleY;

		            // Coordinates are in design units here. Only x inside 10..266 counts, and
		            // buttons act on ACTION_DOWN only, so sliding onto a button does nothing.
		            if ((x > 10) && (x < 266))
		            {
			            if ((y > 0) && (y < 40)) 
			            {
			            	// The top row runs from high to low hue, left to right.
				            hue = (255.0f - (x - 10.0f)) * 360.0f / 255.0f;
				            // x 10 gives hue 360 and x 265 gives 0; onDraw rebuilds the shades on
				            // its next pass.
				            if (hue != lastHue) invalidate();
			            } else 
			            if ((y > 50) && (y < 306)) 
			            {
				            selectedX = (int)x;
				            selectedY = (int)y;
				            
							int index = selectedX - 10 + (selectedY - 50) * 256;
							
				            if ((index > 0) && (index < shadeColors.length))
				            {
					            currentColor = shadeColors[(selectedY - 50) * 256 + (int)(x - 10)];
								okTextColor = (Color.red(currentColor) + Color.green(currentColor) + Color.blue(currentColor)) < 256*3/2 ?
										Color.WHITE : Color.BLACK;
								// Redraws only when the picked color changes.
								if (currentColor != lastSelectedColor)
								{
									lastSelectedColor = currentColor;
									invalidate();
								}
				            }
				            
			            } else
			            if ((x < 138) && (y > 316) && (y < 356))
			            {
			            	// OK button
			            	if (event.getAction() == MotionEvent.ACTION_DOWN) listener.onColorChanged("", currentColor);
			            } else
			            if ((x > 138) && (y > 316) && (y < 356))
			            {
			            	// Cancel button
			            	if (event.getAction() == MotionEvent.ACTION_DOWN) listener.onColorChanged("", oldColor);
			            }
		            }

		            break;
		    }
		    // Every event is consumed so MOVE events keep arriving after DOWN.
		    return true;
		}
	}
}
