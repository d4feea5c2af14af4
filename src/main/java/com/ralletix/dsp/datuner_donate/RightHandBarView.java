/*
 * Draws a vertical strip of temperament-table entries around a center frequency, lets the user
 * scroll it by dragging and flinging, and turns taps on a top button and a bottom lock into
 * commands on a CommandBuffer. The center defines a window of about 0.15 octave either side.
 * onDraw places each pooled BarCell whose entry falls in that window at a y position, moving cells
 * between an idle and an active list as the window shifts. Dragging moves the center directly and
 * leaves a velocity; animateFrame, which the owner calls each frame with a clock time, decays that
 * velocity until the strip settles on the nearest table entry. setTuningTable must run before
 * anything is drawn, and release ends the view's use.
 */
package com.ralletix.dsp.datuner_donate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralletix.dsp.core.AppLog;
import com.ralletix.dsp.core.CommandBuffer;
import com.ralletix.dsp.core.LevelListener;
import com.ralletix.dsp.core.PitchMath;
import com.ralletix.dsp.core.SensManager;
import com.ralletix.dsp.core.SensSettings;
import com.ralletix.dsp.core.SettingEvent;
import com.ralletix.dsp.core.SettingListener;
import com.ralletix.dsp.core.TemperamentTable;
import com.ralletix.dsp.core.TuningCursor;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class RightHandBarView extends ImageView implements SettingListener
{
	/**
	 * active goes false on release or after a drawing exception; after that, drawing, layout,
	 * animation and table setup are skipped. fullRedraw makes the next onDraw refill every cell
	 * from scratch.
	 */
	private boolean active = true, fullRedraw = true;
	private boolean needsRedraw;
	
	/**
	 * Cell pool: idleCells holds unused cells and activeCells the filled ones, kept in ascending
	 * table-index order. Both lists are guarded by locking on idleCells.
	 */
	private LinkedList<BarCell> idleCells = new LinkedList<BarCell>();
	private LinkedList<BarCell> activeCells = new LinkedList<BarCell>();
	/**
	 * Scratch cursor that fillCells fills for each table index before a cell is taken; it is
	 * created lazily in onDraw.
	 */
	private TuningCursor tuningCursor = null;
	private int displayMode;
	
	/**
	 * Center at the previous draw, compared with the current one to choose which end of
	 * activeCells to trim and refill.
	 */
	private double lastZoom = 0;
	/**
	 * Clamped index window used by the last draw, not necessarily the indices of the cells held;
	 * -1 until the first draw.
	 */
	private int firstIndex = -1, lastIndex = -1;
	private double currentFrequency = 440.0;
	private double minFrequency, maxFrequency;
	/**
	 * Window edges, about 0.15 octave either side of the center: at 440 they are about 396.5 and
	 * 488.2, a span near 91.7.
	 */
	private double upperBound = (float)(currentFrequency*Math.pow(2, 0.15000000596046448)),
			lowerBound = (float)(currentFrequency*Math.pow(2, -0.15000000596046448));
	/**
	 * Scroll speed as a fraction of the bar height per millisecond; positive values raise the
	 * center. Touch writes it and animateFrame reads it, both under the monitor on this.
	 */
	private float velocity;
	/**
	 * Millisecond times of the previous touch event and the previous animateFrame call.
	 */
	private long lastTouchTime, lastFrameTime; 
	private float lastTouchY;
	/**
	 * dragging is set by a press in the scroll region and cleared when a fling settles. flinging
	 * is set on ACTION_UP and cleared by any touch or on settling. toggled is the top button's
	 * state.
	 */
	private boolean dragging, flinging, toggled;
	private LogTag logger = new LogTag(this.getClass().getName());
	/**
	 * Queue for the commands posted on taps and when a fling settles; it is cleared and dropped on
	 * release.
	 */
	private CommandBuffer commandBuffer = new CommandBuffer(0x40000000);
	/**
	 * Cycled through 0, 1 and 2 by taps below the lock line. A nonzero value is sent with command
	 * 0 and stops setLayoutMetrics from moving the center.
	 */
	private int tuningMode;
	
	/**
	 * Offset and length sent with commands 0 and 2; they come from setLayoutMetrics or from the
	 * entry a fling settled on.
	 */
	private int dataOffset, dataLength;
	
	/**
	 * Center as a float at the last redraw request, so an unchanged center posts no redraw.
	 */
	private float drawnZoom;
	private float viewWidth, viewHeight, semitoneHeight;
	
	/**
	 * Held weakly; once the table is gone, onDraw draws only the background and fillCells does
	 * nothing.
	 */
	private WeakReference<TemperamentTable> tableRef = new WeakReference<TemperamentTable>(null);

    private boolean useHeightAxis = true;

	/**
	 * Cursor reused by animateFrame to look up the entry nearest the settled center.
	 */
	private TuningCursor settledCursor = null;
	
	/**
	 * Index 0 is drawn while toggled and 1 otherwise; in lockBitmaps, index 0 serves mode 0 and
	 * index 1 serves modes 1 and 2. Both arrays are rebuilt whenever the pixel size changes.
	 */
	private Bitmap buttonBitmaps[] = new Bitmap[2];
	private Bitmap lockBitmaps[] = new Bitmap[2];
	
	/**
	 * Pixel size at the last layout in onDraw; any difference triggers a new layout.
	 */
	private int viewWidthPx = 0, viewHeightPx = 0;
	
	private Paint labelPaint, darkPaint, whitePaint, highlightPaint;
	private float centerX = 0, centerY = 0, topY = 0, bottomY = 0;
	private Typeface lcdTypeface;
	private float buttonLeft = 0, buttonTop = 0, buttonRight = 0, buttonBottom = 0;
	private float lockLeft = 0, lockTop = 0, lockRight = 0, lockBottom = 0;
	private RectF barRect = new RectF(0, 0, 0, 0);
	/**
	 * Reciprocal of the bar height, turning pixel distances into fractions of the bar. It stays 0
	 * until the first layout, so scrolling before then moves nothing.
	 */
	private float invHeight;
	/**
	 * Static, so one setting change enables or disables every instance.
	 */
	private static boolean enabled = true;
	private static final int accentColor = Color.argb(0xff, 0xff, 0x8c, 0x1e);
	
	public static boolean isViewEnabled() {
		return enabled;
	}

	public RightHandBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public RightHandBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	/**
	 * Returns the given size for EXACTLY; for AT_MOST and UNSPECIFIED it returns the size raised
	 * to at least 64 pixels.
	 */
	private static int measureSize(int measureSpecification)
	{
		int measureSize;
		int measureMode = MeasureSpec.getMode(measureSpecification);
		int measurement = MeasureSpec.getSize(measureSpecification);
		if ( measureMode == MeasureSpec.UNSPECIFIED ) {
			measureSize = Math.max(measurement, 0x40);
			measureSize = Math.min(measureSize, Integer.MAX_VALUE);
		} else {
			if ( measureMode != MeasureSpec.EXACTLY ) {
				measureSize = Math.max(measurement, 0x40);
				measureSize = Math.min(measureSize, Integer.MAX_VALUE);
			} else {
				measureSize = measurement;
			}
		}
		return measureSize;
	}


	private static void addCell(LinkedList<BarCell> list, BarCell cell)
	{
		if ( list != null && cell != null)
		{
			list.addLast(cell);
		}
	}

	
	/**
	 * Clamps the requested center so the window stays in the table's range. It applies the center
	 * only if it differs from the current one by at least 0.1 percent, then recomputes the bounds
	 * and requests a redraw. From 440, a request of 440.3 is a 0.068 percent change, so it is
	 * ignored and false is returned.
	 */
	private synchronized boolean setZoom(double zoom)
	{
		boolean zoomSet = false;
		// keep the zoom inside the table's frequency range
		if ( zoom < minFrequency) {
			zoom = minFrequency*Math.pow(2, 0.15000000596046448);
		} else if ( zoom > maxFrequency) {
			zoom = maxFrequency*Math.pow(2, -0.15000000596046448);
		}
		
		double delta = Math.abs(currentFrequency - zoom);
		double relativeDelta = delta/currentFrequency;
		if ( relativeDelta >= .001)
		{
			currentFrequency = zoom;
			lowerBound = (float)(currentFrequency*Math.pow(2, -0.15000000596046448));
			upperBound = (float)(currentFrequency*Math.pow(2, 0.15000000596046448));
			invalidateCells();
			zoomSet = true;
		}
		
		return zoomSet;
	}

	/**
	 * Removes and returns the first cell, or null when the list is null or empty; the exception
	 * from an empty list is swallowed.
	 */
	private static BarCell pollCell(LinkedList<BarCell> list)
	{
		BarCell cell = null;
		try
		{
			if ( list != null) {
				cell = list.removeFirst();
			}
		} catch ( Throwable t) {
		}
		return cell;
		
	}
	
	/**
	 * Returns the first cell without removing it, or null for a null or empty list.
	 */
	private static BarCell peekFirst(LinkedList<BarCell> list) {
		BarCell cell = null;
		try
		{
			if ( list != null) {
				cell = list.getFirst();
			}
		} catch ( Throwable t) {
		}
		return cell;
		
	}
	
	/**
	 * Removes and returns the last cell, or null for a null or empty list.
	 */
	private static BarCell pollLast(LinkedList<BarCell> list)
	{
		BarCell cell = null;
		try
		{
			if ( list != null) {
				cell = list.removeLast();
			}
		} catch ( Throwable t) {
		}
		return cell;
		
	}
	
	/**
	 * Returns the last cell without removing it, or null for a null or empty list.
	 */
	private static BarCell peekLast(LinkedList<BarCell> list) {
		BarCell cell = null;
		try
		{
			if ( list != null) {
				cell = list.getLast();
			}
		} catch ( Throwable t) {
		}
		return cell;
		
	}
	
	/**
	 * Requests a redraw from any thread through postInvalidate when one is pending or the center
	 * moved since the last request. It runs under the cell-list lock.
	 */
	private void invalidateCells()
	{
		synchronized(idleCells)
		{
			if ( needsRedraw || (float)currentFrequency != drawnZoom) {
				drawnZoom = (float)currentFrequency;
				this.needsRedraw = true;
				postInvalidate();
			}
		}
	}

	
	/**
	 * Clears pending commands, recycles the bitmaps and releases every cell. Afterwards the lists
	 * and the command buffer are null, so the view can't be reused, and methods that check active
	 * skip their work.
	 */
	public final void release()
	{
		commandBuffer.clear();
		active = false;
		this.lcdTypeface = null;
		this.settledCursor = null;
		
		this.darkPaint = null;
		this.labelPaint = null;
		this.centerTextPaint = null;
		this.whitePaint = null;
		this.barRect = null;
		this.commandBuffer = null;
		this.highlightPaint = null;
		this.tableRef.clear();
		
		for ( int idx = 0; idx < buttonBitmaps.length; idx++)
		{
			if ( lockBitmaps[idx] != null)
			{
				lockBitmaps[idx].recycle();
				lockBitmaps[idx] = null;
			}
			if ( buttonBitmaps[idx] != null)
			{
				buttonBitmaps[idx].recycle();
				buttonBitmaps[idx] = null;
			}
		}
		
		synchronized(idleCells)
		{
			for ( int idx = activeCells.size(); idx > 0; idx--)
			{
				BarCell cell = activeCells.removeFirst();
				cell.release();
			}
			
			for ( int idx = idleCells.size(); idx > 0; idx--)
			{
				BarCell cell = idleCells.removeFirst();
				cell.release();
			}

		}
		this.idleCells = null;
		this.activeCells = null;
	}


	/**
	 * Only a change in either dimension is stored, so the same size keeps the previous offset and
	 * length. While not dragging and in mode 0, the height value is passed to setZoom as the new
	 * center, because useHeightAxis is never changed here.
	 */
	public final void setLayoutMetrics(double viewWidth, double viewHeight, int dataOffset, int dataLength)
	{
		if ( active == true && enabled)
		{
			if (this.viewWidth != (float)viewWidth || this.viewHeight != (float)viewHeight)
			{
				this.viewWidth = (float)viewWidth;
				this.viewHeight = (float)viewHeight;
				this.dataOffset = dataOffset;
				this.dataLength = dataLength;
				if ( !dragging && tuningMode == 0) {
                    if(useHeightAxis) {
                        setZoom(viewHeight);
                    }else{
                        setZoom(viewWidth);
                    }
                }
			}
		}
	}

	/**
	 * Advances a fling by the time since the previous call. lastFrameTime is updated even when not
	 * flinging, so the first fling frame takes a short step.
	 */
	public final void animateFrame(long currentTime)
	{
		if ( active == true)
		{
			if ( flinging )
			{
				boolean stalled = false;
				long dt = currentTime - lastFrameTime;
				// Keeps only the low 16 bits, so dt stays between 0 and 65535 ms even if the clock
				// wraps or jumps back.
				dt &= 0xffff;
				
				
				synchronized(this)
				{
					// After layout, bar height times invHeight is 1, so the step is velocity times
					// dt in bar heights. At 0.001 per ms over 16 ms the step is 0.016, which at
					// 440 moves the center about 1.47 Hz, to 441.47.
					float mag = velocity*(barRect.height())*dt*invHeight;
					float zoom = (float)(upperBound - lowerBound)*mag + (float)currentFrequency;
					setZoom(zoom);
					// Friction pulls the speed toward zero by 1e-6 per ms; in the example above it
					// drops from 0.001 to 0.000984.
					final float friction = 1e-6f;
					if ( velocity > 0 )
					{
						velocity -= friction*dt;
						// If setZoom fell short of the target, the move was clamped at the range
						// end or was under the 0.1 percent threshold, so the fling stops.
						if ( currentFrequency < zoom) {
							stalled = true;
						}
					}else{
						velocity += friction*dt;
						if ( currentFrequency > zoom) {
							stalled = true;
						}
					}
					float speed = Math.abs(velocity);
					// On stopping, the center snaps to the table entry found for it, and that
					// entry's offset and length become the data sent with later commands. Command
					// 0 is posted at once only while a tuning mode is on.
					if ( stalled == true || speed < 0.0002f)
					{
						velocity = 0;
						flinging = false;
						dragging = false;
						TemperamentTable table = tableRef.get();
						if ( settledCursor == null && table != null)
						{
							settledCursor = new TuningCursor(table);
						}
						if ( settledCursor != null)
						{
							table.indexFor(currentFrequency, settledCursor);
							setZoom(settledCursor.frequency);
							dataOffset = settledCursor.offset;
							dataLength = settledCursor.length;
							if ( tuningMode != 0)
							{
								commandBuffer.post(0, dataLength, dataOffset, tuningMode);
							}
						}
					}
				}
			}

			lastFrameTime = currentTime; 
		}
	}


	public final void setSink(LevelListener listener)
	{
		commandBuffer.setSink(listener);
	}

	
	/**
	 * Each call adds seven new cells to the idle pool, keeps the table weakly and takes the range
	 * from its first and last entries. It then requests 440 as the center; if the center is
	 * already 440, nothing changes and no redraw is requested.
	 */
	public final void setTuningTable(TemperamentTable table)
	{
		if ( active == true && enabled)
		{
			synchronized(idleCells)
			{
				for (int idx = 0; idx < 7; idx++) {
					BarCell cell = new BarCell(lcdTypeface, table);
					idleCells.addLast(cell);                                     
				}
				this.tableRef = new WeakReference<TemperamentTable>(table);
				minFrequency = table.frequencyAt(0);
				maxFrequency = table.frequencyAt(table.size() - 1);
				setZoom(440.0);
			}
		}
	}

	/**
	 * app_state events are handled even after release or a drawing error, while app_config events
	 * are ignored once inactive.
	 */
	@Override
	public final void onSettingChanged(SettingEvent event)
	{
		if ( event.name().equals("app_state" ) == true ) {
			switch ( event.value.toInt())
			{
			// This state clears the toggle and the tuning mode, posting the same commands 3 and 1
			// as switching each off by touch. It is handled even after release, when the command
			// buffer is null and nothing is posted.
			case 5:
				CommandBuffer buffer = commandBuffer;
				if ( toggled == true)
				{
					toggled = false;
					if ( buffer != null) {
						buffer.post(3, 0, 0, 0);
					}
				}
				if ( tuningMode != 0)
				{
					tuningMode = 0;
					if ( buffer != null) {
						buffer.post(1, 0, 0, 0);
					}
				}
				break;
			}
		} else if ( active == true && event.name().equals("app_config") == true )
		{
		    SensSettings settings;
		    SettingEvent storedEvent;
			// Id 2 rereads the stored display mode and gives it to every cell; each list is
			// rotated through once, so cell order is kept. Id 11 sets the shared enabled flag.
			switch ( event.id )
			{
			case 2:
			    settings = new SensSettings("app_config", (byte)2, (byte)0xfe, (byte)0xff, (byte)0xff);
				storedEvent = SensManager.getInstance().read(settings);
				if (storedEvent != null ) {
					displayMode = storedEvent.value.toInt();
					synchronized(idleCells)
					{
						for ( int idx = idleCells.size(); idx > 0; idx--)
						{
							BarCell cell = pollCell(idleCells);
							cell.cellView.displayMode = displayMode;
							addCell(idleCells, cell);
						}
						for ( int idx = activeCells.size(); idx > 0; idx--)
						{
							BarCell cell = pollCell(activeCells);
							cell.cellView.displayMode = displayMode;
							addCell(activeCells, cell);
						}
					}					
				}
				break;
			case 11:
				enabled = event.value.toInt() != 0;
				break;
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		getClass().getName();
	}

    private Paint centerTextPaint;
	
	/**
	 * Sets up the paints with the LCD font if the asset loads; on failure the error is logged and
	 * the paints keep the default typeface. Registers this view for app_state and for app_config
	 * ids 2 and 11, which onSettingChanged handles.
	 */
	private void initPaints(Context context) {


		this.setBackgroundColor(Color.BLACK);
		this.labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.GRAY);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setTextSize(32.0f);

		this.centerTextPaint = new Paint();
		centerTextPaint.setAntiAlias(false);
		centerTextPaint.setColor(Color.WHITE);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);
		centerTextPaint.setTextSize(32.0f);

		darkPaint = new Paint();
		darkPaint.setAntiAlias(false);
		darkPaint.setColor(Color.BLACK);
		darkPaint.setTextAlign(Paint.Align.LEFT);
		darkPaint.setTextSize(32.0f);
		
		whitePaint = new Paint();
		whitePaint.setAntiAlias(false);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setTextAlign(Paint.Align.LEFT);
		whitePaint.setTextSize(32.0f);
		
		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(false);
		highlightPaint.setColor(Color.WHITE);
		highlightPaint.setTextAlign(Paint.Align.LEFT);
		highlightPaint.setTextSize(32.0f);
		
	    try {
	    	this.lcdTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/LCD-N___.TTF");
	    } catch ( Exception ex) {
            AppLog.error(getClass().getName(), "Could not set font", ex);
        }
	        if ( lcdTypeface != null) {
	            try {
	            	darkPaint.setTypeface(lcdTypeface);
	            	centerTextPaint.setTypeface(lcdTypeface);
	            	whitePaint.setTypeface(lcdTypeface);
	            	highlightPaint.setTypeface(lcdTypeface);
	            } catch ( Exception ex) {
	                AppLog.error(getClass().getName(), "Could not set font", ex);
	            }
	        }
	        SensSettings settings;

		
		settings = new SensSettings("app_config", (byte)2, (byte)0xfe, (byte)0xff, (byte)0xff);
		SensManager.getInstance().register(settings, this);
		SensManager.getInstance().register("app_state", this);
		settings = new SensSettings("app_config", (byte)11, (byte)0xfe, (byte)0xff, (byte)0xff);
		SensManager.getInstance().register(settings, this);
	}

	
	/**
	 * Draws cells and buttons only with a live table while active and enabled; otherwise only the
	 * background is drawn. Any exception is logged and sets active false, which stops drawing for
	 * good.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		try {
		TemperamentTable table = tableRef.get();
		if ( table != null && active == true && enabled)
		{
			// A new layout runs only when the pixel size changes. The bar covers the middle 80
			// percent of the height. The button and lock images fill strips of 3/16 of the height
			// at the top and bottom. All cells return to the idle pool for a full refill.
			if (viewHeightPx != this.getHeight() || viewWidthPx != getWidth())
			{
				viewHeightPx = getHeight();
				viewWidthPx = getWidth();
				if ( active == true && enabled)
				{
					double factor = 0.55;
					centerX = (float)(factor*viewWidthPx);
					centerY = (float)(0.5*viewHeightPx);

					this.topY = centerY - (float)(0.4*viewHeightPx);
					this.bottomY = centerY + (float)(0.4*viewHeightPx);
					double buttonHeightScale = (3.0/16);
					float availableHeight = (float)(buttonHeightScale*viewHeightPx);
					float availableWidth = 0.99f*viewWidthPx;
					int[] bitmapIdentifiers = new int[] { 
							R.drawable.tuner_button ,
							R.drawable.notuner_button
					};

					for (int idx = 0; idx < bitmapIdentifiers.length; idx++)
					{
						Bitmap temp = BitmapFactory.decodeResource(getContext().getResources(), bitmapIdentifiers[idx]);
						float width = temp.getWidth(), height = temp.getHeight();
						float scaleFactorWidth = availableWidth/width;
						float scaleFactorHeight = availableHeight/height;
						// The smaller of the two fit ratios keeps the aspect ratio and fits both
						// limits. A 200x100 image in a 297x150 area gives ratios 1.485 and 1.5, so
						// it becomes 297 by 149 after rounding.
						float scaleFactor = scaleFactorWidth < scaleFactorHeight? scaleFactorWidth : scaleFactorHeight;
						width *= scaleFactor;
						height *= scaleFactor;
						if ( buttonBitmaps[idx] != null)
						{
							buttonBitmaps[idx].recycle();
							buttonBitmaps[idx] = null;
						}
						buttonBitmaps[idx] 
								= Bitmap.createScaledBitmap(temp, Math.round(width), Math.round(height), false);
						temp.recycle();
						float centerX = (float)(viewWidthPx*0.5);
						buttonLeft = centerX - width/2; buttonRight = centerX + width/2;
						float centerY = availableHeight/2;
						buttonTop = centerY - height/2; buttonBottom = centerY + height/2;
					}
					buttonHeightScale = (3.0/16);
					availableHeight = (float)(buttonHeightScale*viewHeightPx);
					bitmapIdentifiers = new int[] { 
                            R.drawable.unlocked,
							R.drawable.locked
					};
					for (int idx = 0; idx < bitmapIdentifiers.length; idx++)
					{
						Bitmap temp = BitmapFactory.decodeResource(getContext().getResources(), bitmapIdentifiers[idx]);
						float width = temp.getWidth(), height = temp.getHeight();
						float scaleFactorWidth = availableWidth/width;
						float scaleFactorHeight = availableHeight/height;
						float scaleFactor = scaleFactorWidth < scaleFactorHeight? scaleFactorWidth : scaleFactorHeight;
						width *= scaleFactor;
						height *= scaleFactor;
						if ( lockBitmaps[idx] != null)
						{
							lockBitmaps[idx].recycle();
							lockBitmaps[idx] = null;
						}
						Bitmap scaledBitmap
						= Bitmap.createScaledBitmap(temp, Math.round(width), Math.round(height), false);
						temp.recycle();
						lockBitmaps[idx] = scaledBitmap;
						float centerX = (float)(viewWidthPx*0.5);
						lockLeft = centerX - width/2; lockRight = centerX + width/2;
						float centerY = viewHeightPx - availableHeight/2;
						lockTop = centerY - height/2; lockBottom = centerY + height/2;
					}
					float left = viewWidthPx/2.0f;
					// left is half the width, so the bar runs from a quarter to three quarters of
					// the width.
					barRect.set(left/2, topY, viewWidthPx - left/2, bottomY);
					invHeight = 1.f/barRect.height();
					synchronized(idleCells)
					{
						for (int idx = activeCells.size(); idx > 0; --idx)
						{
							BarCell cell = activeCells.removeFirst();
							cell.cellView.setSize((int)(0.5 + barRect.width()), (int)(0.5 + barRect.height()));
							idleCells.addLast(cell);
						}
						for (int idx = idleCells.size(); idx > 0; --idx)
						{
							BarCell cell = idleCells.removeFirst();
							cell.cellView.displayMode = displayMode;
							idleCells.addLast(cell);
						}  

					}		
				}
				fullRedraw = true;
				// Scale in pixels per unit of the octaves value; 3.333 bar heights make the
				// 0.3-wide window span exactly one bar. A 1000 px view has an 800 px bar, so the
				// scale is 2666.7 px.
				semitoneHeight = 3.3333333f*barRect.height();
				needsRedraw = true;
			}

			if ( this.currentFrequency > 0 ) {
				super.onDraw(canvas);

				if (tuningCursor == null && this.tableRef != null)
				{
					tuningCursor = new TuningCursor(table);
				}

				synchronized(idleCells)
				{
					// One extra entry on each side of the window, clamped to 0..size - 1, so cells
					// entering at the edges are already filled.
					int lowIndex = table.indexFor(lowerBound, null) - 1;
					int highIndex = table.indexFor(upperBound, null) + 1;

					int idx = Math.max(0, lowIndex);
					int top = Math.min(table.size() - 1, highIndex);
		
					// A full refill fills downward from the top index, so activeCells ends up in
					// ascending order.
					if ( fullRedraw ) {
						fullRedraw = false;
						// rerender all
						fillCells(idx, top, false);
					} else if ( currentFrequency > lastZoom ){
						// drop cells that fell below the visible range
						if ( this.firstIndex >= 0)
						{
							boolean done = false;
							// After the center rises, cells leave the low end until the front
							// cell's index reaches the new lowest index or the list empties.
							while ( !done && firstIndex < idx) {
								BarCell first = pollCell(activeCells);
								addCell(idleCells, first);
								first = peekFirst(activeCells);
								if ( first == null) {
									done = true;
								} else {
									firstIndex = first.index;
								}
							}
						}
						// fill in the newly visible cells above
						BarCell last = peekLast(activeCells);
						// The refill starts after the highest cell held, or at the window start
						// when none are held, and grows upward with addLast.
						int start = idx;
						if ( last != null) {
							start = Math.max(last.index + 1, start);
						}
						if ( start <= top) {
							fillCells(start, top, true);
						}
					} else if ( currentFrequency < lastZoom) {
						if ( lastIndex >= 0)
						{
							// drop cells that rose above the visible range
							boolean done = false;
							while (!done && lastIndex > top)
							{
								BarCell last = pollLast(activeCells);
								addCell(idleCells, last);
								last = peekLast(activeCells);
								if ( last == null)
								{
									done = true;
								} else {
									lastIndex = last.index;
								}
							}
						}
						// Recache downwards
						BarCell first = peekFirst(activeCells);
						// This mirrors the rising case: the refill stops just below the lowest
						// cell held and fills downward with addFirst, keeping ascending order.
						int stop = top;
						if ( first != null)
						{
							stop = Math.min(first.index - 1, stop);
						}
						if ( stop >= idx ) {
							fillCells(idx, stop, false);
						}
					}
					// These are window indices, not cell indices; the next trim compares against
					// them.
					firstIndex = idx;
					lastIndex = top;
					lastZoom = currentFrequency;
				}
				synchronized(idleCells)
				{
					int count = activeCells.size();
					if ( count <= 2)
					{
						getClass().getName();
					}
					// Each active cell is polled and appended back, so one pass visits all of them
					// and leaves the order unchanged.
					for (int idx = 0; idx < count; idx++)
					{
						BarCell cell = pollCell(activeCells);
						if ( cell == null)
							break;
						float octaves;
						
						float freq = (float)cell.cursor.frequency;
						if ( freq >= lowerBound && freq <= upperBound) {
							octaves = (float)PitchMath.octaves(freq/currentFrequency);
							// An octaves value of -0.15 maps to topY and +0.15 to bottomY. With
							// topY at 100 and a scale of 2666.7, a cell at the center (0) lands at
							// 500, the middle of a 1000 px view.
							float y = ((octaves + 0.15f)*semitoneHeight + topY);
						 
							if ( y >= 0 && y <= viewHeightPx)
							{
								// cells in the middle third are highlighted
								int majorStep = viewHeightPx/3;
								if ( (int)y > majorStep && (int)y < viewHeightPx*2/3) {
									cell.cellView.setColor(Color.WHITE);
								} else {
									cell.cellView.setColor(Color.GRAY);
								}
								cell.cellView.draw(canvas, centerX, y);
							} else {
								getClass().getName();
							}
						}
						addCell(activeCells, cell);
					}
				}
			}
			// The button and lock are drawn even when no cells are. Each backing rectangle uses
			// labelPaint's color, which is restored afterwards.
			int oldColor = labelPaint.getColor();
			Bitmap buttonBitmap;
			if ( toggled == false)
			{
				labelPaint.setColor(Color.DKGRAY);
				buttonBitmap = buttonBitmaps[1];
			} else {
				labelPaint.setColor(Color.WHITE);
				buttonBitmap = buttonBitmaps[0];
			}
			canvas.drawRect(1+buttonLeft, 1+buttonTop, buttonRight - 1, buttonBottom - 1, labelPaint);
			canvas.drawBitmap(buttonBitmap, buttonLeft, buttonTop, labelPaint);
			Bitmap lockBitmap;
			// Mode 0 shows the unlocked image on dark gray, mode 1 the locked image on white and
			// mode 2 the locked image on green.
			if ( this.tuningMode == 0)
			{
				labelPaint.setColor(Color.DKGRAY);
				lockBitmap = lockBitmaps[0];
			} else if ( this.tuningMode == 1) {
				labelPaint.setColor(Color.WHITE);
				lockBitmap = lockBitmaps[1];
			} else {
				labelPaint.setColor(Color.GREEN);
				lockBitmap = lockBitmaps[1];
			}
			canvas.drawRect(1+lockLeft, 1+lockTop, lockRight - 1, lockBottom - 1, labelPaint);
			canvas.drawBitmap(lockBitmap, lockLeft, lockTop, labelPaint);
			labelPaint.setColor(oldColor);
	  } else {
		  super.onDraw(canvas);
	  }
		} catch ( Exception ex)
		{
			AppLog.error(getClass().getName(), "Error " + ex + " while drawing!", ex);
			active = false;
		}

	}
	
	/**
	 * Gives cells from the idle pool to table indices start through end. Ascending appends cells
	 * from start upward; otherwise cells are prepended from end downward, so activeCells stays in
	 * ascending order either way. A false from fillCursorAt stops the fill. Once the pool is
	 * empty, the remaining indices get no cell, so the end filled first keeps its cells.
	 */
	private void fillCells(int start, int end, boolean ascending) {
		// fill as many as possible!
		TemperamentTable tbl = this.tableRef.get();
		if ( tbl != null) {
			boolean done = false;
			// ascending grows from start upward, otherwise from end downward
			for ( int idx = start; done == false && idx <= end;) {
				if ( ascending ? !tbl.fillCursorAt(idx, tuningCursor) : !tbl.fillCursorAt(end, tuningCursor) ) {
					done = true;
				} else {
					double frequency = tuningCursor.frequency;
					BarCell cell = pollCell(idleCells);
					if ( cell != null) {
						TemperamentTable cellTable = cell.table.get();
						if ( cellTable != null) {
							// The cell's index is looked up again from the entry's frequency in
							// the cell's own table, and its cursor is refilled there.
							cell.index = cellTable.indexFor(frequency, null);
							cellTable.fillCursorAt(cell.index, cell.cursor);
							cell.cellView.setRange(cell.cursor.offset, cell.cursor.length);
						}
						cell.cellView.setSize((int)(barRect.width() + 0.5), (int)(barRect.height() + 0.5));
						if ( ascending) {
							addCell(activeCells, cell);
						} else {
							if ( activeCells != null && cell != null)
							{
								activeCells.addFirst(cell);
							}
						}
					} else {
						getClass().getName();
					}
				}
				if ( ascending) {
					idx++;
				} else {
					end--;
				}
			}
		}
	}

	/**
	 * Height follows measureSize. Width is the exact size when given; otherwise it is 20 percent
	 * of the smaller size, rounded and made even. For height 1000 and width 437 this is 87.4,
	 * rounded to 87, then 86.
	 */
	@Override
	protected void onMeasure(int widthSpecifier, int heightSpecifier)
	{
		double widthFraction = 0.2;
		int widthSize = MeasureSpec.getSize(widthSpecifier);
		int heightSize = MeasureSpec.getSize(heightSpecifier);
		widthSize = measureSize(widthSpecifier);
		heightSize = measureSize(heightSpecifier);
		int measuredWidth;
		int measuredHeight = heightSize;
		int measuredWidthMode = MeasureSpec.getMode(widthSpecifier);
		int roughWidth;
		if ( measuredWidthMode == MeasureSpec.EXACTLY )
		{
			measuredWidth = widthSize;
		} else {
			roughWidth = (int)(Math.round(Math.min(heightSize, widthSize)*widthFraction));
			// keep the width even
			measuredWidth = roughWidth / 2 * 2;
	    }
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Presses are split by y: above buttonBottom they toggle the button, between it and lockTop
	 * they start a scroll, and below lockTop they cycle the mode. Every event stops a fling, and
	 * ACTION_UP restarts it from the last sampled velocity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if ( enabled == false)
		{
			// While disabled, a touch writes 1 to the setting that drives the enabled flag and
			// returns false, so the gesture is not consumed.
			SensSettings settings = new SensSettings("app_config", (byte)11, (byte)0xfe, (byte)0xff, (byte)0xff);
			SensManager.getInstance().write(settings, 1);
			return false;
		} else {
			int action = event.getAction();
			float touchY = event.getY();
			final long currentTouchTime = SystemClock.uptimeMillis();
			long deltaT = currentTouchTime - lastTouchTime;
			// The same 16-bit wrap as in animateFrame.
			deltaT &= 0xffff;

			this.flinging = false;
			switch(action)
			{
			case MotionEvent.ACTION_DOWN:
				// Toggling on posts command 2 with the current offset and length; toggling off
				// posts command 3.
				if ( touchY <= buttonBottom)
				{
					toggled = !toggled;
					needsRedraw = true;
					if ( toggled) {
						commandBuffer.post(2, dataLength, dataOffset, 0);
					} else {
						commandBuffer.post(3, 0, 0, 0);
					}
				} else if ( touchY <= lockTop) {
					needsRedraw = true;
					dragging = true;
				} else {
					// Cycles 0 to 1 to 2 and back to 0. A nonzero mode posts command 0 with the
					// mode; returning to 0 posts command 1.
					tuningMode++;
					tuningMode %= 3;
					needsRedraw = true;
					if ( tuningMode != 0)
					{
						commandBuffer.post(0, dataLength, dataOffset, tuningMode);
					} else {
						commandBuffer.post(1, 0, 0, 0);
					}

				}
				invalidateCells();
				break;
			case MotionEvent.ACTION_UP:
				needsRedraw = true;
				invalidateCells();
				this.flinging = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if ( touchY <= buttonBottom)
				{
					break;
				}
				if ( touchY <= lockTop) {
					if ( this.dragging ) {
						// The finger's travel as a fraction of the bar scales the window span, and
						// moving up raises the center. On an 800 px bar at 440, moving 80 px up is
						// 0.1 of 91.7, a rise of 9.17 Hz.
						float zoom = (float)currentFrequency;
						float d = lastTouchY-touchY;
						d *= invHeight;
						float dFreq = (float)(upperBound - lowerBound);
						zoom += dFreq*d;
						setZoom(zoom);
						// sample touch velocity!
							synchronized(this) {
								// Velocity is in bar heights per ms, set to zero below 0.0002 and
								// capped at 0.0025 in either direction.
								velocity = -(invHeight*(touchY - lastTouchY))/deltaT;
								float speed = Math.abs(velocity);
								final float maxScrollVelocity = 0.0025f;
								if ( speed <= 0.0002f) {
									velocity = 0;
								} else if ( speed >= maxScrollVelocity) {
									velocity = velocity < 0.f ? -maxScrollVelocity : maxScrollVelocity;
								}
							}
					}
				} else {
					needsRedraw = true;
					invalidateCells();
				}
				break;
			}
			// Stored for every handled action, so the next move measures its distance and time
			// from this event.
			lastTouchTime = currentTouchTime;
			lastTouchY = touchY;
			return true;
		}
	}
}
