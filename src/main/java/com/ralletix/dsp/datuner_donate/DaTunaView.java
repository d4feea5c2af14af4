/*
 * Drives a tuner display. It draws a dial showing a note, a ring of 16 dots whose spin follows the
 * pitch drift, optional frequency and cents labels, and a timed message along the right edge. init
 * subscribes to settings through SensManager, and onSettingChanged turns those events into fields
 * and table changes. When app_state becomes 4 the view adds itself to EventHub as a Runnable, and
 * at 5 it is removed. Each run() reads a PitchReading from the bound Tuner, updates dot
 * brightness, colour and labels, pushes values to the side bars, and posts a redraw. onDraw only
 * paints those fields, and only after startDrawing. Call bindViews first, then setListener, then
 * bindTuner, because bindTuner reads the references the other two store.
 */
package com.ralletix.dsp.datuner_donate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.ralletix.dsp.core.AppLog;
import com.ralletix.dsp.core.ConfigTarget;
import com.ralletix.dsp.core.EventHub;
import com.ralletix.dsp.core.SensManager;
import com.ralletix.dsp.core.SensSettings;
import com.ralletix.dsp.core.SettingEvent;
import com.ralletix.dsp.core.SettingListener;
import com.ralletix.dsp.core.TemperamentTable;
import com.ralletix.dsp.core.TuningEntry;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Receives settings callbacks as a SettingListener and serves as the periodic tick as a Runnable.
 */
public class DaTunaView extends ImageView implements SettingListener, Runnable
{


	public DaTunaView( Context context, AttributeSet attrSet )
	{
		super( context, attrSet );
		init( context );
	}

	public DaTunaView( Context context, AttributeSet attrSet, int defStyle )
	{
		super( context, attrSet, defStyle );
		init( context );
	}

	/**
	 * Registers for app_state, for app_config indices 0 to 13, and for ref_freq, fs, temperament
	 * and the configKeys entries. It then builds the paints and tries to load the LCD font.
	 */
	private void init( Context context )
	{
		SensManager.getInstance().registerKey( "app_state", this );
		SensSettings sens = new SensSettings( "app_config", (byte) 0, (byte) -2, (byte) -1, (byte) -1 );
		// One SensSettings instance is reused, and its index is changed before each register call,
		// giving 14 registrations in all.
		for ( byte index = 0; index <= 13; ++index )
		{
			sens.index = index;
			SensManager.getInstance().register( sens, this );
		}
		sens = new SensSettings( "ref_freq", (byte) 0, (byte) 1, (byte) -1, (byte) -1 );
		SensManager.getInstance().register( sens, this );
		sens = new SensSettings( "fs", (byte) 0, (byte) 1, (byte) -1, (byte) -1 );
		SensManager.getInstance().register( sens, this );
		sens = new SensSettings( "temperament", (byte) 0, (byte) -2, (byte) -1, (byte) -1 );
		SensManager.getInstance().register( sens, this );
		sens = new SensSettings( "app_config", (byte) 9, (byte) -2, (byte) -1, (byte) -1 );
		// Covers app_config indices 9 and 12, whose values land in visibleFlags.
		for ( byte index = 0; index < configKeys.length; ++index )
		{
			sens.index = configKeys[index];
			SensManager.getInstance().register( sens, this );
		}
		textPaintLarge = new Paint();
		textPaintLarge.setAntiAlias( true );
		textPaintLarge.setColor( this.currentColor );
		textPaintLarge.setTextAlign( Paint.Align.LEFT );
		textPaintLarge.setTextSize( 32.0F );
		textPaintMedium = new Paint();
		textPaintMedium.setAntiAlias( true );
		textPaintMedium.setColor( this.currentColor );
		textPaintMedium.setTextAlign( Paint.Align.LEFT );
		textPaintMedium.setTextSize( 20.0F );
		textPaintSmall = new Paint();
		textPaintSmall.setAntiAlias( true );
		textPaintSmall.setColor( this.currentColor );
		textPaintSmall.setTextAlign( Paint.Align.LEFT );
		textPaintSmall.setTextSize( 20.0F );
		textPaintTiny = new Paint();
		textPaintTiny.setAntiAlias( true );
		textPaintTiny.setColor( this.currentColor );
		textPaintTiny.setTextAlign( Paint.Align.LEFT );
		textPaintTiny.setTextSize( 10.0F );
		this.measurePaint = new Paint();
		this.measurePaint.setAntiAlias( true );
		this.measurePaint.setColor( Color.WHITE );
		this.measurePaint.setTextAlign( Paint.Align.LEFT );
		this.measurePaint.setTextSize( 8.0F );
		this.measurePaint.setStyle( Paint.Style.FILL );
		this.indicatorPaint = new Paint();
		this.indicatorPaint.setAntiAlias( true );
		this.indicatorPaint.setColor( Color.BLUE );
		this.indicatorPaint.setStyle( Paint.Style.FILL_AND_STROKE );
		try
		{
			// If the asset cannot be loaded, the error is logged and typeface stays null.
			this.typeface = Typeface.createFromAsset( context.getAssets(), "fonts/LCD-N___.TTF" );
		}
		catch ( Exception e )
		{
			AppLog.logError( getClass().getName(), "Could not set font", e );
		}
		// dialRenderer and the 16 NeedleDot objects are created only when the font loaded.
		if ( this.typeface != null )
		{
			try
			{
				this.textPaintLarge.setTypeface( this.typeface );
				this.textPaintMedium.setTypeface( this.typeface );
				this.textPaintSmall.setTypeface( this.typeface );
				this.textPaintTiny.setTypeface( this.typeface );
			}
			catch ( Exception e )
			{
				AppLog.logError( getClass().getName(), "Could not set font", e );
			}
			this.dialRenderer = new DialRenderer( this.typeface );
			this.dialRenderer.style = this.tuningStyle;
			for ( int index = 0; index < 16; ++index )
			{
				this.needleDots[index] = new NeedleDot();
			}
		}
		AppLog.setView( this );
		setFocusable( true );
	}

	/**
	 * onDraw paints nothing until running is true.
	 */
	public final synchronized void startDrawing()
	{
		this.running = true;
		postInvalidate();
	}

	@Override
	public final void onSettingChanged( SettingEvent setting )
	{
		// Type -2 events carry app_state, temperament and app_config. The type 1 branch below
		// handles ref_freq.
		if ( setting.type == -2 )
		{
			if ( setting.getName().equals( "app_state" ) )
			{
				switch ( setting.value.getInt() )
				{
					// State 4 resets the pitch pipe and reloads both label flags from stored
					// settings. It then re-adds this view to EventHub, removing it first. State 5
					// only removes it.
					case 4:
						if ( this.pitchPipe != null )
						{
							this.pitchPipe.setState( 0 );
						}
						SensSettings settings = new SensSettings( "app_config", (byte) 9, (byte) -2, (byte) -1, (byte) -1 );
						for ( byte index = 0; index < configKeys.length; ++index )
						{
							settings.index = configKeys[index];
							this.visibleFlags[index] = SensManager.getInstance().getInt( settings );
						}
						EventHub.getInstance().remove( this );
						EventHub.getInstance().add( this );
						break;
					case 5:
						EventHub.getInstance().remove( this );
						break;
				}
			}
			else if ( setting.getName().equals( "temperament" ) )
			{
				int value = setting.value.getInt();
				StatusBarView statusBar = (StatusBarView) this.statusBarRef.get();
				// The status bar reference may already be null when passed.
				new StatusUpdater( this, statusBar, value ).start();
			}
			else if ( setting.getName().equals( "app_config" ) )
			{
				switch ( setting.index )
				{
					case 0:
						// Index 0 picks the temperament table: values 1 to 10 map to MODE tables
						// and any other value maps to DEFAULT_TABLE. Nothing happens if the active
						// table is no longer reachable.
						TemperamentTable tuner = (TemperamentTable) this.activeTunerRef.get();
						if ( tuner != null )
						{
							TuningEntry[] table;
							switch ( setting.value.getInt() )
							{
								case 1:
									table = TemperamentTable.MODE_1_TABLE;
									break;
								case 2:
									table = TemperamentTable.MODE_2_TABLE;
									break;
								case 3:
									table = TemperamentTable.MODE_3_TABLE;
									break;
								case 4:
									table = TemperamentTable.MODE_4_TABLE;
									break;
								case 5:
									table = TemperamentTable.MODE_5_TABLE;
									break;
								case 6:
									table = TemperamentTable.MODE_6_TABLE;
									break;
								case 7:
									table = TemperamentTable.MODE_7_TABLE;
									break;
								case 8:
									table = TemperamentTable.MODE_8_TABLE;
									break;
								case 9:
									table = TemperamentTable.MODE_9_TABLE;
									break;
								case 10:
									table = TemperamentTable.MODE_10_TABLE;
									break;
								default:
									table = TemperamentTable.DEFAULT_TABLE;
							}
							tuner.setTable( table );
							// Makes the next onDraw rerun layout and reset the dial's note.
							this.layoutDirty = true;
						}
						break;
					case 1:
						// run compares the absolute cents value against this to set inTune.
						this.toleranceCents = setting.value.getDouble();
						break;
					case 2:
						this.tuningStyle = setting.value.getInt();
						if ( this.dialRenderer != null )
						{
							this.dialRenderer.style = this.tuningStyle;
						}
						break;
					case 3:
						int shadowColor;
						int color;
						// Index 3 sets the sharp colour pair: 0 gives sharp colours, 1 warn, 2
						// flat and 3 off. Any other value gives 0, which Android treats as fully
						// transparent black.
						switch ( setting.value.getInt() )
						{
							case 0:
								color = colorSharpBright;
								shadowColor = colorSharpDim;
								break;
							case 2:
								color = colorFlatBright;
								shadowColor = colorFlatDim;
								break;
							case 1:
								color = colorWarnBright;
								shadowColor = colorWarnDim;
								break;
							case 3:
								color = colorOffBright;
								shadowColor = colorOffDim;
								break;
							default:
								getClass().getName();
								shadowColor = 0;
								color = 0;
						}
						this.colorSharp = color;
						this.colorSharpShadow = shadowColor;
						break;
					case 4:
						// Index 4 uses the same value mapping for the flat colour pair.
						switch ( setting.value.getInt() )
						{
							case 0:
								color = colorSharpBright;
								shadowColor = colorSharpDim;
								break;
							case 2:
								color = colorFlatBright;
								shadowColor = colorFlatDim;
								break;
							case 1:
								color = colorWarnBright;
								shadowColor = colorWarnDim;
								break;
							case 3:
								color = colorOffBright;
								shadowColor = colorOffDim;
								break;
							default:
								getClass().getName();
								shadowColor = 0;
								color = 0;
						}
						this.colorFlat = color;
						this.colorFlatShadow = shadowColor;
						break;
					case 5:
						// Any nonzero value enables the rotating dot ring in run and onDraw.
						this.active = setting.value.getInt() != 0;
						break;
					case 9:
					case 12:
						boolean found = false;
						// Maps the config index to its slot in visibleFlags: 9 goes to slot 0, the
						// frequency label, and 12 goes to slot 1, the cents label.
						for ( int index = 0; ( index < configKeys.length ) && ( !found ); ++index )
						{
							if ( configKeys[index] == setting.index )
							{
								this.visibleFlags[index] = setting.value.getInt();
								found = true;
							}
						}
						break;
				}
			}
		}
		else if ( ( setting.type == 1 ) && ( !setting.getName().equals( "fs" ) ) && ( setting.getName().equals( "ref_freq" ) ) && ( setting.index == 0 ) )
		{
			double value = setting.value.getDouble();
			StatusBarView statusBar = (StatusBarView) this.statusBarRef.get();
			if ( statusBar != null )
			{
				// A reference within 0.1 Hz of 440 hides the text. Otherwise 441.5 shows as "
				// 441.5Hz" and 442.0 as "  442Hz", because the "#.#" pattern drops a zero
				// fraction.
				if ( Math.abs( value - 440.0D ) < 0.1D )
				{
					statusBar.setRightText( null );
				}
				else
				{
					statusBar.setRightText( "  " + new DecimalFormat( "#.#" ).format( value ) + "Hz" );
				}
			}
		}
	}

	/**
	 * rightHandBar must not be null, since setSink is called on it without a check. The other
	 * views get the current colour only when present.
	 */
	public final void bindViews( SignalBarView signalBar, ErrorBarView errorBar, RightHandBarView rightHandBar, StatusBarView statusBar )
	{
		this.signalBarRef = new WeakReference( signalBar );
		if ( signalBar != null )
		{
			signalBar.setBarColor( this.currentColor );
		}
		this.errorBarRef = new WeakReference( errorBar );
		if ( errorBar != null )
		{
			errorBar.applyColor( this.currentColor );
		}
		this.rightHandBarRef = new WeakReference( rightHandBar );
		rightHandBar.setSink( this.updateListener );
		this.statusBarRef = new WeakReference( statusBar );
		if ( statusBar != null )
		{
			statusBar.setColor( this.currentColor );
		}
	}

	/**
	 * bindTuner passes this listener into the new PitchPipe, so set it before binding.
	 */
	public final void setListener( ErrorListener listener )
	{
		this.listenerRef = new WeakReference( listener );
	}

	/**
	 * source must not be null. The signal bar and right-hand bar are read from bindViews'
	 * references, and the PitchPipe is built only when the source has a table.
	 */
	public final void bindTuner( Tuner source, PipePanel pipe, ConfigTarget meterTarget )
	{
		this.pipeRef = new WeakReference( pipe  );
		this.meterRef = new WeakReference( meterTarget );
		this.sourceRef = new WeakReference( source );
		SignalBarView signalBar = (SignalBarView) this.signalBarRef.get();
		if ( signalBar != null )
		{
			signalBar.attach( source );
		}
		TemperamentTable tuner = source.getTable();
		this.activeTunerRef = new WeakReference( tuner );
		TemperamentTable activeTuner = (TemperamentTable) this.activeTunerRef.get();
		if ( activeTuner != null )
		{
			this.dialRenderer.setTable( activeTuner );
			RightHandBarView rightHandBar = (RightHandBarView) this.rightHandBarRef.get();
			if ( rightHandBar != null )
			{
				rightHandBar.setTuningTable( activeTuner );
			}
			this.pipeRef.get();
			ErrorListener errorListener = (ErrorListener) this.listenerRef.get();
			this.pitchPipe = new PitchPipe( errorListener, activeTuner );
		}
		source.setListener( this.updateListener );
	}

	/**
	 * The message stays up until uptime passes the expiry time. run keeps posting redraws while it
	 * is pending, and onDraw clears it once expired.
	 */
	public final void showMessage( String message, int durationMs )
	{
		this.pendingMessage = message;
		this.messageExpireTime = SystemClock.uptimeMillis() + durationMs;
	}

	public final synchronized void stopDrawing()
	{
		this.running = false;
	}

	public final synchronized void enableKeepScreenOn()
	{
		setKeepScreenOn( true );
	}

	public final synchronized void disableKeepScreenOn()
	{
		setKeepScreenOn( false );
	}

	/**
	 * Clears the update listener's back reference while holding this view's monitor, the same lock
	 * the synchronized methods use. It then unregisters the pitch pipe's two listeners, releases
	 * the bars and renderer, and empties every weak reference. After this, run finds no source or
	 * bars.
	 */
	public final void detach()
	{
		AppLog.setView( null );
		ViewRef listener = this.updateListener;
		DaTunaView view = (DaTunaView) listener.viewRef.get();
		if ( view != null )
		{
			synchronized ( view )
			{
				listener.viewRef.clear();
			}
		}
		disableKeepScreenOn();
		if ( this.pitchPipe != null )
		{
			PitchPipe pipe = this.pitchPipe;
			SensSettings settings = new SensSettings( "pitch_pipe_cfg", (byte) 0, (byte) -2, (byte) -1, (byte) -1 );
			SensManager.getInstance().unregister( settings, pipe.configListener );
			settings.index = 4;
			SensManager.getInstance().unregister( settings, pipe.toneListener );
		}
		SignalBarView signalBar = (SignalBarView) this.signalBarRef.get();
		this.signalBarRef.clear();
		if ( signalBar != null )
		{
			signalBar.release();
		}
		this.errorBarRef.get();
		this.errorBarRef.clear();
		RightHandBarView rightHandBar = (RightHandBarView) this.rightHandBarRef.get();
		this.rightHandBarRef.clear();
		if ( rightHandBar != null )
		{
			rightHandBar.release();
		}
		this.dialRenderer.release();
		this.statusBarRef.clear();
		this.meterRef.clear();
		this.pipeRef.clear();
		this.sourceRef.clear();
		new ResetThread( this ).start();
	}

	@Override
	protected void finalize()
		throws Throwable
	{
		super.finalize();
		getClass().getName();
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		try
		{
			if ( this.running )
			{
				SystemClock.uptimeMillis();
				// Layout is recomputed on a size change or when layoutDirty is set. For 480x320:
				// minSide is 320 and baseSize is 224. Text sizes become 224, 112, 74.7 and 37.3,
				// and fontSizeUnit is 28.
				if ( ( getWidth() != this.lastWidth ) || ( getHeight() != this.lastHeight ) || this.layoutDirty )
				{
					this.layoutDirty = false;
					int width = getWidth();
					int height = getHeight();
					this.sizeValid = false;
					this.lastWidth = width;
					this.lastHeight = height;
					float minSide = Math.min( this.lastHeight, this.lastWidth );
					int baseSize = (int) Math.round( 0.7D * minSide );
					this.textPaintLarge.setTextSize( baseSize );
					this.textPaintMedium.setTextSize( baseSize / 2.0F );
					this.textPaintSmall.setTextSize( baseSize / 3.0F );
					this.textPaintTiny.setTextSize( baseSize / 6.0F );
					this.fontSizeUnit = baseSize / 8.0F;
					this.measurePaint.setTextSize( this.fontSizeUnit );
					// For 480x320, labelY is max(316, 288) = 316, and labelX is min(4, 48) = 4, so
					// it is never more than 4 px.
					this.labelY = Math.max( this.lastHeight - 4, (int) Math.round( 0.9D * this.lastHeight ) );
					this.labelX = Math.min( 4, (int) Math.round( 0.1D * this.lastWidth ) );
					this.centerX = this.lastWidth / 2;
					this.centerY = this.lastHeight / 2;
					// lastWidth and lastHeight start at 1, so nothing is drawn until the view is
					// larger than 1x1.
					this.sizeValid = ( width > 1 ) && ( height > 1 );
					this.dialRenderer.setSize( this.lastWidth, this.lastHeight );
					this.dialRenderer.setNote( this.reading.octave, this.reading.note );
					this.dialRenderer.setColor( this.currentColor );
					// fit the vertical message text to the view
					this.measurePaint.setTextSize( 100.0F );
					this.measurePaint.getTextBounds( "This is a test string", 0, "This is a test string".length(), this.textBounds );
					// Scales the 100 px test size so the rotated text spans at most 60% of the
					// height and 10% of the width. For example, with bounds of 800x70 at 100 px in
					// a 480x320 view, min(0.24, 0.69) × 100 gives 24 px.
					float fittedSize = Math.min( 0.6F / ( (float) this.textBounds.width() / this.lastHeight ), 0.1F / ( (float) this.textBounds.height() / this.lastWidth ) ) * 100.0F;
					this.measurePaint.setTextSize( fittedSize );
					this.dialCenterX = this.lastWidth * 0.5F;
					this.dialCenterY = this.lastHeight * 0.5F;
					// For a 320 px short side the ring radius is 128 and each dot's radius is
					// 19.2.
					this.dialRadius = 0.8F * minSide / 2.0F;
					// place the 16 dots on a circle, stepping clockwise by pi/8
					double angle = 0.0D;
					for ( int index = 0; index < 16; ++index )
					{
						this.needleDots[index].x = (float) ( this.dialRadius * Math.cos( angle ) ) + this.dialCenterX;
						this.needleDots[index].y = (float) ( this.dialRadius * Math.sin( angle ) ) + this.dialCenterY;
						// Sixteen steps of pi/8 make one full circle.
						angle += -0.39269908169872414D;
					}
					this.dotRadius = this.dialRadius * 0.15F;
				}
				if ( this.sizeValid )
				{
					canvas.drawColor( Color.BLACK );
					// Each dot's brightness becomes a grey level from 0 to 255.
					if ( this.active && this.reading.valid )
					{
						for ( int index = 0; index < 16; ++index )
						{
							int brightness = this.needleDots[index].brightness;
							int dotColor = Color.argb( 255, brightness, brightness, brightness );
							this.indicatorPaint.setColor( dotColor );
							canvas.drawCircle( this.needleDots[index].x, this.needleDots[index].y, this.dotRadius, this.indicatorPaint );
						}
					}
					// The dial's note comes first from a pitch pipe in state 3, then from the
					// target note, and otherwise from the reading. setNote is called only when the
					// note or octave changed.
					if ( ( this.pitchPipe != null ) && ( this.pitchPipe.getState() == 3 ) )
					{
						int octave = this.pitchPipe.getOctave();
						int note = this.pitchPipe.getNote();
						if ( ( this.lastNote != note ) || ( octave != this.lastOctave ) )
						{
							this.lastNote = note;
							this.lastOctave = octave;
							this.dialRenderer.setNote( this.lastOctave, this.lastNote );
						}
					}
					else if ( this.hasTarget )
					{
						if ( ( this.lastNote != this.targetNote ) || ( this.lastOctave != this.targetOctave ) )
						{
							this.lastNote = this.targetNote;
							this.lastOctave = this.targetOctave;
							this.dialRenderer.setNote( this.lastOctave, this.lastNote );
						}
					}
					else if ( ( this.lastNote != this.reading.note ) || ( this.reading.octave != this.lastOctave ) )
					{
						this.lastNote = this.reading.note;
						this.lastOctave = this.reading.octave;
						this.dialRenderer.setNote( this.lastOctave, this.lastNote );
					}
					this.dialRenderer.draw( canvas, this.centerX, this.centerY );
					this.displayFrequency = this.reading.frequency;
					if ( this.visibleFlags[0] != 0 )
					{
						canvas.drawText( this.frequencyLabel, this.labelX, this.labelY, this.textPaintTiny );
					}
					if ( this.visibleFlags[1] != 0 )
					{
						// The tiny paint is shared, so its alignment is set back to LEFT after
						// drawing right-aligned at the right edge.
						this.textPaintTiny.setTextAlign( Paint.Align.RIGHT );
						canvas.drawText( this.offsetLabel, this.lastWidth, this.labelY, this.textPaintTiny );
						this.textPaintTiny.setTextAlign( Paint.Align.LEFT );
					}
					// The right-hand bar gets the live reading only when no target note is set.
					if ( !this.hasTarget )
					{
						RightHandBarView rightHandBar = (RightHandBarView) this.rightHandBarRef.get();
						if ( rightHandBar != null )
						{
							rightHandBar.setReading( this.reading.frequency, this.reading.referenceFrequency, this.reading.octave, this.reading.note );
						}
					}
					String message = this.pendingMessage;
					if ( message != null )
					{
						long uptime = SystemClock.uptimeMillis();
						// The cast makes the difference negative once uptime has passed the expiry
						// time.
						if ( (int) ( this.messageExpireTime - uptime ) < 0 )
						{
							this.pendingMessage = null;
						}
						else
						{
							// draw the message rotated along the right edge
							canvas.save();
							float offsetX = this.lastWidth;
							float offsetY = this.lastHeight / 2;
							this.measurePaint.getTextBounds( message, 0, message.length(), this.textBounds );
							canvas.translate( offsetX, offsetY );
							// Rotating -90 degrees about the right-edge midpoint makes the text
							// run bottom to top. restore undoes the whole transform.
							canvas.rotate( -90.0F, 0.0F, 0.0F );
							canvas.drawText( message, -this.textBounds.width() / 2, -this.textBounds.height() / 2, this.measurePaint );
							canvas.translate( -offsetX, -offsetY );
							canvas.restore();
						}
					}
				}
			}
		}
		catch ( Exception e )
		{
			// Any exception while drawing is logged instead of leaving onDraw.
			AppLog.logError( getClass().getName(), "Error " + e + " while drawing!", e );
		}
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Consumes every key press. onKeyUp below does the same.
		return true;
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		return true;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		setMeasuredDimension( getMeasuredWidth(), getMeasuredHeight() );
	}

	@Override
	public void run()
	{
		// elapsed is masked to 16 bits, 0 to 65535 ms. The tick does no work if lastTick lies
		// ahead of the clock.
		this.now = SystemClock.uptimeMillis();
		int elapsed = (int) ( this.now - this.lastTick ) & 0xffff;
		if ( this.lastTick <= this.now )
		{
			Tuner source = (Tuner) this.sourceRef.get();
			// changed starts as the previous tick's active flag, so the tick after an active one
			// always redraws.
			boolean changed = this.wasActive;
			this.wasActive = this.active;
			if ( source != null )
			{
				source.read( this.reading );
				if ( this.reading.valid )
				{
					boolean wasInTune = this.inTune;
					// With the default tolerance of 2.5, a reading of -2.0 cents counts as in tune
					// and 3.1 does not.
					this.inTune = Math.abs( this.reading.cents ) <= this.toleranceCents;
					changed = ( wasInTune != this.inTune ) | changed;
					if ( !this.active )
					{
						this.displayFrequency = this.reading.frequency;
					}
					else
					{
						// rotate the dot ring at a speed given by the frequency drift
						if ( this.displayFrequency != this.reading.frequency )
						{
							this.displayFrequency = this.reading.frequency;
							// phaseStep is the difference in Hz times 2^30 / 1000. One full turn
							// of the ring is 2^30 accumulator units, so the ring turns once per
							// second for each Hz of difference. At 1 Hz off, each dot lasts about
							// 62.5 ms.
							this.phaseStep = (int) Math.round( ( this.reading.referenceFrequency - this.displayFrequency ) / 1000.0D * 1.073741824E09D );
						}
						this.phaseAccumulator += this.phaseStep * elapsed;
						// Bits 26 to 29 of the accumulator select the lead dot, one of 16.
						int litDot = (int) this.phaseAccumulator >> 26 & 0xf;
						for ( int index = 0; index < 16; ++index )
						{
							// Each dot fades one brightness level per elapsed ms, so a fully lit
							// dot goes dark after 255 ms.
							if ( this.needleDots[index].brightness > elapsed )
							{
								this.needleDots[index].brightness -= elapsed;
							}
							else
							{
								this.needleDots[index].brightness = 0;
							}
						}
						// phaseStep is a long, so this is true for any nonzero step. Walking
						// lastLitDot toward litDot in the direction of spin lights every skipped
						// dot, which leaves an unbroken trail.
						if ( ( this.phaseStep > 0.1D ) || ( this.phaseStep < -0.1D ) )
						{
							if ( this.phaseStep < 0L )
							{
								while ( this.lastLitDot != litDot )
								{
									this.lastLitDot = this.lastLitDot - 1 & 0xf;
									this.needleDots[this.lastLitDot].brightness = 255;
								}
							}
							else
							{
								while ( this.lastLitDot != litDot )
								{
									this.lastLitDot = this.lastLitDot + 1 & 0xf;
									this.needleDots[this.lastLitDot].brightness = 255;
								}
							}
						}
						// Lights four dots in a row, wrapping around. A litDot of 14 lights 14,
						// 15, 0 and 1.
						for ( int index = 0; index < 4; ++index )
						{
							this.needleDots[litDot + index & 0xf].brightness = 255;
						}
						changed = true;
					}
				}
				float smoothedCents = this.reading.smoothedCents;
				float cents = this.reading.cents;
				if ( ( this.lastSmoothedCents != smoothedCents ) || ( this.lastCents != cents ) )
				{
					if ( this.hasTarget && ( ( this.targetNote != this.reading.note ) || ( this.targetOctave != this.reading.octave ) ) && ( this.activeTunerRef.get() != null ) )
					{
						// measure against the target note instead of the detected one
						int readingIndex = this.reading.octave * 12 + this.reading.note;
						int targetIndex = this.targetOctave * 12 + this.targetNote;
						// The note index is octave × 12 + note. A reading at index 57 against a
						// target at 55 adds 200 cents to both values.
						smoothedCents = (float) ( smoothedCents + 100.0D * ( readingIndex - targetIndex ) );
						cents = (float) ( cents + 100.0D * ( readingIndex - targetIndex ) );
					}
					// Checked again because the target shift can change values that passed the
					// first test.
					if ( ( this.lastSmoothedCents != smoothedCents ) || ( this.lastCents != cents ) )
					{
						changed = true;
						this.lastSmoothedCents = smoothedCents;
						this.lastCents = cents;
						ErrorBarView errorBar = (ErrorBarView) this.errorBarRef.get();
						if ( errorBar != null )
						{
							if ( ( this.pitchPipe != null ) && ( this.pitchPipe.getState() == 3 ) )
							{
								// While the pitch pipe is in state 3, the error bar is held at
								// zero.
								errorBar.setValues( 0.0D, 0.0D );
							}
							else
							{
								errorBar.setValues( smoothedCents, cents );
							}
						}
					}
				}
			}
			int previousColor = this.currentColor;
			if ( this.reading.valid )
			{
				// A valid reading keeps the bright colour for 1500 ms after it. Once that lapses,
				// the dim colour of the same kind is used.
				this.lastHighlightTime = this.now + 1500L;
				if ( !this.inTune )
				{
					// Negative cents use the flat colour and anything else uses the sharp colour.
					this.currentColor = this.reading.cents < 0.0F ? this.colorFlat : this.colorSharp;
				}
				else
				{
					this.currentColor = colorInTuneBright;
				}
			}
			else if ( this.lastHighlightTime - this.now >= 0L )
			{
				if ( !this.inTune )
				{
					this.currentColor = this.reading.cents < 0.0F ? this.colorFlat : this.colorSharp;
				}
				else
				{
					this.currentColor = colorInTuneBright;
				}
			}
			else
			{
				this.currentColor = this.inTune ? colorInTuneDim : this.reading.cents < 0.0F ? this.colorFlatShadow : this.colorSharpShadow;
			}
			// A colour change is pushed to the paints, the side views and the dial, and forces a
			// redraw.
			if ( previousColor != this.currentColor )
			{
				this.textPaintLarge.setColor( this.currentColor );
				this.textPaintMedium.setColor( this.currentColor );
				this.textPaintTiny.setColor( this.currentColor );
				ErrorBarView errorBar = (ErrorBarView) this.errorBarRef.get();
				if ( errorBar != null )
				{
					errorBar.applyColor( this.currentColor );
				}
				SignalBarView signalBar = (SignalBarView) this.signalBarRef.get();
				if ( signalBar != null )
				{
					signalBar.setBarColor( this.currentColor );
				}
				StatusBarView statusBar = (StatusBarView) this.statusBarRef.get();
				if ( statusBar != null )
				{
					statusBar.setColor( this.currentColor );
				}
				this.dialRenderer.setColor( this.currentColor );
				changed = true;
			}
			RightHandBarView rightHandBar = (RightHandBarView) this.rightHandBarRef.get();
			if ( ( rightHandBar != null ) && RightHandBarView.isAnimating() )
			{
				rightHandBar.tick( this.now );
			}
			if ( this.pitchPipe != null )
			{
				this.pitchPipe.update( this.now );
			}
			// Labels refresh at most once per 40 ms. The mask keeps the difference non-negative.
			if ( this.reading.valid && ( ( 0x7fffffffL & ( this.now - this.lastTextUpdate ) ) >= 40L ) )
			{
				this.lastTextUpdate = this.now;
				if ( this.visibleFlags[0] != 0 )
				{
					// Rounds to 0.1 Hz: 440.26 becomes 440.3 and shows as "440.3 Hz".
					double rounded = Math.round( this.reading.frequency * 10.0D ) / 10.0D;
					if ( rounded != this.lastFrequencyRounded )
					{
						this.lastFrequencyRounded = rounded;
						this.frequencyLabel = Double.toString( this.lastFrequencyRounded ) + " Hz";
						changed = true;
					}
				}
				if ( this.visibleFlags[1] != 0 )
				{
					// lastCents already includes any target-note offset, so while a target is set
					// this label shows cents from the target.
					double rounded = Math.round( this.lastCents * 10.0D ) / 10.0D;
					if ( rounded != this.lastCentsRounded )
					{
						this.lastCentsRounded = rounded;
						// A value of 3.0 shows as "+3.0 C". A value of -0.04 rounds to 0.0, so it
						// also gets a plus sign.
						if ( this.lastCentsRounded >= 0.0D )
						{
							this.offsetLabel = "+" + Double.toString( this.lastCentsRounded ) + " C";
						}
						else
						{
							this.offsetLabel = Double.toString( this.lastCentsRounded ) + " C";
						}
						changed = true;
					}
				}
			}
			// A pending message keeps the view redrawing, so its expiry gets noticed in onDraw.
			boolean redraw = ( this.pendingMessage != null ) | changed;
			this.lastTick = this.now;
			if ( redraw )
			{
				postInvalidate();
			}
		}
	}

	private static int colorInTuneBright = Color.argb( 255, 0, 255, 50 );
	private static final int colorInTuneDim = Color.argb( 255, 0, 128, 25 );
	private static final int colorSharpBright = Color.argb( 255, 255, 140, 30 );
	private static final int colorSharpDim = Color.argb( 255, 128, 70, 15 );
	private static final int colorFlatBright = Color.argb( 255, 30, 70, 255 );
	private static final int colorFlatDim = Color.argb( 255, 15, 35, 127 );
	private static final int colorOffBright = Color.argb( 255, 255, 30, 70 );
	private static final int colorOffDim = Color.argb( 255, 128, 15, 35 );
	private static final int colorWarnBright = Color.argb( 255, 200, 200, 30 );
	private static final int colorWarnDim = Color.argb( 255, 100, 100, 15 );
	private static int colorBackgroundDark = Color.argb( 255, 20, 20, 20 );
	private static int colorBackgroundLight = Color.argb( 255, 40, 40, 40 );
	/**
	 * Entry order sets the visibleFlags slot for each config index.
	 */
	private static byte[] configKeys = { 9, 12 };
	Typeface typeface;
	private int lastHeight = 1;
	private int lastWidth = 1;
	private boolean sizeValid = false;
	private long now;
	private long lastTick;
	private long lastHighlightTime;
	private long messageExpireTime;
	private String pendingMessage;
	private int labelX = 0;
	private int labelY = 0;
	private int centerX;
	private int centerY;
	private float fontSizeUnit;
	/**
	 * Tolerance in cents for the in-tune test, replaced by app_config index 1.
	 */
	private double toleranceCents = 2.5D;
	private double lastCentsRounded;
	private double lastFrequencyRounded;
	private int colorSharp = colorSharpBright;
	private int colorSharpShadow = colorSharpDim;
	/**
	 * The flat pair starts with the sharp colours until app_config index 4 sets it.
	 */
	private int colorFlat = colorSharpBright;
	private int colorFlatShadow = colorSharpDim;
	private int currentColor = colorInTuneDim;
	/**
	 * The view holds these weakly. Each use calls get() and checks for null.
	 */
	WeakReference activeTunerRef= new WeakReference( null );
	private WeakReference signalBarRef= new WeakReference( null );
	private WeakReference errorBarRef= new WeakReference( null );
	private WeakReference rightHandBarRef= new WeakReference( null );
	private WeakReference statusBarRef= new WeakReference( null );
	WeakReference meterRef= new WeakReference( null );
	private WeakReference pipeRef= new WeakReference( null );
	WeakReference listenerRef= new WeakReference( null );
	private WeakReference sourceRef= new WeakReference( null );
	DialRenderer dialRenderer = null;
	private int lastNote = 0;
	private int lastOctave = 0;
	boolean inTune = true;
	private int tuningStyle = 4;
	/**
	 * When set, run measures cents against targetNote and targetOctave, and onDraw shows that note
	 * on the dial.
	 */
	boolean hasTarget;
	int targetNote = 0;
	int targetOctave = 0;
	private boolean running = false;
	private float dialRadius;
	private float dotRadius;
	private NeedleDot[] needleDots = new NeedleDot[16];
	private float dialCenterX;
	private float dialCenterY;
	private LogTag logTag = new LogTag( getClass().getName() );
	private Rect textBounds = new Rect();
	PitchReading reading = new PitchReading();
	/**
	 * Adds phaseStep × elapsed on each active tick. Its bits 26 to 29 pick the lead dot.
	 */
	private long phaseAccumulator;
	private long phaseStep;
	private boolean active;
	Paint textPaintLarge;
	Paint textPaintMedium;
	Paint textPaintSmall;
	Paint textPaintTiny;
	private Paint measurePaint;
	private Paint indicatorPaint;
	/**
	 * Last dot lit by the trail walk in run. It always lies in 0 to 15.
	 */
	private int lastLitDot;
	private String offsetLabel= new String( "0.0 C" );
	private String frequencyLabel= new String( "0 Hz" );
	/**
	 * Slot 0 shows the frequency label and slot 1 the cents label, when nonzero.
	 */
	private int[] visibleFlags = new int[2];
	private boolean wasActive;
	private float displayFrequency;
	private float lastSmoothedCents;
	private float lastCents;
	private long lastTextUpdate;
	/**
	 * Passed to the tuner and the right-hand bar. detach clears its reference back to this view.
	 */
	ViewRef updateListener= new ViewRef( this );
	private boolean layoutDirty;
	PitchPipe pitchPipe;
}
