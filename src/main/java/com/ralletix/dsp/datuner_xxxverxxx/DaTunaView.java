/*
 * Runs a tuner display: each frame it copies the signal interpreter's state into the shared
 * surface's state object, writes frequency and cents readouts to a status bar, feeds the error
 * bar, strobe and right-hand bar, and draws the note symbol, two edge marker triangles and a
 * fading rotated message. Settings arrive as DspParams notifications, and app_config indexes 9 and
 * 12 switch the frequency and cents readouts on or off through configValues. init must run before
 * updateCoords, which must run before draw: init creates textPaint and the note renderer, and
 * updateCoords builds the paints, marker paths and strobe geometry. Readout strings are rebuilt in
 * reused char buffers, and only when the displayed value changes.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;

public class DaTunaView extends SimpleNativeView implements DspParams.NotificationReceiver{

    /**
     * app_config indexes whose values are cached; onParamChanged stores index 9 (frequency
     * readout) in configValues[0] and index 12 (cents readout) in configValues[1].
     */
    private static final byte[] configKeys = {9, 12};


    /**
     * The origin is moved to the view's top-left in updateCoords, and noteCoord and centerCoord
     * are placed relative to it; draw uses noteCoord's absolute position.
     */
    private CoordsManager coords = new CoordsManager();
    private CoordsManager.Coord noteCoord = coords.newCoord();
    private NoteRenderer noteRenderer = null;
    private NoteRenderer.NoteRendererInstance noteInstance = null;

    private int lastFrameTime;
    private Paint textPaint;
    private Rect textBounds = new Rect();
    private int viewHeight;
    private int viewWidth;
    /**
     * Both entries start at 0, so both readouts stay blank until a notification stores a nonzero
     * value.
     */
    private int[] configValues = new int[configKeys.length];
    private boolean lastSignalValid = false;
    // 1E06 marks a hidden reading; the start value differs from it so the first update always redraws
    private double lastFreq = 1.000001E06;
    private double lastCents = 1.000001E06;
    private CoordsManager.Coord centerCoord = coords.newCoord();
    private boolean inLayout;
    private boolean needsStatusRefresh;
    private Paint pathPaint;
    private Path leftMarkerPath;
    private Path rightMarkerPath;
    private String message;
    private int messageDuration;
    private long messageExpireTime;
    private DspParams dspParams;
    private int minDimension;

    /**
     * Each buffer holds the formatted number plus a unit suffix and a terminator. The terminator
     * is never part of the String built from the buffer.
     */
    private char[] centsBuffer = new char[32];
    private char[] freqBuffer = new char[32];

    /**
     * Shows the frequency rounded to 0.1 Hz, or blanks it when the readout is off. The status bar
     * is touched only when the rounded value differs from the last one shown.
     */
    private void updateFrequencyText(DaTunaViewSurface surface,long time, SignalInterpreter.StateInformation stateInformation) {
        StatusBarView statusView = (StatusBarView) surface.getView(6);

        // Rounding example: 440.26 becomes 4402.6, rounds to 4403, then divides to 440.3.
        double freq = configValues[0] == 0 ? 1E06 : (Math.round(stateInformation.frequency * 10) / 10.0);
        if (lastFreq != freq) {
            if (freq == 1E06) {
                statusView.setLeftText("");
            } else {
                int len = HelperMath.formatDecimal(freq, false, true, 1, freqBuffer);
                freqBuffer[len++] = ' ';
                freqBuffer[len++] = 'H';
                freqBuffer[len++] = 'z';
                freqBuffer[len] = '\0';
                statusView.setLeftText(new String(freqBuffer, 0, len));
            }
            lastFreq = freq;
        }
    }

    /**
     * Without the strobe, the note symbol gets 95% of each side but never less than minDimension.
     * For a 400x600 view that gives max(400,380)=400 wide and max(400,570)=570 high. With the
     * strobe, the symbol is a minDimension square.
     */
    private void applyNoteRendererSize(boolean strobeEnabled) {
        if (!strobeEnabled) {
            float symbolWidth = Math.max(minDimension,(int)(0.95f*viewWidth));
            float symbolHeight = Math.max(minDimension,(int)(0.95f*viewHeight));
            noteRenderer.updateSize((int) symbolWidth,(int) symbolHeight,inLayout);
        } else {
            noteRenderer.updateSize(minDimension, minDimension, inLayout);
        }

    }


    /**
     * Feeds the error bar with the cents offset and shows it as text. The cents passed to the bar
     * are taken before the readout switch is applied, so the bar still moves when the cents text
     * is hidden.
     */
    private void updateErrorAndCents(DaTunaViewSurface surface, long time, SignalInterpreter.StateInformation stateInformation) {
        StatusBarView statusView = (StatusBarView) surface.getView(6);
        ErrorBarView errorView = (ErrorBarView) surface.getView(4);
        errorView.setReading(0,0,1);

        double cents = stateInformation.cents;
        double redLineCents = stateInformation.cents;
        if (surface.locked) {
            // measure against the locked note instead of the detected one
            double lockedOffset = 100.0 * (stateInformation.noteIndex - surface.noteIndex);
            cents += lockedOffset;
            errorView.setReading(redLineCents + lockedOffset,cents,1);
        } else {
            errorView.setReading(redLineCents,cents,1);
        }
        // A disabled readout maps to the 1E06 sentinel, so the text is cleared once and then left
        // alone.
        cents = configValues[1] == 0 ? 1E06 : cents;

        if (lastCents != cents) {
            if (cents == 1E06) {
                statusView.setRightText("");
            } else{
                int len = HelperMath.formatDecimal(cents,true, true, 1,centsBuffer);
                centsBuffer[len++] = ' ';
                centsBuffer[len++] = 'C';
                centsBuffer[len] = '\0';
                statusView.setRightText(new String(centsBuffer,0,len));
            }
            lastCents = cents;
        }

    }
    /**
     * Detaches debug logging and releases the renderer. noteInstance is dropped 200 ms later on
     * the tuner's background thread rather than right away.
     */
    @Override
    public void clear() {
        DbgLog.setView(null);
        noteRenderer.release();
        DaTunaTuner.getInstance().postToBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                noteInstance = null;
            }
        },200);
    }

    /**
     * Cached strobe state, refreshed only when strobeView reports a change.
     */
    private boolean strobeEnabled = false;
    @Override
    public void update(long time) {
        boolean primary;
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        if (surface == null){
            return;
        }
        // Both times are truncated to int. The int difference still gives the right small delta
        // after the truncated value wraps, as long as frames are less than about 24 days apart.
        int deltaMs = (int)time - lastFrameTime;
        lastFrameTime = (int) time;
        primary = surface.usePrimaryColor;
        SignalInterpreter.StateInformation stateInformation = surface.stateInfo;

        // Toggling the strobe changes the note symbol's size rule, so the renderer is resized at
        // once.
        if (strobeView.isChanged()) {
            strobeEnabled = strobeView.isEnabled();
            applyNoteRendererSize(strobeEnabled);
        }
        SignalInterpreter interpreter = SignalInterpreter.getInstance();
        // Without an interpreter, stateInformation keeps its last copied values and the readouts
        // are left as they are.
        if(interpreter != null) {
            interpreter.copyStateTo(stateInformation);
            updateFrequencyText(surface, time, stateInformation);
            updateErrorAndCents(surface, time, stateInformation);

            if (stateInformation.active) {
                try {
                    // The primary colour is chosen when the detected offset is within the
                    // sensitivity. With sensitivity 2, cents of -1.5 gives true and 2.5 gives
                    // false. On inactive frames the surface's previous choice is written back
                    // unchanged.
                    primary = Math.abs(stateInformation.cents) <= surface.sensitivity;
                    if (!strobeEnabled) {
                        // Records the locked note, or the detected one, as the target while the
                        // strobe is off.
                        if (surface.locked) {
                            if (lastTargetNoteIndex != surface.noteIndex) {
                                lastTargetNoteIndex = surface.noteIndex;
                            }
                        }else{
                            if (lastTargetNoteIndex != stateInformation.noteIndex){
                                lastTargetNoteIndex = stateInformation.noteIndex;

                            }

                        }
                    }
                    // Any exception thrown in this block is caught and ignored, so colour and
                    // status handling still run this frame.
                    strobeView.update(time,stateInformation,deltaMs);
                } catch (Exception e) {
                }
            }
        }
        // The colour is pushed to the note instance only when it changes. lastColor starts at 0.
        if (surface.currentColor != lastColor) {
            lastColor = surface.currentColor;
            noteInstance.setColor(surface.currentColor);
        }

        if (stateInformation.active != lastSignalValid) {
            lastSignalValid = stateInformation.active;
        }
        surface.usePrimaryColor = primary;

        // Set by updateCoords. The status bar is first laid out with the widest expected texts, so
        // its layout fits any reading, and then the real values are restored from lastFreq and
        // lastCents.
        if (needsStatusRefresh) {
            StatusBarView status = (StatusBarView)surface.getView(6);
            status.setTypeface(LayoutParams.getInstance().typeface);
            status.setLeftText("2000 Hz");
            status.setRightText("+99.9 C");
            status.setSuspended(false);
            status.refreshLayout();

            if (configValues[0] == 0) {
                status.setLeftText("");
            } else{
                int len = HelperMath.formatDecimal(lastFreq, false, true, 1, freqBuffer);
                freqBuffer[len++] = ' ';
                freqBuffer[len++] = 'H';
                freqBuffer[len++] = 'z';

                freqBuffer[len] = '\0';
                status.setLeftText(new String(freqBuffer,0,len));
            }

            // The cents text is always formatted, but it is shown only when the cents readout is
            // enabled.
            int len = HelperMath.formatDecimal(lastCents, true, true, 1, centsBuffer);
            centsBuffer[len++] = ' ';
            centsBuffer[len++] = 'C';
            centsBuffer[len] = '\0';
            status.setRightText(configValues[1] == 0 ? "" : new String(centsBuffer,0,len));
            needsStatusRefresh = false;
        }

        lastFrameTime = (int) time;
    }


    /**
     * Starts at -1000 and is overwritten with the target note index on active frames while the
     * strobe is off.
     */
    private int lastTargetNoteIndex = -1000;
    private StrobeView strobeView = new StrobeView();
    private int lastColor;

    @Override
    public void draw(Canvas canvas, long time) {
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        if (surface == null){
            return;
        }
        SignalInterpreter.StateInformation stateInformation = surface.stateInfo;

        if (leftMarkerPath != null) {
            canvas.drawPath(leftMarkerPath, pathPaint);
        }
        if (rightMarkerPath != null) {
            canvas.drawPath(rightMarkerPath, pathPaint);
        }
        strobeView.draw(canvas,time,stateInformation);
        if (surface.locked) {
            noteInstance.layout(surface.noteIndex,false);
        } else{
            noteInstance.layout(surface.stateInfo.noteIndex,false);
        }
        noteInstance.draw(canvas, noteCoord.absoluteX, noteCoord.absoluteY);
        // The right-hand bar follows the detected frequency only while no note is locked.
        if (!surface.locked) {
            RightHandBarView barView = (RightHandBarView)surface.getView(3);
            if (barView != null) {
                barView.setPosition(stateInformation.frequency,stateInformation.frequency,stateInformation.noteIndex);
            }
        }

        if (message != null) {
            // Uses the same uptimeMillis clock as showMessage, so the expiry comparison is
            // consistent.
            long timeMs = SystemClock.uptimeMillis();
            long deltaTime = (messageExpireTime - timeMs);
            int intDelta = (int) deltaTime;
            if (intDelta < 0){
                message = null;
            } else {
                canvas.save();

                // The canvas is moved to the middle of the right edge and turned -90 degrees. The
                // message then reads bottom to top, centred vertically, and sits just inside that
                // edge.
                float x = coords.originX + viewWidth;
                float y = coords.originY + viewHeight/2;
                textPaint.getTextBounds(message,0,message.length(),textBounds);
                canvas.translate(x,y);
                canvas.rotate(-90,0,0);

                // fade the message out as it nears its expiry time
                int c = (int)((float)intDelta/(float) messageDuration*255.0);
                int argb = Color.argb(255,c,c,c);
                textPaint.setColor(argb);
                canvas.drawText(message,-textBounds.width()/2,-textBounds.height()/2,textPaint);
                canvas.translate(-x, -y);
                canvas.restore();
            }
        }
    }

    @Override
    public void init(DspParams dspParams, Context context) {
        this.dspParams = dspParams;
        DbgLog.setView(this);

        dspParams.registerAll("app_state", this);
        DspParams.KeySpec configSpec = new DspParams.KeySpec("app_config", 0);
        for (byte i = 0; i <= 18; i++) {
            configSpec.index = i;
            dspParams.register(configSpec, this);
        }

        configSpec = new DspParams.KeySpec("ref_freq",0);
        dspParams.register(configSpec,this);

        configSpec = new DspParams.KeySpec("temperament",0);
        dspParams.register(configSpec,this);

        configSpec = new DspParams.KeySpec("app_config", 9);
        for (byte i = 0; i < configKeys.length; i++) {
            configSpec.index = configKeys[i];
            dspParams.register(configSpec, this);
        }

        configSpec.index = 14;
        dspParams.register(configSpec, this);


        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // This placeholder size is replaced by the fitted size in updateCoords.
        textPaint.setTextSize(8);
        textPaint.setStyle(Paint.Style.FILL);


        Typeface typeface = LayoutParams.getInstance().typeface;
        noteRenderer = new NoteRenderer(typeface);
        noteInstance = noteRenderer.createInstance();

        strobeView.loadConfig(dspParams,context);
        strobeEnabled = strobeView.isEnabled();
    }

    @Override
    public void onParamChanged(DspParams dspParams, DspParams.DspParam dspParam) {
        if (dspParam.getKey().equals("app_state")) {
            switch (dspParam.value.getIntValue()) {
            }
        } else if (dspParam.getKey().equals("app_config")) {
            switch (dspParam.index) {
                case 9:
                    configValues[0] = dspParam.value.getIntValue();
                    break;
                case 12:
                    configValues[1] = dspParam.value.getIntValue();
                    break;
            }
        }
    }

    /**
     * duration is in milliseconds. draw shows and fades the message until uptime passes the
     * expiry, then clears it.
     */
    public void showMessage(String message, int duration) {
        this.message = message;
        this.messageExpireTime = SystemClock.uptimeMillis() + duration;
        this.messageDuration = duration;
    }

    @Override
    public boolean onTouch2(float x, float y, MotionEvent event) {
        return false;
    }

    @Override
    public boolean updateIndex(int inDirection) {
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        StatusBarView statusView = (StatusBarView) surface.getView(6);
        statusView.setTypeface(LayoutParams.getInstance().typeface);
        StatusBarView infoView = (StatusBarView) surface.getView(5);
        infoView.setSuspended(true);

        FreqToNoteMapping activeMapping = FreqToNoteMapping.getActiveMapping();
        if (activeMapping != null) {
            int referenceIndex = activeMapping.findEntry(440.0,null);
            surface.stateInfo.noteIndex = referenceIndex;
        }
        return false;
    }

    @Override
    public boolean updateCoords(Dimensions dimensions, Measurements measurements, long elapsedTime) {
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        if (surface == null){
            return false;
        }
        super.updateCoords(dimensions, measurements, elapsedTime);

        if (surface != null) {
            noteRenderer.relayout();
        }

        viewWidth = measurements.width;
        viewHeight = measurements.height;
        needsStatusRefresh = true;
        // Set while layout runs, so the renderer resize calls made here receive true. It is
        // cleared at the end.
        inLayout = true;
        coords.moveOrigin(dimensions.left,dimensions.top);
        minDimension = Math.min(viewHeight,viewWidth);
        noteCoord.setX(viewWidth/2);
        noteCoord.setY(viewHeight/2);

        applyNoteRendererSize(strobeView.isEnabled());

        if (surface.stateInfo != null){
            // Passes true here, where draw passes false.
            noteInstance.layout(surface.stateInfo.noteIndex,true);
        }

        float sampleTextSize = 0;
        float sorryTextSize = 0;
        String stringSizeTest = null;
        Context context = surface.getContext();
        String sorry = context.getString(R.string.sorry_go_pro_for_pitch_pipe);

        // pick a text size that fits both sample strings
        for (int type = 0; type < 2; ++type) {
            if (type == 0 ){
                stringSizeTest = "Auto Tuner + Pitch Pipe @ 10000Hz";
            } else{
                stringSizeTest = sorry;
            }

            textPaint.setTextSize(100);
            textPaint.getTextBounds(stringSizeTest, 0, stringSizeTest.length(), textBounds);
            // Text is measured at size 100 and scaled so its width fits 90% of the view height (it
            // is drawn rotated) and its height fits 12% of the view width. For example, a width of
            // 1000 against a height of 800 gives 0.72, and a height of 80 against a width of 400
            // gives 0.6, so the size is 60.
            float adjustf1 = 0.90f / ((float)textBounds.width() / (float)viewHeight);
            float adjustf2 = 0.12f / ((float)textBounds.height() / (float)viewWidth);
            float adjust = Math.min(adjustf1, adjustf2);
            if (type == 0) {
                sampleTextSize = 100 * adjust;
            } else {
                sorryTextSize = 100 * adjust;
            }
        }
            // Using the smaller of the two fitted sizes lets either string fit.
            textPaint.setTextSize(Math.min(sampleTextSize, sorryTextSize));

        centerCoord.setX(viewWidth*0.5f);
        centerCoord.setY(viewHeight*0.5f);

        float size = 0.8F;
        // The strobe radius is 40% of the smaller side, so a 400 px side gives 160.
        float radius = (((float)minDimension)*size)/2.0f;
        float width = 0.15f;
        strobeView.setGeometry(centerCoord,radius,width);

        pathPaint = new Paint();
        pathPaint.setStrokeWidth(2);
        pathPaint.setColor(Color.DKGRAY);
        pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pathPaint.setAntiAlias(true);

        float centerY = coords.originY + viewHeight/2.0f;
        // Each arrow is 3% of the smaller side wide and reaches twice that above and below the
        // centre. A 400 px side gives 12 px wide and ±24 px tall.
        float arrowWidth = Math.min(viewWidth,viewHeight)*0.03f;
        float arrowHeight = 2.f*arrowWidth;

        float topY = centerY - arrowHeight;
        float bottomY = centerY + arrowHeight;
        for (int pathType = 0; pathType < 2; pathType++) {
            Path p = new Path();
            p.setFillType(Path.FillType.EVEN_ODD);

            if (pathType == 0) {
                leftMarkerPath = null;
                DspParams.KeySpec spec = new DspParams.KeySpec("app_config", 10);
                // A nonzero app_config 10 hides the left triangle, and 11 hides the right one. A
                // hidden marker leaves its path null, and draw skips null paths.
                boolean leftMarkerHidden = dspParams.getIntValue(spec) != 0;

                if (!leftMarkerHidden) {

                    // The triangle starts one pixel inside the left edge and points inward, toward
                    // the centre.
                    float startingX = coords.originX + 1.0f;

                    p.moveTo(startingX, topY);
                    p.lineTo(startingX, bottomY);
                    p.lineTo(startingX + arrowWidth, centerY);
                    p.lineTo(startingX, topY);
                    leftMarkerPath = p;
                }
            } else{
                rightMarkerPath = null;
                DspParams.KeySpec spec = new DspParams.KeySpec("app_config", 11);
                boolean rightMarkerHidden = dspParams.getIntValue(spec) != 0;

                if (!rightMarkerHidden) {
                    // Mirrors the left triangle: it starts one pixel inside the right edge and
                    // points inward.
                    float startingX = coords.originX + viewWidth - 1.f;
                    p.moveTo(startingX, topY);
                    p.lineTo(startingX, bottomY);
                    p.lineTo(startingX - arrowWidth, centerY);
                    p.lineTo(startingX, topY);
                    rightMarkerPath = p;
                }
            }
        }

        inLayout = false;
        return true;
    }

}
