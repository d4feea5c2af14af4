/*
 * Draws a vertical strip of note markers centred on a scrollable frequency, with a tuner toggle
 * button above the track and a three-state lock button below it, and turns touches on the strip
 * into frequency changes and receiver events. Dragging the track moves currentFreq through
 * setFrequency; after release, animateFrequency keeps it moving with a decaying velocity and then
 * snaps it to the nearest note of the active mapping. Each draw rebuilds the marker pool when the
 * active mapping changes, moves markers between unusedNotes and activeNotes under the unusedNotes
 * monitor, and places them by their octave distance from the centre. init must run before
 * updateCoords, which needs the context, and updateCoords before draw, which needs the layout
 * rectangles and bitmaps.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DLList;
import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.EventReceiverList;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;

import java.lang.ref.WeakReference;

public class RightHandBarView extends SimpleNativeView implements DspParams.NotificationReceiver {

    /**
     * Half-width of the visible window in octaves; being static, every instance shares it, and
     * draw replaces it with 2.1 times the active mapping's largest octave gap.
     */
    private static float octaveSpan = 0.15f;
    /**
     * Static visibility flag shared by all instances; read from app_config index 11 in init and
     * onParamChanged, and cleared by updateCoords when the view is 5 pixels wide or narrower.
     */
    private static boolean showThisView = true;
    private boolean touchActive;

    private CoordsManager coords = new CoordsManager();
    private CoordsManager.Coord centerCoord = coords.newCoord();
    private CoordsManager.Coord topCoord = coords.newCoord();
    private CoordsManager.Coord bottomCoord = coords.newCoord();

    /**
     * Lock mode cycled 0, 1, 2 by the bottom button; in mode 0 setPosition may move the track and
     * the unlocked bitmap is drawn, while modes 1 and 2 draw the locked bitmap on a white or green
     * backing.
     */
    private int displayMode = 0;
    private boolean tunerEnabled = false;
    private Bitmap[] tunerButtonBitmaps = new Bitmap[2];
    private Bitmap[] lockBitmaps = new Bitmap[2];
    private boolean dragging;
    /**
     * Starts true and is cleared by the first animateFrequency pass that runs while visible; while
     * set, setFrequency applies even changes under 0.1% and animateFrequency snaps straight to a
     * note.
     */
    boolean forceUpdate = true;
    private float lastX;
    private float lastY;
    private int viewWidth = 0;
    private float trackLength;
    private float inverseHeight;
    private long lastFrameTime, lastTouchTime;
    private float lastTouchY;
    private CoordsManager.Coord tunerButtonTopLeft = coords.newCoord();
    private CoordsManager.Coord tunerButtonBottomRight = coords.newCoord();
    private CoordsManager.Coord lockTopLeft = coords.newCoord();
    private CoordsManager.Coord lockBottomRight = coords.newCoord();
    private RectF trackRect = new RectF(0, 0, 0, 0);

    float minFreq;
    float maxFreq;
    float currentFreq = 440f;
    /**
     * Initial window: 440 * 2^-0.15 is about 396.6 Hz and 440 * 2^0.15 about 488.2 Hz.
     */
    float lowFreq = (float) (currentFreq * Math.pow(2, -octaveSpan));
    float highFreq = (float) (currentFreq * Math.pow(2, octaveSpan));
    private FreqToNoteDataTypes.FreqToNoteDataShell dataShell = null;
    /**
     * Pixels per octave of offset, inverseSpan times the track height, so a marker 2 * octaveSpan
     * octaves above the window's lower edge lands at the track bottom; recomputed in updateCoords
     * and on a mapping change.
     */
    private float pixelScale;
    /**
     * Reciprocal of the full window width in octaves; with the initial span this is 1 / 0.3, about
     * 3.33.
     */
    private float inverseSpan = (float) (1.0 / (octaveSpan - -octaveSpan));
    private boolean needsRefresh = true;
    /**
     * Last mapping seen by draw; a different active mapping, or this being emptied by the notif
     * parameter, makes the next draw rebuild the markers.
     */
    private WeakReference<FreqToNoteMapping> mappingRef =
        new WeakReference<FreqToNoteMapping>(null);

    /**
     * Marker pool: unusedNotes holds idle markers and activeNotes holds markers that draw keeps in
     * ascending note index; both lists are only reshaped while holding the unusedNotes monitor.
     */
    private DLList unusedNotes = new DLList();
    private DLList activeNotes = new DLList();
    private NoteRenderer noteRenderer;

    WeakReference<Context> contextRef = new WeakReference<Context>(null);

    final int[] tunerButtonResIds = {
            R.drawable.tuner_button,
            R.drawable.notuner_button
    };
    final int[] noTunerButtonResIds = {
            R.drawable.notuner_button,
            R.drawable.notuner_button
    };

    /**
     * Fling speed in track heights per millisecond, written by touch moves and decayed by
     * animateFrequency, both under this object's monitor.
     */
    private float dragVelocity = 0.0f;
    private Paint fillPaint;
    /**
     * Set by setPosition and by releasing a drag inside the track; while set, animateFrequency
     * keeps advancing the fling.
     */
    private boolean needsRedraw = false;

	private FreqToNoteDataTypes.FreqToNoteData noteData = null;
	private int noteIndex;
	private Paint shadowTextPaint;
	private Paint centerTextPaint;
	private EventReceiverList eventReceivers;

    /**
     * One pooled note label whose list node carries the marker itself, so it can move between the
     * two pools. Only a non-null renderer gives it a renderer instance and note data, which its
     * other methods need.
     */
    private static class NoteMarker {
        int noteIndex;
        DLList.ListNode listNode = new DLList.ListNode(this);
        NoteRenderer.NoteRendererInstance rendererInstance;
        FreqToNoteDataTypes.FreqToNoteData noteData;

        public NoteMarker(NoteRenderer renderer, Typeface typeface, FreqToNoteMapping mapping) {
            if(null != renderer) {
                rendererInstance = renderer.createInstance();
                rendererInstance.setColor(0xFFFFFFFF);
                noteData = new FreqToNoteDataTypes.FreqToNoteData();
            }
        }

        public float getFrequency() {
            return (float) noteData.getFrequency();
        }

        /**
         * Re-labels a recycled marker: lays out the renderer instance for the new index, then
         * stores the frequency that draw places it by.
         */
        public void updateNote(float newFrequency, int newIndex) {
            noteIndex = newIndex;
            rendererInstance.layout(noteIndex, false);
            noteData.setFrequency(newFrequency);
            noteData.setIndex(noteIndex);
        }

        public int getNoteIndex() {
            return noteIndex;
        }

        /**
         * Drops its references and detaches its node; clear takes each marker off its list before
         * calling this.
         */
        public void release() {
            noteData = null;
            rendererInstance = null;
            listNode.release();
        }

    }

    /**
     * Walks note indices from firstIndex up to lastIndex, or down when forward is false, taking a
     * marker from unusedNotes for each and appending or prepending it so activeNotes stays in
     * ascending index order. The walk stops at the first index the mapping cannot fill; once the
     * pool is empty, the remaining indices pass without markers. dataShell must already exist,
     * which draw ensures before any call.
     */
    private void addNotesInRange(int firstIndex, int lastIndex, boolean forward) {
        int indexBound = forward ? lastIndex : firstIndex;
        int index = forward ? firstIndex : lastIndex;

        boolean done = false;
        FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();
	    if (null == mapping) {
		    return;
	    }
        DLList.ListNode listNode;
        while (false == done &&
                ((forward && index <= indexBound) ||
                        (false == forward && index >= indexBound))) {
            if (mapping.fillShell(index, dataShell, true)) {
                float frequency = (float) dataShell.getFrequency();
                listNode = unusedNotes.removeFirst();
                if (null != listNode) {
                    NoteMarker marker = (NoteMarker) listNode.value;
                    marker.updateNote(frequency, index);
                    if (forward) {
                        activeNotes.addLast(listNode);
                    } else {
                        activeNotes.addFirst(listNode);
                    }
                }
            } else {
                done = true;
            }
            index += forward ? 1 : -1;
        }
    }

    /**
     * Resets both pools and the renderer for a new mapping, sizes the renderer to the track
     * rectangle and creates at most 20 markers, so an 88-note mapping still gets 20 and a 12-note
     * one gets 12. It reads the frequency limits from the first and last index and centres on 440
     * Hz when that lies strictly inside them, otherwise on the note at half the maximum index.
     */
    private void initWithMapping(FreqToNoteMapping mapping) {
		DaTunaViewSurface.getInstance();
	    LayoutParams layoutParams = LayoutParams.getInstance();
		Typeface font = layoutParams.typeface;

        final int MAX_NOTE_COUNT = 20;
        int noteCount = mapping.size();
        noteCount = noteCount > MAX_NOTE_COUNT ? MAX_NOTE_COUNT : noteCount;

        synchronized (unusedNotes) {
            unusedNotes.clear();
            activeNotes.clear();

            if(noteRenderer == null) {
                noteRenderer = new NoteRenderer(font);
            } else {
                noteRenderer.clearInstances();
            }
            noteRenderer.relayout();
            // Adding 0.5 before the int cast rounds the positive sizes to the nearest pixel, so
            // 199.6 becomes 200.
            noteRenderer.updateSize((int) (trackRect.width() + 0.5), (int) (trackRect.height() + 0.5),
                    true);

            for (int i = 0; i < noteCount; ++i) {
                NoteMarker noteMarker = new NoteMarker(noteRenderer, font, mapping);
                unusedNotes.addLast(noteMarker.listNode);
            }
            minFreq = (float) mapping.frequencyOf(0);
            maxFreq = (float) mapping.frequencyOf(mapping.getMaxIndex());
            if (440f > minFreq && 440f < maxFreq) {
                setFrequency(440f);
            } else {
                setFrequency((float) mapping.frequencyOf(mapping.getMaxIndex() / 2));
            }
        }
    }

    /**
     * Clamps the request to [minFreq, maxFreq] and applies it only when it differs from the
     * current centre by at least 0.1% or forceUpdate is set: from 440 Hz, 440.3 gives a ratio near
     * 0.00068 and is ignored, while 440.5 gives near 0.00114 and is applied. The window is then
     * rebuilt around the new centre and clipped to the mapping limits, so near either end it
     * becomes lopsided. Returns whether the change was applied.
     */
    private synchronized boolean setFrequency(float frequency) {
        boolean result = false;
        if (frequency < minFreq) {
            frequency = minFreq;
        } else if (frequency > maxFreq) {
            frequency = maxFreq;
        }
        float ratio = Math.abs(currentFreq - frequency) / currentFreq;
        double ratioSensitivity = 0.001;
        if (true == forceUpdate || ratio >= ratioSensitivity) {
            currentFreq = frequency;
            lowFreq = (float) (currentFreq * Math.pow(2, -octaveSpan));
            highFreq = (float) (currentFreq * Math.pow(2, octaveSpan));
            lowFreq = Math.max(minFreq, lowFreq);
            highFreq = Math.min(maxFreq, highFreq);
            notifyRangeChanged();
            result = true;
        }
        return result;
    }

    private void notifyRangeChanged() {
    }

    /**
     * Releases bitmaps, paints and every pooled marker. eventReceivers must exist, so init has to
     * have run; init does not recreate the note lists or trackRect, so the view cannot be laid out
     * or drawn again afterwards.
     */
    @Override
    public void clear() {
        eventReceivers.clear();
        noteData = null;
        shadowTextPaint = null;
        fillPaint = null;
        centerTextPaint = null;
	    trackRect = null;
        eventReceivers = null;
        for (int i = 0; i < lockBitmaps.length; ++i) {
            if (lockBitmaps[i] != null) {
                lockBitmaps[i].recycle();
                lockBitmaps[i] = null;
            }
            if (tunerButtonBitmaps[i] != null) {
                tunerButtonBitmaps[i].recycle();
                tunerButtonBitmaps[i] = null;
            }
        }

        // Each marker is unlinked and released before the lists are dropped, under the same
        // monitor draw uses.
        synchronized(unusedNotes) {
            int count = activeNotes.size();
            for (; count > 0; --count) {
                NoteMarker marker = (NoteMarker) activeNotes.removeFirst().value;
                marker.release();
            }
            count = unusedNotes.size();
            for (; count > 0; --count) {
                NoteMarker marker = (NoteMarker) unusedNotes.removeFirst().value;
                marker.release();
            }
            unusedNotes.clear();
            activeNotes.clear();
        }
        activeNotes = null;
        unusedNotes = null;
    }

		/**
		 * Stores the position and note index on any change of x or y and flags a redraw. Only
		 * while no drag is in progress and displayMode is 0 is y also passed to setFrequency as
		 * the new centre.
		 */
		public void setPosition(float x, float y, int noteIndex) {
	    if (!showThisView) {
		    return;
	    }
	    if ( lastX != x || lastY != y) {
		    lastX = x;
		    lastY = y;
		    this.noteIndex = noteIndex;

		    if (true != dragging && displayMode == 0) {
			    setFrequency(lastY);
		    }
		    needsRedraw = true;
	    }
    }

    @Override
    public void update(long uptimeMillis) {
        animateFrequency(uptimeMillis);
    }

    @Override
    public void draw(Canvas canvas, long uptimeMillis) {

	    // A hidden view is measured at width 2, so it stops here before touching the layout.
	    if (viewWidth <= 4) {
		    return;
	    }
	    // A non-positive centre falls back to 440 Hz so the log2 placement below divides by a
	    // positive value.
	    float frequency = currentFreq <= 0 ? 440f : currentFreq;

	    try {
		    if (false == showThisView) {
			    return;
		    }

			FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();
		    // A new active mapping rebuilds the window: a largest octave gap of 0.1 gives an
		    // octaveSpan of 0.21, a window 0.42 octaves wide. pixelScale reads trackRect, so
		    // updateCoords must have run first.
		    if (null != mapping && mapping != mappingRef.get()) {
			    mappingRef = new WeakReference<FreqToNoteMapping>(mapping);
                octaveSpan = (float) mapping.maxOctaveGap() * 2.1f;
			    lowFreq = (float) (frequency * Math.pow(2, -octaveSpan));
			    highFreq = (float) (frequency * Math.pow(2, octaveSpan));
                inverseSpan = (float) (1.0 / (octaveSpan - -octaveSpan));
				pixelScale = inverseSpan * trackRect.height();
			    // Created before the marker pass below, which fills notes through it in
			    // addNotesInRange.
			    dataShell = new FreqToNoteDataTypes.FreqToNoteDataShell();
			    initWithMapping(mapping);
			    needsRefresh = true;
		    }
		    if (frequency > 0 && (needsRefresh || 0 != frequency)) {
			    needsRefresh = false;
			    synchronized (unusedNotes) {
				    // One extra index on each side keeps markers that are just entering the
				    // window; the bounds are then clamped to the mapping's index range.
				    int lowIndex = mapping.findEntry(lowFreq, null);
				    --lowIndex;
				    int highIndex = mapping.findEntry(highFreq, null);
				    ++highIndex;
				    lowIndex = Math.max(0, lowIndex);
				    highIndex = Math.min(mapping.getMaxIndex(), highIndex);

				    DLList.ListNode listNode = activeNotes.first();
				    DLList.ListNode listSentinel = activeNotes.sentinel();
				    int smallestIndex = 10000000;
				    int largestIndex = -1;
				    int noteIndex = -1;
				    NoteMarker marker;
				    // Drop markers that left the visible index range and note the covered span
				    while (listNode != listSentinel) {
					    marker = (NoteMarker) listNode.value;
					    DLList.ListNode nextNode = listNode.next;
					    noteIndex = marker.getNoteIndex();
					    if (noteIndex >= lowIndex && noteIndex <= highIndex) {
						    if (noteIndex < smallestIndex) {
							    smallestIndex = noteIndex;
						    }
						    if (noteIndex > largestIndex) {
							    largestIndex = noteIndex;
						    }
					    } else {
						    listNode.unlink();
						    unusedNotes.addLast(listNode);
					    }
					    listNode = nextNode;
				    }
				    // With no marker kept, the whole range is filled upward, but only when it
				    // spans more than one index. Otherwise the gaps are filled outward: with
				    // markers 10 to 14 kept and a new range of 8 to 16, indices 9 then 8 are
				    // prepended and 15 then 16 appended.
				    if (largestIndex < 0) {
					    if (lowIndex < highIndex) {
						    addNotesInRange(lowIndex, highIndex, true);
					    }
				    } else {
					    if (lowIndex < smallestIndex) {
						    addNotesInRange(lowIndex, smallestIndex - 1, false);
					    }
					    if (highIndex > largestIndex) {
						    addNotesInRange(largestIndex + 1, highIndex, true);
					    }
				    }
			    }
			    // Each marker is taken off the front and put back at the end, so after count steps
			    // the list order is unchanged. A marker is drawn only if its frequency lies in the
			    // window and its position falls on the track.
			    synchronized (unusedNotes) {
				    int count = activeNotes.size();
				    float lowBound = 0.44444445f * trackLength;
				    float highBound = 0.5555556f * trackLength;

				    NoteMarker marker;
				    float markerFrequency;
				    float inverseIntervalLength = (float) (1.0 / frequency);
				    float indexDelta;
				    for (int k = 0; k < count; ++k) {
						try {
							DLList.ListNode listNode = activeNotes.removeFirst();
							marker = (NoteMarker) listNode.value;
							if (null != marker) {
								markerFrequency = marker.getFrequency();
						        if (markerFrequency >= lowFreq && markerFrequency <= highFreq) {
							        // indexDelta is the marker's octave offset from the centre
							        // plus octaveSpan: the centre frequency lands at half the
							        // track height, one octaveSpan below at 0 and one above at the
							        // full height, so higher notes sit lower on the track.
							        indexDelta = octaveSpan + (float) HelperMath.log2(
									        markerFrequency * inverseIntervalLength);

							        float cursorY = indexDelta * pixelScale;
							        if (cursorY >= 0 && cursorY <= trackLength) {
										// Markers within the middle ninth of the track are drawn
										// opaque white and the rest grey; on an 800-pixel track
										// that band runs from about 355.6 to 444.4.
										if (cursorY > lowBound && cursorY < highBound) {
											marker.rendererInstance.setColor(0xffffffff);
										} else {
											marker.rendererInstance.setColor(0xff888888);
										}
										marker.rendererInstance.draw(canvas, centerCoord.absoluteX,
										                             cursorY + topCoord.absoluteY);
							        }
						        }
						        activeNotes.addLast(marker.listNode);
					        }
				        } catch (Exception e) {
                            DbgLog.reportError("RightHandBarView", "Exception caught when rendering.", e);
                        }
			        }
		        }
		    }

		    // Each button is drawn over a backing rectangle inset by one pixel whose colour shows
		    // the state: dark grey with the second bitmap when the tuner is off, white with the
		    // first when it is on. The paint's original colour is put back at the end.
		    int oldColor = fillPaint.getColor();
		    Bitmap buttonToDraw;
		    if (!tunerEnabled) {
		        fillPaint.setColor(0xff444444);
		        buttonToDraw = tunerButtonBitmaps[1];
	        } else {
		        fillPaint.setColor(0xffffffff);
		        buttonToDraw = tunerButtonBitmaps[0];
	        }
	        if (null != buttonToDraw) {
		        canvas.drawRect(tunerButtonTopLeft.absoluteX + 1,
				        tunerButtonTopLeft.absoluteY + 1,
				        tunerButtonBottomRight.absoluteX - 1,
				        tunerButtonBottomRight.absoluteY - 1, fillPaint);
		        canvas.drawBitmap(buttonToDraw, tunerButtonTopLeft.absoluteX,
		                          tunerButtonTopLeft.absoluteY, fillPaint);
	        }
	        // Mode 0 uses a dark grey backing, mode 1 white with the locked bitmap, and any other
	        // mode green with the locked bitmap.
	        if (displayMode == 0) {
	            fillPaint.setColor(0xff444444);
	            buttonToDraw = lockBitmaps[0]; // unlocked
	        } else if (displayMode == 1) {
	            fillPaint.setColor(0xffffffff);
	            buttonToDraw = lockBitmaps[1];
	        } else {
		        fillPaint.setColor(0xff00ff00);
		        buttonToDraw = lockBitmaps[1];
	        }
	        if (null != buttonToDraw) {
		        canvas.drawRect(lockTopLeft.absoluteX + 1, lockTopLeft.absoluteY + 1,
				        lockBottomRight.absoluteX - 1, lockBottomRight.absoluteY - 1, fillPaint);
		        canvas.drawBitmap(buttonToDraw, lockTopLeft.absoluteX,
		                          lockTopLeft.absoluteY, fillPaint);
	        }
	        fillPaint.setColor(oldColor);
	    }
	    catch (Exception e) {
	        DbgLog.reportError("RightHandBarView", "Error " + e + " while drawing!", e);
	    }
    }

    /**
     * A hidden view reports width 2, which draw (4 or less) and updateCoords (5 or less) both
     * treat as hidden.
     */
    @Override
    public void setMeasurements(Measurements measurements) {
        if (!showThisView) {
            measurements.width = 2;
        }
    }

    /**
     * Keeps only a weak reference to the context, builds the paints, applies the layout typeface
     * to the text paints and subscribes to app_state, app_config index 11, temperament index 3 and
     * notif index 0. If the visibility value cannot be read, the static flag keeps its previous
     * value.
     */
    @Override
    public void init(DspParams params, Context context) {

        contextRef = new WeakReference<Context>(context);
		eventReceivers = new EventReceiverList(DaTunaTuner.getInstance().getDspParams(),
		                                       1073741824);
	    fillPaint = new Paint();
	    fillPaint.setAntiAlias(true);
	    fillPaint.setColor(0xff888888);
	    fillPaint.setTextAlign(Paint.Align.LEFT);
	    fillPaint.setTextSize(32);
	    centerTextPaint = new Paint();
	    centerTextPaint.setAntiAlias(false);
	    centerTextPaint.setColor(0xffffffff);
	    centerTextPaint.setTextAlign(Paint.Align.CENTER);
	    centerTextPaint.setTextSize(32);
	    shadowTextPaint = new Paint();
	    shadowTextPaint.setAntiAlias(false);
	    shadowTextPaint.setColor(0xff000000);
	    shadowTextPaint.setTextAlign(Paint.Align.LEFT);
	    shadowTextPaint.setTextSize(32);
	    DaTunaViewSurface.getInstance();
		Typeface font = LayoutParams.getInstance().typeface;
		if (null != font) {
			try {
				shadowTextPaint.setTypeface(font);
				centerTextPaint.setTypeface(font);
			} catch (Exception e) {
				DbgLog.reportError("RightHandBarView", "Could not set font", e);
			}
		}
	    params.registerAll("app_state", this);

	    DspParams.KeySpec key = new DspParams.KeySpec("app_config", 11);
	    params.register(key, this);
		try {
			showThisView = (0 != params.getIntValue(key));
		}
		catch (Exception e) {
			DbgLog.reportError("RightHandBarView", "Could not get mShowThisView", e);
		}
        params.register(new DspParams.KeySpec("temperament", 3), this);
        params.register(new DspParams.KeySpec("notif", 0), this);
    }

    /**
     * An app_state value of 5 switches the tuner off and resets the lock mode, dispatching event 3
     * and event 1 only for the parts that were on. A change of app_config index 11 updates
     * visibility and restarts the animation clock. A notif index 0 change forgets the cached
     * mapping, so the next draw rebuilds the markers even if the same mapping is still active.
     */
    @Override
    public void onParamChanged(DspParams params, DspParams.DspParam dspParam) {
        if (dspParam.getKey().equals("app_state")) {
            switch (dspParam.value.getIntValue()) {
                case 5: {
                    EventReceiverList receiverList = eventReceivers;
                    if (tunerEnabled) {
                        tunerEnabled = false;
                        if (null != receiverList) {
                            receiverList
                                    .dispatch(3, 0, 0, 0);
                        }
                    }
                    if (displayMode != 0) {
                        displayMode = 0;
                        if (null != receiverList) {
                            receiverList
                                    .dispatch(1, 0, 0, 0);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (dspParam.getKey().equals("app_config")) {
	        switch (dspParam.index) {
	            case 11: {
	                boolean logicalValue = 0 != dspParam.value.getIntValue();
	                if (showThisView != logicalValue) {
	                    lastFrameTime = SystemClock.uptimeMillis();
	                    showThisView = logicalValue;
	                }
	            }
	            default: {
	                break;
	            }
	        }
        } else if (dspParam.getKey().equals("temperament")) {
            switch (dspParam.index) {
                case 1:
                case 2:
                case 3: {
                    recalculate();
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (dspParam.getKey().equals("notif")) {
            switch (dspParam.index) {
                case 0: {
                    mappingRef = new WeakReference<FreqToNoteMapping>(null);
                    recalculate();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    public void addEventReceiver(EventReceiverList.EventReceiver receiver) {
	    eventReceivers.addReceiver(receiver);
    }

    /**
     * Handles an event only when both the event's x and touchX fall within the tuner button's
     * horizontal extent, returning true for each event it handles. Moves and releases are ignored
     * unless a press was accepted first.
     */
    @Override
    public boolean onTouch2(float touchX, float touchY, MotionEvent motionEvent) {
	    boolean result = false;

	    int action = motionEvent.getAction();
	    float x = motionEvent.getX();
	    float y = motionEvent.getY();
	    if (showThisView &&
			    true != (x < tunerButtonTopLeft.absoluteX ||
			             x > tunerButtonBottomRight.absoluteX) &&
	         true != (touchX < tunerButtonTopLeft.absoluteX ||
	                 touchX > tunerButtonBottomRight.absoluteX)) {
		    long ourUptimeMillis = SystemClock.uptimeMillis();
		    long ourDeltaT = ourUptimeMillis - lastTouchTime;
		    // Every handled event pauses the fling; only a release below the tuner button and
		    // above the lock button's bottom edge sets it again, so the last drag velocity carries
		    // on.
		    needsRedraw = false;
		    if (action == MotionEvent.ACTION_DOWN) {
			    touchActive = true;
			    // Top button toggles the tuner, the middle area starts a drag,
			    // the bottom button cycles the lock mode.
			    if (y <= tunerButtonBottomRight.absoluteY) {
				    tunerEnabled = !tunerEnabled;
				    // Turning the tuner on from mode 0 first locks to mode 1 and reports it with
				    // event 0, then sends event 2 with the current note index; turning it off
				    // sends event 3.
				    if (tunerEnabled) {
					    if (displayMode == 0) {
						    displayMode = 1;
						    eventReceivers.dispatch(0,
						                            noteIndex, 0,
				                                    displayMode);
					    }
					    eventReceivers.dispatch(2, noteIndex, 0, 0);
				    } else {
					    eventReceivers.dispatch(3, 0, 0, 0);
				    }
			    } else if (y < lockTopLeft.absoluteY) {
				    dragging = true;
				    dragVelocity = 0f;
			    } else {
				    // Cycles 0, 1, 2, 0; returning to 0 also switches the tuner off, sending event
				    // 3 before event 1.
				    displayMode = (displayMode + 1) % 3;
				    if (displayMode != 0) {
					    eventReceivers.dispatch(0,
					                            noteIndex, 0,
					                            displayMode);
				    } else {
					    if (tunerEnabled) {
						    tunerEnabled = false;
						    eventReceivers
								    .dispatch(3, 0, 0, 0);
					    }
					    eventReceivers.dispatch(1, 0, 0, 0);
				    }
			    }

		    } else {
			    if (!touchActive) {
				    return false;
			    }
			    if (action == MotionEvent.ACTION_UP) {
				    touchActive = false;

				    if (y <= tunerButtonBottomRight.absoluteY) {
					    needsRedraw = false;
				    } else {
					    needsRedraw = y < lockBottomRight.absoluteY;
				    }
			    }
			    else if ( action == MotionEvent.ACTION_MOVE) {
				    // Positive when the finger moves up the screen.
				    float dY = lastTouchY - y;
				    if ( y <= tunerButtonBottomRight.absoluteY) {
				    }
				    else if ( y  <= lockBottomRight.absoluteY) {
					    if (dragging)
					    {
						    // Moves the centre in proportion to the finger travel as a share of
						    // the track height: on a 400-pixel track with a 100 Hz window, moving
						    // 40 pixels up adds 10 Hz, then the result is clamped to the mapping
						    // limits.
						    float deltaFreq = dY * inverseHeight * (highFreq - lowFreq);
						    deltaFreq += currentFreq;
						    deltaFreq = Math.min(maxFreq, deltaFreq);
						    deltaFreq = Math.max(minFreq, deltaFreq);
						    setFrequency(deltaFreq);
						    synchronized (this) {
							    // Velocity is in track heights per ms. It is zeroed at or below
							    // 0.0002, or when it is NaN (no movement within the same ms), and
							    // clamped to ±0.0025.
							    dragVelocity = dY * inverseHeight / ourDeltaT;
							    float velocityAbs = Math.abs(dragVelocity);
							    float velocityEps = 0.0002f;
							    if (velocityAbs <= velocityEps || Float.isNaN(velocityAbs)) {
								    dragVelocity = 0;
							    } else {
								    float velocityLimit = 0.0025f;
								    // Example: 40 pixels of a 400-pixel track in 20 ms gives
								    // 0.005, clamped to 0.0025; 1 pixel in 20 ms gives 0.000125
								    // and is zeroed.
								    if (velocityAbs >= velocityLimit) {
									    dragVelocity = dragVelocity < 0 ? -velocityLimit :
									                   velocityLimit;
								    }
							    }
						    }
					    }
				    }
			    }
		    }

		    // Kept for the next move's dY and time step.
		    lastTouchY = y;
		    lastTouchTime = ourUptimeMillis;
		    result = true;
	    }
	    return result;
    }

    /**
     * Lays out the strip: markers are centred at 55% of the width, the track covers 80% of the
     * height around the middle (100 to 900 on a 1000-pixel view), the tuner button is centred in a
     * top band of 18.75% of the height and the lock button in the matching bottom band. A hidden
     * view or one 5 pixels wide or narrower clears the shared visibility flag and returns false.
     */
    @Override
    public boolean updateCoords(Dimensions dims, Measurements measurements, long uptimeMillis) {
        boolean result = false;
        super.updateCoords(dims, measurements, uptimeMillis);
	    int viewHeight = measurements.height;
	    viewWidth = measurements.width;
	    final float heightRatio = 0.40f;
	    final float buttonHeightRatio = 0.1875f;
	    final float buttonWidthRatio = 0.99f;
        if (!showThisView || measurements.width <= 5) {
            showThisView = false;
            return false;
        }

        coords.moveOrigin(dims.left, dims.top);

	    float buttonWidth = buttonWidthRatio * viewWidth;

	    centerCoord.setX(viewWidth * 0.55f);
	    centerCoord.setY(viewHeight * 0.5f);
	    float halfLength = heightRatio * viewHeight;
	    topCoord.setY(centerCoord.getRelativeY() - halfLength);
	    bottomCoord.setY(centerCoord.getRelativeY() + halfLength);
	    trackLength = bottomCoord.absoluteY - topCoord.absoluteY;

        float buttonHeight = buttonHeightRatio * viewHeight;
        // contextRef must hold a context, so init has to run first.
        Resources resources = contextRef.get().getResources();
        for (int i = 0; i < 2; ++i) {
            Bitmap resBitmap = BitmapFactory.decodeResource(resources, tunerButtonResIds[i]);
            float width = resBitmap.getWidth();
            float height = resBitmap.getHeight();
            float widthRatio = buttonWidth / width;
            float heightRatio2 = buttonHeight / height;
            // Each bitmap is fitted into the 99%-wide button box keeping its aspect: a 64 by 64
            // image in a 99 by 187.5 box takes the smaller ratio, about 1.55, and becomes 99 by
            // 99.
            float scaleRatio = widthRatio < heightRatio2 ? widthRatio : heightRatio2;
            float targetWidth = scaleRatio * width;
            float targetHeight = scaleRatio * height;

            float targetX;
            float targetY;

            // The previous scaled copy is recycled before it is replaced, and the decoded source
            // is recycled once scaled.
            if (tunerButtonBitmaps[i] != null) {
                tunerButtonBitmaps[i].recycle();
                tunerButtonBitmaps[i] = null;
            }
            tunerButtonBitmaps[i] = Bitmap.createScaledBitmap(resBitmap,
                                                              Math.round(targetWidth),
                                                              Math.round(targetHeight),
                                                              false);
            resBitmap.recycle();
            // Both loop passes write the same corners, so the hit area follows the second bitmap's
            // scaled size.
            targetX = coords.originX + 0.5f * viewWidth;
            tunerButtonTopLeft.absoluteX = targetX - targetWidth / 2;
            tunerButtonBottomRight.absoluteX = targetX + targetWidth / 2;
            targetY = coords.originY + buttonHeight / 2;
            tunerButtonTopLeft.absoluteY = targetY - targetHeight / 2;
            tunerButtonBottomRight.absoluteY = targetY + targetHeight / 2;
        }

        int[] lockRes = new int[] {
                R.drawable.unlocked,
                R.drawable.locked
        };
        for (int i = 0; i < 2; ++i) {
            Bitmap resBitmap = BitmapFactory.decodeResource(resources, lockRes[i]);
            float width = resBitmap.getWidth();
            float height = resBitmap.getHeight();
            float widthRatio = buttonWidth  / width;
            float heightRatio2 = buttonHeight / height;
            float scaleRatio = widthRatio < heightRatio2 ? widthRatio : heightRatio2;
            float targetWidth = scaleRatio * width;
            float targetHeight = scaleRatio * height;

            float targetX;
            float targetY;
            if (lockBitmaps[i] != null) {
                lockBitmaps[i].recycle();
                lockBitmaps[i] = null;
            }
            lockBitmaps[i] = Bitmap.createScaledBitmap(resBitmap,
                                                       Math.round(targetWidth),
                                                       Math.round(targetHeight),
                                                       false);
            resBitmap.recycle();

            targetX = coords.originX + 0.5f * viewWidth;
            lockTopLeft.absoluteX = targetX - targetWidth / 2;
            lockBottomRight.absoluteX = targetX + targetWidth / 2;

            // The lock button is centred in the bottom band: on a 1000-pixel view with a
            // 187.5-pixel band its centre sits 906.25 pixels below the origin.
            targetY = coords.originY + viewHeight - buttonHeight / 2;
            lockTopLeft.absoluteY = targetY - targetHeight / 2;
            lockBottomRight.absoluteY = targetY + targetHeight / 2;
        }

	    // The track rectangle covers the middle half of the width and runs between the top and
	    // bottom coordinates; its height feeds inverseHeight, pixelScale and the renderer size.
	    float trackWidth = viewWidth / 2f;
	    trackRect.set(coords.originX + trackWidth / 2,
	                  topCoord.absoluteY,
	                  coords.originX + viewWidth - trackWidth / 2,
	                  bottomCoord.absoluteY);
	    inverseHeight = 1 / trackRect.height();
	    needsRefresh = true;
	    pixelScale = inverseSpan * trackRect.height();

        result = true;
        return result;
    }

    public void recalculate() {
	    notifyRangeChanged();
    }

	/**
	 * Advances a fling by one frame while a redraw is pending or forceUpdate is set; otherwise it
	 * only keeps lastFrameTime current so the next step starts short. The step is capped at 100 ms
	 * and the velocity moves toward zero by 0.000001 per ms, so a fling at the 0.0025 limit runs
	 * about 2.3 s before falling under 0.0002.
	 */
	public void animateFrequency(long uptimeMillis) {
		if (!showThisView || !(needsRedraw ||  true == forceUpdate)) {
			lastFrameTime = uptimeMillis;
			return;
		}
		// Masking keeps the low 16 bits of the elapsed milliseconds, so the value is never
		// negative before the 100 ms cap.
		float deltaT = (uptimeMillis - lastFrameTime) & 0xffff;
		deltaT = Math.min(100, deltaT);
		synchronized (this) {
			float verticalExtent = trackRect.height();
			// deltaY works out to dragVelocity * deltaT track heights: 0.0025 over 16 ms is 0.04,
			// which with a 100 Hz window moves the centre 4 Hz.
			float deltaY = dragVelocity * verticalExtent * deltaT;
			deltaY *= inverseHeight;
			float deltaHertz = (highFreq - lowFreq) * deltaY;
			float finalHertz = deltaHertz + currentFreq;
			setFrequency(finalHertz);
			boolean stopped = false;
			// The fling counts as stopped when setFrequency did not reach the target, either
			// because a mapping limit clamped it or because the step was under its 0.1% threshold.
			if (dragVelocity > 0) {
				dragVelocity -= deltaT * 1e-6f;
				if (currentFreq < finalHertz) {
					stopped = true;
				}
			} else {
				dragVelocity += deltaT * 1e-6f;
				if (currentFreq > finalHertz) {
					stopped = true;
				}
			}
			float velocityAbs = Math.abs(dragVelocity);
			// On stopping, or on the first forced pass, the drag state is reset, the centre snaps
			// to the mapping entry found for the current frequency and, when locked, that note
			// index is reported with event 0.
			if ( true == stopped ||
			     velocityAbs < 0.0002f || true == forceUpdate) {
				dragVelocity = 0;
				needsRedraw = false;
				dragging = false;
				FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();
				if (null == noteData && null != mapping) {
					noteData = new FreqToNoteDataTypes.FreqToNoteData();
				}
				if (null != noteData) {
					noteIndex = mapping.findEntry(currentFreq, noteData);
					setFrequency((float) noteData.getFrequency());
					noteData.reset();
					if (displayMode != 0) {
						eventReceivers.dispatch(0,
						                        noteIndex, 0, displayMode);
					}
				}
			}
		}
		forceUpdate = false;
		lastFrameTime = uptimeMillis;
	}

}
