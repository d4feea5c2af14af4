/*
 * Draws a vertical level meter with a dB scale labelled every 12 units, a dim bar for the target
 * level, a brighter bar for the current level and a horizontal needle at the sensitivity. Levels
 * arrive through onSample from the Tuner given to attach, which also builds the SensSettings key
 * used to read and write sensitivity and auto mode in SensManager. The visible window
 * minValue..maxValue has a fixed span; scrollTo shifts it, and valueToPixel maps a value to a
 * height above bottomY. onDraw lays out geometry, rescrolls at most every 4000 ms of sample time,
 * and draws. release drops the tuner, handler and context.
 */
package com.ralletix.dsp.datuner_donate;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralletix.dsp.core.AppLog;
import com.ralletix.dsp.core.LevelListener;
import com.ralletix.dsp.core.SensManager;
import com.ralletix.dsp.core.SensSettings;

import java.lang.ref.WeakReference;

public class SignalBarView extends ImageView implements LevelListener {

    /**
     * Uptime in milliseconds, cast to int, of the last sample that changed a level; onDraw
     * measures elapsed time from startTime to this value, so rescrolling only advances while
     * samples keep changing.
     */
    private int currentTime;
    private int startTime;
    /**
     * Value marked by the needle; in auto mode it is refreshed from the tuner during drawing.
     */
    float sensitivity;
    boolean autoMode;
    private Context context;
    /**
     * Weak, so the view does not keep the tuner alive; each use checks get() for null.
     */
    private WeakReference sourceRef;
    private Paint barPaint;
    private Paint dimPaint;
    private Paint needlePaint;
    private RectF rect;

    /**
     * Geometry cached by onDraw and rebuilt only when the view size changes.
     */
    private float viewHeight;
    private float viewWidth;
    private float meterWidth;
    private float meterHeight;
    private float midY;
    private float originX;
    private float meterRight;
    private float topY;
    private float bottomY;

    private float meterCenterX;

    /**
     * Horizontal extent of both level bars: 60% of the meter width, centred on meterCenterX.
     */
    private float bandLeft;
    private float bandRight;
    private float bandWidth;

    private float hitX;

    private float labelX;
    private SensSettings sensSettings;
    private LogTag logger;

    private float currentLevel;
    private float targetLevel;

    /**
     * Visible window of values; span stays at displayRange, scale is value units per pixel, and
     * offset is minValue expressed in pixels.
     */
    private float minValue;
    private float maxValue;
    private float span;
    private float scale;
    private float offset;

    private boolean firstUpdate;
    private int tapCount;

    private SignalBarUpdateHandler updateHandler;

    public boolean enabled;    // When false in auto mode, updates and drawing are paused.

    /**
     * Height in pixels above bottomY; e.g. span 120 over 600 px gives scale 0.2, minValue 30 gives
     * offset 150, so value 60 maps to 300 - 150 = 150 px.
     */
    private float valueToPixel(float value) {

        return value / scale - offset;
    }



    public SignalBarView(Context context, AttributeSet attrs, int defStyle) {

        super( context, attrs, defStyle );
        init( context );
    }

    public SignalBarView(Context context, AttributeSet attrs) {

        super( context, attrs );
        init( context );
    }

    private void init(Context context) {

        minValue = 0.0f;
        maxValue = (float)SensitivityLimits.displayRange;
        span = maxValue - minValue;
        // Empty reference so get() returns null until attach supplies a tuner.
        sourceRef = new WeakReference<Tuner>(null);
        enabled = true;


        // Shared listener handed to SensManager for every setting attach registers.
        this.updateHandler = new SignalBarUpdateHandler(this);
        this.logger = new LogTag(getClass().getName());
        this.context = context;

        // barPaint draws the scale, labels and current-level bar; dimPaint the target bar;
        // needlePaint the needle.
        barPaint = new Paint();
        barPaint.setARGB( 0xff, 0xff, 0xb4, 0x28 );
        barPaint.setAntiAlias( true );
        barPaint.setTextAlign( Paint.Align.LEFT );
        barPaint.setTextSize( 32.0f );

        dimPaint = new Paint();
        dimPaint.setARGB( 0xff, 0xff, 0x8c, 0x00 );
        dimPaint.setAntiAlias( true );
        dimPaint.setTextAlign( Paint.Align.LEFT );

        needlePaint = new Paint();
        needlePaint.setAntiAlias( true );
        needlePaint.setColor( 0xffffff00 );
        needlePaint.setTextAlign( Paint.Align.LEFT );

        rect = new RectF( 0,0,0,0 );

        setBackgroundColor(Color.BLACK);

    }



    // Resolves to the spec size in every mode.
    private static int measureSize( int measureSpec ) {

        int result = 96;
        int specMode = MeasureSpec.getMode( measureSpec );
        int specSize = MeasureSpec.getSize( measureSpec );

        if ( specMode == MeasureSpec.UNSPECIFIED ) {
            result = Math.max( specSize, 64 );
            result = Math.min( specSize, Integer.MAX_VALUE );
        }

        if ( specMode == MeasureSpec.EXACTLY ) {
            result = specSize;
        } else {
            result = Math.max( specSize, 64 );
            result = Math.min( specSize, Integer.MAX_VALUE );
        }


        return result;
    }



    /**
     * Called from scrollTo and from onDraw after a resize; before the first layout meterHeight is
     * 0, so the values are only usable once onDraw has set the size.
     */
    private void updateScale() {

        scale = span / meterHeight;
        offset = minValue / scale;
    }


    /**
     * With the tuner cleared, onDraw skips the rescroll and auto-mode needle updates.
     */
    public final void release() {
        sourceRef.clear();
        updateHandler = null;
        context = null;
    }

    /**
     * Places value two thirds of the way up the window, then clamps to the allowed range; e.g.
     * span 90 and value 60 give window 0..90.
     */
    public final synchronized void scrollTo( float value, float position ) {

        // In auto mode, keep the target position on screen.
        minValue = value - ( 2.0f / 3.0f ) * span;
        // A position of 0 or less means no target (attach passes 0). Otherwise a target within 6
        // units of the top raises the window so it sits 6 below the top: span 90, minValue 0,
        // position 88 exceeds 84, giving value 4 and window 4..94.
        if ( this.autoMode && position > 0.0 ) {
            if ( position > minValue + span - 6 ) {

                // Scroll directly to target position
                value = position + 6 - span;

                // Math.max only ever moves the window up, never below where value placed it.
                if ( value >= 0 ) {
                    minValue = Math.max( minValue, value );
                }
            }

        }

        // Clamp: a negative start pins the window to 0..span, and an end past
        // SensitivityLimits.maximum pins it to end there.
        if ( minValue < 0.0f ) {

            // Offscreen below min
            minValue = 0.0f;
            maxValue = span;

        } else {


            maxValue = minValue + span;
            if ( maxValue > SensitivityLimits.maximum ) {

                // Offscreen above max
                maxValue = SensitivityLimits.maximum;
                minValue = maxValue - span;

            }
        }

        updateScale();
    }


    /**
     * The given colour becomes the target bar; each RGB channel times 1.5, capped at 255, gives
     * the brighter current bar, e.g. 0x80 becomes 0xC0 and 0xC0 becomes 0xFF.
     */
    public final void setBarColor( int color ) {
        this.dimPaint.setColor( color );

        int newAlpha = Color.alpha( color );
        int newRed = ( Color.red( color ) * 3 ) / 2;
        int newGreen = ( Color.green( color ) * 3 ) / 2;
        int newBlue = ( Color.blue( color ) * 3 ) / 2;

        newRed = Math.min( 0xff, newRed );
        newGreen = Math.min( 0xff, newGreen );
        newBlue = Math.min( 0xff, newBlue );

        color = Color.argb( newAlpha, newRed, newGreen, newBlue );
        barPaint.setColor( color );
        this.postInvalidate();
    }


    @Override
    public final void onSample( int id, double value, double arg2, double arg3 ) {

        // Paused while disabled in auto mode.
        if ( this.autoMode && !enabled ) {
            return;
        }

        // Only ids whose top byte is 0x80 and low 24 bits equal 4 are handled; arg2 is the target
        // level, value the current level, and arg3 is ignored.
        if ( ( id & 0xff000000) == 0x80000000 && ( id & 0xffffff ) == 4 ) {

            boolean updated = false;

            float newValue = (float)arg2;

            if ( newValue != targetLevel ) {
                this.targetLevel = newValue;
                updated = true;
            }

            newValue = (float)value;


            if ( newValue != this.currentLevel ) {
                this.currentLevel = newValue;
                updated = true;
            }


            // The timestamp and redraw happen only when a level actually changed.
            if ( updated ) {
                this.currentTime = (int)SystemClock.uptimeMillis();
                this.postInvalidate();
            }

        }
    }


    /**
     * Registers the shared sensSettings with indices 0 to 3, reads sensitivity from index 0 and
     * the auto flag from index 3; the index field is changed in place, so every later use sets it
     * first. Must run before a manual-mode tap, which writes through sensSettings.
     */
    public final void attach( Tuner source ) {

        sourceRef = new WeakReference( source );
        this.sensSettings = new SensSettings(source.getSettingsKey());
        this.sensSettings.setName( "sens_settings" );

        int i = 0;
        while ( i <= 3 ) {
            this.sensSettings.index = (byte)i;
            SensManager.getInstance().addListener( this.sensSettings, this.updateHandler );
            ++i;
        }

        this.sensSettings.index = 0;

        // Read the sensitivity setting.
        sensitivity = (float)SensManager.getInstance().getValue( this.sensSettings );
        // Initial window around 50 with no target position.
        scrollTo( 50.0f, 0.0f );

        // Apply the first-update adjustment on the next timed draw.
        firstUpdate = true;

        // Are we in auto mode?
        this.sensSettings.index = 3;

        int autoSens = SensManager.getInstance().getInt( this.sensSettings );
        this.autoMode = ( autoSens != 0 );

        // Register the config listener.
        SensSettings sensSettings = new SensSettings( "app_config", (byte)0x0a, (byte)0xfe, (byte)0xff, (byte)0xff );
        SensManager.getInstance().addListener( sensSettings, this.updateHandler );

        // Register the listener.
        source.addLevelListener( this );

    }



    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        getClass().getName();
    }


    @Override
    public void onDraw( Canvas c ) {
        super.onDraw(c);

        // Paused while disabled in auto mode.
        if ( this.autoMode && !enabled ) {
            return;
        }


        try {
            if ( this.viewHeight != (float)getHeight() || this.viewWidth != (float)getWidth() ) {
                this.viewHeight = (float)getHeight();
                this.viewWidth = (float)getWidth();

                // The meter takes the left 40% of the width and 85% of the height, centred
                // vertically.
                this.meterWidth = this.viewWidth * 0.4f;
                this.meterHeight = this.viewHeight * 0.85f;
                midY = this.viewHeight / 2.0f;

                // These are all relative to the image drawing origin.
                originX = 0.0f;
                meterRight = meterWidth;
                topY = midY - this.meterHeight / 2.0f;
                bottomY = midY + this.meterHeight / 2.0f;

                meterCenterX = originX + this.meterWidth / 2.0f;

                bandWidth = this.meterWidth * 0.6f;
                bandLeft = meterCenterX - bandWidth / 2.0f;
                bandRight = meterCenterX + bandWidth / 2.0f;

                // Needed because meterHeight just changed.
                updateScale();

                // Scale the label text to the available width.
                float[] widths = new float[3];

                barPaint.getTextWidths( "96", widths );

                // Multiplying the current size by availableSpace / size makes the text size equal
                // availableSpace (40% of the width minus 2 px), whatever size was set before;
                // labels start at 60% of the width.
                float availableSpace = this.viewWidth * 0.4f - 2;
                float targetSize = availableSpace / barPaint.getTextSize();

                float pixelTextSize = barPaint.getTextSize() * targetSize;
                labelX = this.viewWidth - ( this.viewWidth * 0.4f );

                this.barPaint.setTextSize( pixelTextSize );

            }

            // Zero means not yet anchored, so the first draw starts timing at the current sample.
            if ( startTime == 0 ) {
                startTime = currentTime;
            }
            // Elapsed time is masked to 16 bits and a rescroll runs only for 4000 to 16382 ms;
            // e.g. 5000 rescrolls, 20000 does not, and 70000 masks to 4464 and does.
            int timeIndex = ( currentTime - startTime );
            timeIndex = ( timeIndex & 0xffff );

            final int updateDelay = 4000;
            if ( timeIndex >= updateDelay && timeIndex < 0x3fff ) {


                Tuner source = (Tuner)sourceRef.get();
                if ( source != null ) {

                    float newValue = (float)source.getSuggestedSensitivity();
                    // Runs once after attach: a stored sensitivity above 96 is reset to 6 above
                    // the tuner's suggestion and written to index 0 through a separate
                    // SensSettings built from sensSettings, leaving the shared object's index
                    // alone.
                    if ( firstUpdate ) {
                        firstUpdate = false;

                        // Above 96 dB, restart just above the tuner's suggested sensitivity.
                        if ( sensitivity > 96.0 ) {
                            sensitivity = newValue + 6.0f;

                            // Now set the actual sensitivity setting
                            SensSettings temp = new SensSettings( sensSettings );
                            temp.index = 0;
                            SensManager.getInstance().setValue( temp, sensitivity );

                            double actualSensitivity = SensManager.getInstance().getValue( temp );
                            double delta = Math.abs( actualSensitivity - sensitivity );
                        }
                    }


                    // Note we are trying to scroll so that we are still tracking the target
                    if ( this.autoMode ) {
                        sensitivity = newValue;
                    }

                    // Resetting startTime makes the next rescroll wait another 4000 ms of sample
                    // time.
                    scrollTo( sensitivity, (float)source.getTargetPosition() );

                    startTime = currentTime;

                }
            }

            // Draw the register
            c.drawLine( meterCenterX, topY, meterCenterX, bottomY, barPaint );

            c.drawText("dB", labelX, topY, barPaint );


            // Labels are multiples of 12 from minValue rounded down; e.g. window 30..120 gives 24,
            // 36 ... 120, and 24 lands below bottomY and is skipped.
            int minIndex = (int)minValue / 12 * 12;
            int maxIndex = (int)maxValue / 12 * 12;

            for ( int i = minIndex; i <= maxIndex; i += 12 ) {
                float pixel = valueToPixel( i );
                float y = bottomY - pixel;
                if ( y < topY || y > bottomY ) {
                    continue;
                }

                // Moves the baseline down half the text size so the label is centred on its value.
                y += barPaint.getTextSize() / 2.0f;
                c.drawText( Integer.toString( i ), labelX, y, barPaint );
            }


            float targetLevelPixel = valueToPixel( targetLevel );
            float targetLevelY = bottomY - targetLevelPixel;

            // A bar is drawn only when its level reaches the window bottom; its top is clipped at
            // topY.
            if ( targetLevelY <= bottomY ) {
                targetLevelY = Math.max( topY, targetLevelY );
                rect.set( bandLeft, targetLevelY, bandRight, bottomY );

                c.drawRect(rect, dimPaint);
            }

            // Draw the band
            float levelPixel = valueToPixel( currentLevel );
            float levelY = bottomY - levelPixel;

            if ( levelY <= bottomY ) {

                levelY = Math.max( topY, levelY );

                rect.set( bandLeft, levelY, bandRight, bottomY );
                c.drawRect(rect, barPaint);
            }

            // Draw the line
            Tuner tuner = (Tuner)this.sourceRef.get();
            if ( tuner != null ) {
                // In auto mode the needle follows the tuner's current sensitivity, overriding the
                // suggested value set during rescroll.
                if ( this.autoMode ) {
                    sensitivity = (float)tuner.getSensitivity();
                }

            }
            float indicatorPixel = valueToPixel( this.sensitivity );
            float indicatorY = bottomY - indicatorPixel;
            // The needle is clamped into the meter so an out-of-window sensitivity sits on the top
            // or bottom line.
            indicatorY = Math.max( topY, indicatorY );
            indicatorY = Math.min( bottomY, indicatorY );

            c.drawLine( originX, indicatorY, meterRight, indicatorY, needlePaint );
            c.drawLine( 0, topY, meterWidth, topY, barPaint );
            c.drawLine( 0, bottomY, meterWidth, bottomY, barPaint );

        } catch ( Exception e ) {
            AppLog.error(getClass().getName(), "Error " + e + " while drawing!", e );
        }

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        int sourceWidth = 96;
        int sourceHeight = 64;

        sourceWidth = MeasureSpec.getSize( widthSpec );
        sourceHeight = MeasureSpec.getSize( heightSpec );


        int width = measureSize( widthSpec );
        int height = measureSize( heightSpec );
        int widthSpecMode = MeasureSpec.getMode( widthSpec );

        // Without an exact width, the width becomes 12% of the smaller measured side, rounded down
        // to even; e.g. 475 gives 57, then 56.
        if ( widthSpecMode != MeasureSpec.EXACTLY ) {

            // If not constrained, take a fraction of the smaller dimension,
            // rounded down to an even number.
            width = Math.round( Math.min( height, width ) * 0.12f );

            width = ( width / 2 ) * 2;
        }

        setMeasuredDimension( width, height );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;

        // Paused while disabled in auto mode.
        if ( this.autoMode && !enabled ) {

            SensSettings config = new SensSettings( "app_config", (byte)0x0a, (byte)0xfe, (byte)0xff, (byte)0xff );
            SensManager.getInstance().setInt( config, 1 );

            handled = false;
        } else {


            // Only a release counts, and only inside the horizontal band around hitX (20 px slack)
            // and the meter's vertical range.
            if ( event.getAction() == MotionEvent.ACTION_UP ) {

                float x = this.hitX + this.viewWidth;

                float y = event.getY();
                if ( event.getX() <= x + 20 && event.getX() >= hitX - 20 && y >= topY && y <= this.bottomY ) {


                    if ( !autoMode ) {

                        // Convert the pointer position to a value
                        float pValue = bottomY - y;
                        pValue += this.offset;
                        pValue *= scale;

                        // Clip
                        float value = Math.min( SensitivityLimits.maximum, pValue );
                        value = Math.max( SensitivityLimits.minimum, value );

                        SensSettings temp = sensSettings;
                        temp.index = 0;
                        SensManager.getInstance().setValue( temp, value );
                    } else {
                        // The counter returns to 0 at once, so each qualifying tap in auto mode
                        // opens the dialog offering to keep or turn off auto sensitivity.
                        tapCount++;
                        if ( tapCount == 1 ) {
                            tapCount = 0;
                            try {
                                AlertDialog.Builder b = new AlertDialog.Builder( context);
                                b.setTitle("Auto Sensitivity");
                                b.setMessage(R.string.auto_sens_keep_on_prompt);
                                b.setNegativeButton(R.string.auto_sens_keep_on, new KeepAutoSensListener(this) );
                                b.setPositiveButton(R.string.auto_sens_turn_off, new TurnOffAutoSensListener(this));
                                b.create();
                                b.show();

                            } catch ( Exception e ) {
                                getClass().getName();
                            }

                        }


                    }
                }
            }
        }
        return handled;
    }
}
