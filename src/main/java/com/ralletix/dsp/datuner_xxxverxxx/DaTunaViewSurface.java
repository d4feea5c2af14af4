/*
 * Draws the tuner screen as one custom image view that hosts seven child views through a
 * SimpleNativeViewManager. onMeasure passes the size to the Renderer, and each onDraw clears to
 * black, lays the children out again only when marked dirty, then updates and draws them. The
 * surface registers with DspParams so configuration changes re-colour the display, switch note
 * notation, update status-bar text or force a relayout. Touches go to a swipe detector first,
 * whose left/right swipes write app_config values back into DspParams. The static EventHandler,
 * once attached by setAnalysisThreads, turns tuner events into lock and pitch-pipe state.
 * BackgroundView fades the background from a bright to a dim colour over 750 ms after the signal
 * stops being active.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralletix.dsp.datuner_xxxverxxx.audio.PitchPipeSource;
import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.EventReceiverList;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;
import com.cyrolin.dsp.dspnative.NativeMethods;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class DaTunaViewSurface extends AppCompatImageView implements
        DspParams.NotificationReceiver {

    /**
     * Default dim colours are about half of the matching bright colour; colours set through
     * app_config instead get a 65% dim version in onParamChanged.
     */
    private static final int DARK_GREEN_COLOR = Color.argb(255, 0, 128, 25);
    public static final int IN_TUNE_COLOR = Color.argb(255, 0, 255, 50);
    private static final int ORANGE_COLOR = Color.argb(255, 0xff, 0x8c, 0x1e);
    private static final int DARK_ORANGE_COLOR = Color.argb(255, 128, 70, 15);
    /**
     * Renderer.draw fills the whole canvas with this colour before every frame; its channels are
     * also kept as public statics.
     */
    public static int BLACK_COLOR = Color.argb(255, 0, 0, 0);
    public static int BLACK_RED = Color.red(BLACK_COLOR);
    public static int BLACK_GREEN = Color.green(BLACK_COLOR);
    public static int BLACK_BLUE = Color.blue(BLACK_COLOR);

    /**
     * Held weakly so the static field does not keep a view alive. initView overwrites it in every
     * constructor, so getInstance returns the most recently built surface, or null once that one
     * has been collected.
     */
    private static volatile WeakReference<DaTunaViewSurface> INSTANCE = new WeakReference<>(null);

    private Renderer renderer;

    private SimpleNativeViewManager viewManager;

    /**
     * Set from the child layout in BackgroundView.updateCoords; SwipeHandler compares the swipe
     * start against half of it. Stays 1 until the first layout.
     */
    private int width = 1;
    private Context ctx;
    /**
     * The six colour fields below are replaced by onParamChanged for app_config indexes 16
     * (active), 3 (sharp) and 4 (flat).
     */
    private int activeColor = IN_TUNE_COLOR;
    private int activeColorDim = DARK_GREEN_COLOR;
    private int sharpColorDim = DARK_ORANGE_COLOR;
    private int sharpColor = ORANGE_COLOR;
    private int flatColorDim =  DARK_ORANGE_COLOR;
    private int flatColor = ORANGE_COLOR;
    /**
     * Written when a lock event arrives and read again when the pitch pipe is switched off, so
     * that event needs no note index of its own.
     */
    public int noteIndex = 0;
    private PitchDisplayUpdater tunerState = new PitchDisplayUpdater();
    private EventHandler eventHandler = new EventHandler(this);
    /**
     * Set true on a successful note lock and false on the auto-tuner event.
     */
    public boolean locked;
    /**
     * Replaced by the value of app_config index 1.
     */
    double sensitivity = 2.5;

    /**
     * Gives every touch event to the swipe detector first. When it reports a swipe the listener
     * returns false and the child views never see the event; otherwise the manager gets the event
     * with the coordinates of the last ACTION_DOWN.
     */
    public class MyOnTouchListener implements OnTouchListener {
        private float x;
        private float y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = swipeDetector.onTouch(v, event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the down position is kept, so moves and the release are routed by where the
                // gesture began, not by where the finger is now.
                x = event.getX();
                y = event.getY();
            }
            return result ? false : viewManager.onTouch2(x, y, event);
        }
    }

    /**
     * First child view. It only sets the shared background colour in LayoutParams and takes no
     * touches.
     */
    class BackgroundView extends SimpleNativeView {
        @Override
        public void clear() {

        }

        @Override
        public void init(DspParams params, Context ctx) {
            // Pushes the colour the surface holds at init time, which is opaque black until update
            // runs.
            LayoutParams.getInstance().setColor(currentColor);
        }

        @Override
        public boolean onTouch2(float x, float y, MotionEvent event) {
            return false;
        }

        @Override
        public boolean updateCoords(Dimensions dimensions, Measurements measurements, long now) {
            // Thresholds are one eighth of each axis; a 800x480 layout needs 100 px horizontal or
            // 60 px vertical travel.
            super.updateCoords(dimensions, measurements, now);
            width = measurements.width;
            int height = measurements.height;
            swipeDetector.setThresholds(width * 0.125f, height * 0.125f);
            return true;
        }

        @Override
        public void update(long now) {
            int oldColor = currentColor;

            // Read every frame; which colour pair is used follows from state.active, state.cents
            // and usePrimaryColor.
            SignalInterpreter.StateInformation state = stateInfo;
            LayoutParams.enabled = state.active;

            if (state.active) {
                try {
                    // While the signal stays active the fade deadline keeps moving, so the 750 ms
                    // fade starts from the last active frame.
                    fadeEndTime = now + 750;
                    if (usePrimaryColor) {
                        currentColor = activeColor;
                    } else {
                        // Zero cents counts as sharp, since only a negative value picks the flat
                        // colour.
                        currentColor = state.cents < 0 ? flatColor : sharpColor;
                    }
                } catch (Exception e1) {
                    // don't care

                }
            } else {
                try {
                    long timeLeft = fadeEndTime - now;
                    // The fade is over, or never started because fadeEndTime is still 0, so the
                    // dim colour is used directly.
                    if (timeLeft <= 0) {
                        if (usePrimaryColor) {
                            currentColor = activeColorDim;
                        } else {
                            currentColor = state.cents < 0 ? flatColorDim : sharpColorDim;
                        }
                    } else {
                        // Linear blend per channel with fade running 0 to 1. With 375 ms left,
                        // fade is 0.5, and the green channel going from 255 to 128 becomes 255 +
                        // (128 - 255) * 0.5 = 191.5, truncated to 191. Color.rgb forces full
                        // alpha.
                        float fade = 1 - timeLeft / 750.0f;
                        int startColor = 0;
                        int endColor = 0;
                        if (usePrimaryColor) {
                            startColor = activeColor;
                            endColor = activeColorDim;
                        } else {
                            startColor = state.cents < 0 ? flatColor : sharpColor;
                            endColor = state.cents < 0 ? flatColorDim : sharpColorDim;
                        }
                        float startRed = Color.red(startColor);
                        float startGreen = Color.green(startColor);
                        float startBlue = Color.blue(startColor);
                        float endRed = Color.red(endColor);
                        float endGreen = Color.green(endColor);
                        float endBlue = Color.blue(endColor);

                        int red = (int) (startRed + (endRed - startRed) * fade);
                        int green = (int) (startGreen + (endGreen - startGreen) * fade);
                        int blue = (int) (startBlue + (endBlue - startBlue) * fade);
                        currentColor = Color.rgb(red, green, blue);
                    }
                } catch (Exception e) {
                    // don't care
                }
            }

            try {
                // LayoutParams is only told when the colour really changed, so frames at a steady
                // colour cost no setColor call.
                if (oldColor != currentColor) {
                    LayoutParams.getInstance().setColor(currentColor);
                }
            } catch (Exception e) {
                // do nothing
            }
        }

    }

    /**
     * Uptime in ms at which the fade from bright to dim ends; compared with the now passed to
     * BackgroundView.update.
     */
    private long fadeEndTime;
    public int currentColor = 0xFF000000;
    /**
     * True picks the active colour pair, false the flat or sharp pair by the sign of the cents.
     * EventHandler also passes it to the pitch pipe as its on-tune flag.
     */
    public boolean usePrimaryColor = true;

    /**
     * All three constructors read DspParams from the DaTunaTuner singleton, so that singleton must
     * exist before this view is created or inflated.
     */
    public DaTunaViewSurface(Context context) {
        super(context);
        initView(DaTunaTuner.getInstance().getDspParams(), context);
    }

    public DaTunaViewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(DaTunaTuner.getInstance().getDspParams(), context);
    }

    public DaTunaViewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(DaTunaTuner.getInstance().getDspParams(), context);
    }

    public static DaTunaViewSurface getInstance() {
        return INSTANCE.get();
    }

    private void parseOsVersion(Context context, int[] version) {
        String str;
        try {
            PackageInfo pInfo;
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            str = pInfo.versionName;
            str = pInfo.packageName;

            int ver = 0;
            char[] releaseChars = Build.VERSION.RELEASE.toCharArray();
            for (int i = 0; i < releaseChars.length; ++i) {
                if (releaseChars[i] >= '0' && releaseChars[i] <= '9') {
                    version[ver] = version[ver] * 10 + (releaseChars[i] - '0');
                } else if (releaseChars[i] == '.' || releaseChars[i] == ',') {
                    ++ver;
                }
            }
        } catch (Exception e1) {
            // don't care
        }
    }

    /**
     * Field initialisers run before the constructor body after super(), so this detector and
     * stateInfo already exist when initView uses them.
     */
    private SwipeDetector swipeDetector = new SwipeDetector();
    SignalInterpreter.StateInformation stateInfo = new SignalInterpreter.StateInformation();
    private SwipeHandler swipeHandler;

    /**
     * Maps horizontal swipes to app_config writes, picking the key by which half of the view the
     * swipe started in. With width 800, a left-to-right swipe starting at x 300 sets index 10 to
     * 1, and one starting at x 600 sets index 11 to 0; right-to-left swipes write the opposite
     * values. Other swipe directions do nothing.
     */
    private class SwipeHandler implements SwipeDetector.SwipeDetectorAction {
        private DspParams params;

        public SwipeHandler(DspParams params) {
            this.params = params;
        }

        @Override
        public void onSwipe(float xDown, float xUp, float yDown, float yUp, SwipeDetector.SwipeAction action) {
            switch (action) {
                case LR: {
                    if (xDown <= width * 0.5) {
                        DspParams.KeySpec key = new DspParams.KeySpec("app_config", 10);
                        params.setInt(key, 1);
                    } else {
                        DspParams.KeySpec key = new DspParams.KeySpec("app_config", 11);
                        params.setInt(key, 0);
                    }
                    break;
                }
                case RL: {
                    if (xDown <= width * 0.5) {
                        DspParams.KeySpec key = new DspParams.KeySpec("app_config", 10);
                        params.setInt(key, 0);
                    } else {
                        DspParams.KeySpec key = new DspParams.KeySpec("app_config", 11);
                        params.setInt(key, 1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the child views and registers for parameter changes.
     */
    private void initView(DspParams params, Context context) {

        // Replaces the weak reference, so getInstance returns this newest surface.
        INSTANCE = new WeakReference<DaTunaViewSurface>(this);

        this.ctx = context;

        // The array is zero-filled, so a failed parse counts as major version 0 and selects the
        // thinner border.
        int [] version = new int [] {0, 0, 0};
        parseOsVersion(context, version);
        if (version[0] >= 4) {
            LayoutParams.borderWidth = 3;
        } else {
            LayoutParams.borderWidth = 2;
        }

        // Order fixes the indexes used elsewhere: 1 is the DaTunaView for messages, 2 the signal
        // bar, 3 the right-hand bar, 5 the status bar for temperament and reference-frequency
        // text. The count of seven matches getView's limit and the Renderer's per-view arrays.
        SimpleNativeViewManager.SimpleNativeViewHolder [] views = new SimpleNativeViewManager.SimpleNativeViewHolder [] {
                new SimpleNativeViewManager.SimpleNativeViewHolder(new BackgroundView()),
                new SimpleNativeViewManager.SimpleNativeViewHolder(new DaTunaView()),
                new SimpleNativeViewManager.SimpleNativeViewHolder(new SignalBarView()),
                new SimpleNativeViewManager.SimpleNativeViewHolder(new RightHandBarView()),
                new SimpleNativeViewManager.SimpleNativeViewHolder(new ErrorBarView()),
                new SimpleNativeViewManager.SimpleNativeViewHolder(new StatusBarView()),
                new SimpleNativeViewManager.SimpleNativeViewHolder(new StatusBarView())
        };

        viewManager = new SimpleNativeViewManager(views);

        // register for messages...
        params.registerAll("app_state", this);
        DspParams.KeySpec key = new DspParams.KeySpec("app_config", 0);
        // Registers every app_config index from 0 through 18 by changing the index on one key
        // object.
        for (byte i = 0; i <= 18; ++i) {
            key.index = i;
            params.register(key, this);
        }
        key = new DspParams.KeySpec("ref_freq", 0);
        params.register(key, this);
        key = new DspParams.KeySpec("temperament", 0);
        params.register(key, this);
        // The key is built with index 9, but its index is changed to 14, 11 and 10 before each
        // register call.
        key = new DspParams.KeySpec("app_config", 9);
        key.index = 14;
        params.register(key, this);
        key.index = 11;
        params.register(key, this);
        key.index = 10;
        params.register(key, this);

        swipeHandler = new SwipeHandler(params);
        swipeDetector.setListener(swipeHandler);

        this.setOnTouchListener(new MyOnTouchListener());

        renderer = new Renderer();

        // Views are initialised only after all registrations, and updateIndex is called with 0, 1,
        // 2 and so on until the first call that returns false.
        viewManager.init(params, ctx);

        int i = 0;
        boolean done = false;
        while (!done) {
            done = !viewManager.updateIndex(i);
            ++i;
        }

        setFocusable(true);
    }

    /**
     * Indexes 0 to 6 return the views built in initView; 7 or more gives null.
     */
    public SimpleNativeView getView(int index) {
        if (index < 7) {
            return viewManager.holders[index].view;
        }
        return null;
    }

    @Override
    public void onParamChanged(DspParams params, DspParams.DspParam param) {
        if (param.getKey().equals("app_state")) {
            // app_state 4 keeps the screen on; 5 lets it turn off and clears the handler's
            // screenOn flag. Other values are ignored.
            switch (param.value.getIntValue()) {
                case 4: {
                    setKeepScreenOn(true);
                    break;
                }
                case 5: {
                    setKeepScreenOn(false);
                    eventHandler.screenOn = false;
                    break;
                }
                default:
                    break;
            }
        } else if (param.getKey().equals("temperament")) {

            // The status-bar view is looked up here and captured for the background task, which
            // sets its left text to the temperament name, or to an empty string for index 0.
            final int index = param.value.getIntValue();
            final StatusBarView view = (StatusBarView) getView(5);
            DaTunaTuner.getInstance().postToBackground(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        String value = "";
                        if (index != 0) {
                            value = Temperaments.getInstance().getName(index);
                        }
                        view.setLeftText(value);
                    }
                }
            });
        } else if (param.getKey().equals("app_config")) {
            switch (param.index) {
                case 1:
                    sensitivity = param.value.getValue();
                    break;
                case 0: {
                    // Without an active mapping the notation change is dropped. A value outside 0
                    // to 12 keeps the englishNotesSharp default.
                    if (FreqToNoteMapping.getActiveMapping() != null) {
                        FreqToNoteMapping.NoteDisplayInfo[] notations = Notations.englishNotesSharp;
                        switch (param.value.getIntValue()) {
                            case 0:
                                notations = Notations.englishNotesSharp;
                                break;
                            case 1:
                                notations = Notations.solfegeTiSharpNotes;
                                break;
                            case 2:
                                notations = Notations.englishNotesMixed;
                                break;
                            case 3:
                                notations = Notations.englishNotesFlat;
                                break;
                            case 4:
                                notations = Notations.solfegeFlatNotes;
                                break;
                            case 5:
                                notations = Notations.solfegeLaSharpNotes;
                                break;
                            case 6:
                                notations = Notations.sargamNotes;
                                break;
                            case 7:
                                notations = Notations.tonicSolfaNotes;
                                break;
                            case 8:
                                notations = Notations.solfegeTiFlatNotes;
                                break;

                            case 9:
                                notations = Notations.germanSharpNotes;
                                break;

                            case 10:
                                notations = Notations.germanFlatNotes;
                                break;


                            case 11:
                                notations = Notations.solfegeLaFlatNotes;
                                break;

                            case 12:
                                notations = Notations.solfegeLaSharpNotesAlt;
                                break;


                        }
                        FreqToNoteMapping.setNoteDisplayTable(notations);
                    }
                    break;
                }
                case 3:
                case 4:
                case 16: {
                    // The replacement is also written back with param.setValue, so the stored
                    // parameter holds the orange too. Each channel of the dim colour is 65%
                    // truncated, with full alpha: (0, 255, 50) becomes (0, 165, 32).
                    int color = param.value.getIntValue();
                    // values 0..3 are replaced by the default orange
                    switch (color) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            color = ORANGE_COLOR;
                            param.setValue(color);
                            break;
                        default:
                            break;
                    }
                    int colorDim = Color.argb(255,
                            (int)(Color.red(color) * 0.65f),
                            (int)(Color.green(color) * 0.65f),
                            (int)(Color.blue(color) * 0.65f));
                    if (param.index == 4) {
                        flatColor = color;
                        flatColorDim = colorDim;
                    } else if (param.index == 16) {
                        activeColor = color;
                        activeColorDim = colorDim;
                    } else if (param.index == 3) {
                        sharpColor = color;
                        sharpColorDim = colorDim;
                    }
                    break;
                }
                case 10: {
                    // renderer is assigned in initView only after all registrations, so the null
                    // check covers a notification arriving before that; otherwise the next draw
                    // runs the layout again.
                    if (renderer != null) {
                        renderer.markDirty();
                    }
                    break;
                }
                case 11: {
                    if (renderer != null) {
                        renderer.markDirty();
                    }
                    break;
                }
                case 14: {
                    // Only stores the new size in LayoutParams; unlike indexes 10 and 11 this case
                    // does not mark the renderer dirty.
                    LayoutParams.defaultSize = param.value.getValue();
                    break;
                }
            }

        } else if (param.getKey().equals("ref_freq")) {
            // Within 0.1 Hz of 440 the right-hand text is cleared. Otherwise "#.#" keeps at most
            // one decimal and drops a zero one, so 432.0 shows as "  432Hz".
            if (param.index == 0) {
                double freq = param.value.getValue();
                StatusBarView view = (StatusBarView) getView(5);
                if (view != null) {
                    if (Math.abs(freq - 440.0) < 0.1) {
                        view.setRightText(null);
                    } else {
                        view.setRightText("  " + new DecimalFormat("#.#").format(freq) + "Hz");
                    }
                }
            }
        }
    }

    /**
     * The handler's surface reference is cleared at once, so events that still arrive find no
     * surface and do nothing. The remaining fields are nulled 50 ms later on the UI thread.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
        }
        viewManager.clear();
        eventHandler.clearSurface();
        DaTunaTuner.getInstance().postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                eventHandler = null;
                tunerState = null;
                swipeDetector = null;
                ctx = null;
            }
        }, 50);
    }

    public void invalidateView() {
        // postInvalidate may be called from any thread, and the actual redraw happens later in
        // onDraw.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uptime milliseconds are the single time base: the same value reaches every child's
        // update and draw, including the fade arithmetic in BackgroundView.
        long now = SystemClock.uptimeMillis();
        renderer.draw(canvas, now);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In every measure mode the measured size is simply the spec size. Each measure pass
        // resets the renderer size, which forces a relayout, and requests a redraw.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // Keep exact width
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, width);
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            // Keep exact height
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, height);
            }
        }

        setMeasuredDimension(width, height);

        renderer.setSize(width, height);

        invalidateView();
    }

    /**
     * Must run before the display reacts to tuner events: it refreshes the signal bar's params and
     * attaches the event handler to the signal interpreter, when one exists, and to the right-hand
     * bar.
     */
    public void setAnalysisThreads() {
        DspParams params = DaTunaTuner.getInstance().getDspParams();
        SignalBarView bar = (SignalBarView) getView(2);
        if (bar != null) {
            bar.refreshParams(params);
        }
        // Set up event handling
        FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();
        SignalInterpreter interpreter = SignalInterpreter.getInstance();
        if (interpreter != null) {
            interpreter.addReceiver(eventHandler);
        }

        ((RightHandBarView)getView(3)).addEventReceiver(eventHandler);

    }

    /**
     * Static, holding the surface only weakly, so the receiver lists it is added to do not keep
     * the view alive. Every handler first checks that the surface still exists.
     */
    private static class EventHandler implements EventReceiverList.EventReceiver {
        WeakReference<DaTunaViewSurface> surfaceRef = new WeakReference<>(null);
        private boolean screenOn;

        EventHandler(DaTunaViewSurface surface) {
            surfaceRef = new WeakReference<>(surface);
        }

        public void clearSurface() {
            surfaceRef.clear();
        }

        @Override
        public void onEvent(long time, int event, double value, double value2, double value3) {
            boolean done = false;
            // the top byte holds the event kind, the rest the event detail
            int kind = event & ~0xffffff;
            int extra = event & 0xffffff;
            DaTunaViewSurface surface = surfaceRef.get();
            if (surface != null) {
                DaTunaView view = (DaTunaView) surface.getView(1);
                // This one combination is dropped before any pitch-pipe lookup or state change.
                if (kind == Integer.MIN_VALUE && extra == 4) {
                    done = true;
                }
                if (!done) {
                    PitchPipeSource pipe = PitchPipeSource.getInstance();
                    switch (kind) {
                        case Integer.MIN_VALUE: {
                            switch (extra) {
                                case 0: {
                                    if (pipe != null) {
                                        // value carries the note and is rounded to the nearest
                                        // int, so 3.6 becomes 4; value3 is passed on unchanged.
                                        pipe.onPitchChanged((int) Math.round(value), value3);
                                    }
                                    break;
                                }
                                case 1: {
                                    if (pipe != null) {
                                        pipe.onIdle();
                                    }
                                    break;
                                }

                                case 2: {
                                    if (pipe != null) {
                                        // The pitch pipe receives usePrimaryColor as its onTune
                                        // flag, not the surface's locked field.
                                        boolean onTune = surface.usePrimaryColor;
                                        pipe.onPitchUpdate((int) Math.round(value), value3, onTune);

                                    }

                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }

                        case 0x40000000: {
                            switch (extra) {
                                case 1: {
                                    // Leaves lock mode: clears locked and the display lock state,
                                    // shows "Auto tuner" for 1200 ms, turns the native IIR lock
                                    // off with zero arguments and stops the pitch pipe if it is
                                    // playing.
                                    surface.locked = false;
                                    surface.tunerState.setLockState(false, false, 0);
                                    if (view != null) {
                                        view.showMessage("Auto tuner", 1200);
                                    }
                                    NativeMethods.configureIirLock(0.0, 0, 0.0);
                                    if (pipe != null) {
                                        pipe.stopIfActive();
                                    }
                                    break;
                                }
                                case 0: {
                                    // value is the note index and a rounded value3 of 2 means a
                                    // harmonic lock. Without an active mapping nothing changes,
                                    // not even locked.
                                    int index = (int) Math.round(value);
                                    boolean harmonicLock = (int) Math.round(value3) == 2;
                                    FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();
                                    if (mapping != null) {
                                        surface.locked = true;
                                        // Frequency of the note itself with a 0 cents offset; only
                                        // a harmonic lock passes it to the native IIR lock, with
                                        // arguments 1 and 200.0.
                                        final double frequency = mapping.frequencyOfCents(index, 0);
                                        surface.noteIndex = index;
                                        surface.tunerState.setLockState(true, harmonicLock, frequency);
                                        if (harmonicLock) {
                                            NativeMethods.configureIirLock(frequency, 1, 200.0);
                                        } else {
                                            NativeMethods.configureIirLock(0.0, 0, 0.0);
                                        }
                                        if (pipe != null) {
                                            pipe.setFrequency(index);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    // Turns the pitch-pipe display on at the note from value. The
                                    // pipe is told to update even when no mapping exists and the
                                    // display was not changed.
                                    int index = (int) Math.round(value);
                                    FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();
                                    if (mapping != null) {
                                        double frequency = mapping.frequencyOfCents(index, 0);
                                        surface.tunerState.setPitchPipe(true, frequency);
                                    }
                                    if (pipe != null) {
                                        pipe.scheduleUpdate();
                                    }
                                    break;
                                }
                                case 3: {
                                    FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();
                                    if (mapping != null) {
                                        // Uses the note index saved by the last lock event, since
                                        // this event carries none.
                                        double frequency = mapping.frequencyOfCents(surface.noteIndex, 0);
                                        surface.tunerState.setPitchPipe(false, frequency);
                                    }
                                    if (pipe != null) {
                                        pipe.deactivate();
                                    }
                                    break;
                                }
                                case 12: {
                                    // Shows a timed message from the app's string resources; any
                                    // exception while fetching it is ignored.
                                    try {
                                        MainApplication app = MainApplication.getInstance();
                                        DbgLog.showOnView(null, app.getString(R.string.sorry_go_pro_for_pitch_pipe), 2000);
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Owns the full-view size and one dimensions/measurements pair per child view. The arrays are
     * filled by LayoutParams.layoutViews and handed to the view manager.
     */
    class Renderer {
        SimpleNativeView.Dimensions dimensions = new SimpleNativeView.Dimensions();
        SimpleNativeView.Measurements measurements = new SimpleNativeView.Measurements();
        SimpleNativeView.Dimensions [] dimensionsArray = new SimpleNativeView.Dimensions[7];
        SimpleNativeView.Measurements [] measurementsArray = new SimpleNativeView.Measurements[7];
        /**
         * Volatile because markDirty can be called from parameter callbacks while draw reads the
         * flag on the UI thread.
         */
        private volatile boolean needsLayout = true;

        public Renderer() {
            for (int i = 0; i < dimensionsArray.length; ++i) {
                dimensionsArray[i] = new SimpleNativeView.Dimensions();
                measurementsArray[i] = new SimpleNativeView.Measurements();
            }
        }

        public void markDirty() {
            needsLayout = true;
        }

        public void setSize(int width, int height) {
            dimensions.left = 0;
            dimensions.top = 0;
            // Right and bottom are inclusive pixel coordinates, so an 800 px wide view ends at
            // 799; measurements keep the full counts.
            dimensions.right = width - 1;
            dimensions.bottom = height - 1;
            measurements.width = width;
            measurements.height = height;
            needsLayout = true;
        }

        public void draw(Canvas c, long now) {
            try {
                c.drawColor(BLACK_COLOR);

                // Layout runs only after a size change or markDirty. After that, each frame only
                // updates and draws the child views.
                // The flag is cleared before the layout, so a markDirty during it lays out again
                // on the next frame.
                if (needsLayout) {
                    needsLayout = false;
                    LayoutParams.layoutViews(DaTunaViewSurface.this, dimensionsArray, measurementsArray, measurements.width, measurements.height);
                    // Child coordinates are set first, then the full-view bounds are applied
                    // through updateCoords, which is where BackgroundView records the width and
                    // swipe thresholds.
                    viewManager.setCoords(dimensionsArray, measurementsArray);
                    viewManager.updateCoords(dimensions, measurements, now);
                }

                // Runs every frame whether or not a layout happened, so the fade and other
                // animations advance even when nothing is resized.
                viewManager.update(now);
                viewManager.draw(c, now);

            } catch (Throwable ex) {
                throw (ex);
            }
        }

        /**
         * Called by the surface's release; it holds nothing that needs freeing.
         */
        public void release() {

        }

    }
}
