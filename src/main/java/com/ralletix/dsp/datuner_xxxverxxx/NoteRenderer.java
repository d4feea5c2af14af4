/*
 * Draws a note label as three text runs: the note name, a raised accidental symbol and a lowered
 * octave text. The three Paint objects are owned by the renderer and shared by every instance it
 * creates. updateSize sets text sizes from the view height, measures a sample of notes from the
 * active FreqToNoteMapping and rescales the sizes so the widest and tallest sample fits, then
 * visits the weakly held instances. An instance's layout fetches one note by index and stores its
 * extents relative to an anchor, and draw places the runs around the x and y it is given. After
 * release nulls the paints, draw and setColor do nothing.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class NoteRenderer {
    private Paint primaryPaint = null;
    private Paint secondaryPaint = null;
    private Paint tertiaryPaint = null;

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Extents of one laid-out note, in pixels relative to the anchor passed to draw. left is minus
     * half the total width, so the label is centred on x; baselines are offsets below y, and top
     * lies above y. For example, a name 60 wide with a symbol 20 and octave 15 wide gives
     * totalWidth 80 and left -40.
     */
    private static class TextMetrics {
        float totalWidth = 0.0f;
        float mainWidth = 0.0f;
        float secondaryWidth = 0.0f;
        float tertiaryWidth = 0.0f;
        float left = 0.0f;
        float top = 0.0f;
        float mainBaseline = 0.0f;
        float secondaryBaseline = 0.0f;
        float tertiaryBaseline = 0.0f;
    }

    /**
     * One drawable label that keeps its own note data and metrics but uses the outer renderer's
     * shared paints, so its sizes follow whatever updateSize last set; its methods lock on the
     * instance, not the renderer.
     */
    public class NoteRendererInstance {
        private TextMetrics metrics = new TextMetrics();
        private boolean valid = false;

        /**
         * Scratch buffer reused for all three strings; each sum below reads only the prefix just
         * written and stops at 64 characters.
         */
        private float [] charWidths = new float[64];
        /**
         * A first layout with any non-negative index never matches this, so that call always
         * measures.
         */
        private int lastIndex = -1000;
        private FreqToNoteDataTypes.FreqToNoteDataShell noteData;

        private NoteRendererInstance() {
        }

        public void refresh() {
            layout(lastIndex, false);
        }

        /**
         * The paints are shared, so this recolours every instance of the same renderer, not only
         * this one.
         */
        public void setColor(int color) {
            synchronized (this) {
                if (primaryPaint != null) {
                    primaryPaint.setColor(color);
                    tertiaryPaint.setColor(color);
                    secondaryPaint.setColor(color);
                }
            }
        }

        /**
         * Measures the text of a note with the current paints.
         * @param index - index of note to render
         * @param force - measure again even if the index is unchanged
         */
        void layout(int index, boolean force) {
            // Measures only when forced, when the index changed, or when the previous attempt left
            // valid false. With no active mapping, or an index at or above the mapping size, the
            // old metrics and valid flag stay as they were.
            synchronized (this) {
                try {
                    FreqToNoteMapping usingMapping = FreqToNoteMapping.getActiveMapping();
                    if (usingMapping != null) {
                        if (index < usingMapping.size()) {
                            if (force || (index != lastIndex) || !valid) {
                                lastIndex = index;
                                valid = false;

                                if (noteData == null) {
                                    noteData = new FreqToNoteDataTypes.FreqToNoteDataShell();
                                }

                                // valid is already cleared, so when fillShell returns false draw
                                // skips the old text and the next layout tries again.
                                if (usingMapping.fillShell(index, noteData, true)) {
                                    // The widths are built up with +=, so they are zeroed first;
                                    // otherwise a new measurement would add to the previous note's
                                    // widths.
                                    metrics.mainWidth = 0.0f;
                                    metrics.secondaryWidth = 0.0f;
                                    metrics.tertiaryWidth = 0.0f;

                                    String mainStr = noteData.getNoteName();
                                    primaryPaint.getTextWidths(mainStr, charWidths);
                                    int count = Math.min(mainStr.length(), 64);
                                    for (int i = 0; i < count; ++i) {
                                        metrics.mainWidth += charWidths[i];
                                    }

                                    String superStr = noteData.getSymbol();
                                    int superlen = Math.min(superStr.length(), 64);
                                    tertiaryPaint.getTextWidths(superStr, charWidths);
                                    for (int j = 0; j < superlen; ++j) {
                                        metrics.tertiaryWidth += charWidths[j];
                                    }

                                    String substr = noteData.getOctaveText();
                                    int sublen = Math.min(substr.length(), 64);
                                    secondaryPaint.getTextWidths(substr, charWidths);
                                    for (int k = 0; k < sublen; ++k) {
                                        metrics.secondaryWidth += charWidths[k];
                                    }

                                    // The symbol and the octave text start at the same x after the
                                    // name, one above the other, so only the wider of the two adds
                                    // to the total.
                                    float superSubWidth = Math.max(metrics.tertiaryWidth, metrics.secondaryWidth);
                                    metrics.totalWidth = metrics.mainWidth + superSubWidth;

                                    // The name's baseline sits half its text size below y, the
                                    // octave baseline half its own size lower, and the symbol
                                    // baseline on y with its top one symbol size above. With sizes
                                    // 100, 50 and 33, mainBaseline is 50, secondaryBaseline 66.5
                                    // and top -50.
                                    metrics.left = 0.0f - (metrics.totalWidth / 2.0f);
                                    metrics.mainBaseline = 0.0f + (primaryPaint.getTextSize() / 2.0f);
                                    metrics.secondaryBaseline = metrics.mainBaseline + (secondaryPaint.getTextSize() / 2.0f);
                                    metrics.tertiaryBaseline = 0.0f; // top-relative
                                    metrics.top = 0.0f - tertiaryPaint.getTextSize(); // top modified for tertiary/uppermost text

                                    valid = true;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception while fetching or measuring, including the null paints left by
                    // release, makes the instance draw nothing until a later layout succeeds.
                    valid = false;
                }
            }
        }

        public void draw(Canvas canvas, float x, float y) {
            synchronized (this) {
                // release nulls the paints under the renderer's lock, not this one, so each is
                // read once here.
                Paint primary = primaryPaint;
                Paint secondary = secondaryPaint;
                Paint tertiary = tertiaryPaint;
                // Both the octave and the symbol start at left plus mainWidth, which is where the
                // name ends.
                if (valid && primary != null && secondary != null && tertiary != null) {
                    canvas.drawText(noteData.getNoteName(), metrics.left + x, metrics.mainBaseline + y, primary);
                    canvas.drawText(noteData.getOctaveText(), metrics.left + x + metrics.mainWidth, metrics.secondaryBaseline + y, secondary);
                    canvas.drawText(noteData.getSymbol(), metrics.left + x + metrics.mainWidth, metrics.tertiaryBaseline + y, tertiary);
                }
            }
        }
    }

    /**
     * The renderer holds instances only weakly, so it does not keep them alive. This list has its
     * own lock, separate from the renderer's.
     */
    private LinkedList<WeakReference<NoteRendererInstance>> instances = new LinkedList<>();

    /**
     * Sizes 32 and 20 apply until updateSize replaces them. The typeface given here goes only to
     * the name and octave paints; when a mapping is active, updateSize replaces all three
     * typefaces with the mapping's.
     */
    public NoteRenderer(Typeface typeface) {
        // Note name text
        primaryPaint = new Paint();
        primaryPaint.setAntiAlias(true);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setTextAlign(Paint.Align.LEFT);
        primaryPaint.setTextSize(32);

        // Superscript text
        tertiaryPaint = new Paint();
        tertiaryPaint.setAntiAlias(true);
        tertiaryPaint.setColor(Color.WHITE);
        tertiaryPaint.setTextAlign(Paint.Align.LEFT);
        tertiaryPaint.setTextSize(20);

        // Subscript text
        secondaryPaint = new Paint();
        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setColor(Color.WHITE);
        secondaryPaint.setTextAlign(Paint.Align.LEFT);
        secondaryPaint.setTextSize(20);

        if (typeface != null) {
            try {
                primaryPaint.setTypeface(typeface);
                secondaryPaint.setTypeface(typeface);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    // Re-measures every live instance and drops the collected ones
    private void refreshInstances() {
        synchronized (instances) {
            int count = instances.size();
            // Rotates the list exactly once: each live reference is re-appended at the back, so
            // survivors keep their order and cleared ones are dropped.
            while (count-- > 0) {
                WeakReference<NoteRendererInstance> instance = instances.removeFirst();
                NoteRendererInstance deref = instance.get();
                if (deref != null) {
                    deref.refresh();
                    instances.addLast(instance);
                }
            }
        }
    }

    public NoteRendererInstance createInstance() {
        NoteRendererInstance instance = new NoteRendererInstance();
        WeakReference<NoteRendererInstance> reference = new WeakReference<>(instance);
        synchronized (instances) {
            instances.add(reference);
        }
        return instance;
    }

    public void updateSize(int viewWidth, int viewHeight, boolean force) {
        synchronized (this) {
            if (force || (viewWidth != this.viewWidth || viewHeight != this.viewHeight)) {
                this.viewWidth = viewWidth;
                this.viewHeight = viewHeight;
                float scaledSize = viewHeight * 0.5f;

                // Initial paint sizes derived from the height
                primaryPaint.setTextSize(scaledSize);
                tertiaryPaint.setTextSize(scaledSize * 0.5f);
                secondaryPaint.setTextSize(scaledSize * 0.33f);

                FreqToNoteMapping usingMapping = FreqToNoteMapping.getActiveMapping();

                // This measuring instance is built directly rather than through createInstance, so
                // it is never registered and refreshInstances does not visit it.
                NoteRendererInstance dummyInstance = new NoteRendererInstance();
                if (usingMapping != null) {
                    float maxHeight = 0.0f;
                    float maxWidth = 0.0f;
                    int totalNotes = usingMapping.size();

                    // Measure a sample of notes to find the largest extent
                    int stepSize = Math.max(1, totalNotes / 12);
                    // The typefaces are set before measuring so the widths reflect the drawing
                    // fonts. The mapping's secondary typeface goes to the symbol paint and its
                    // tertiary typeface to the octave paint.
                    primaryPaint.setTypeface(usingMapping.getPrimaryTypeface());
                    tertiaryPaint.setTypeface(usingMapping.getSecondaryTypeface());
                    secondaryPaint.setTypeface(usingMapping.getTertiaryTypeface());
                    for (int index = 1; index < totalNotes; index += stepSize) {
                        dummyInstance.layout(index, true);
                        if (dummyInstance.metrics.totalWidth > maxWidth) {
                            maxWidth = dummyInstance.metrics.totalWidth;
                        }
                        float itemHeight = dummyInstance.metrics.secondaryBaseline - dummyInstance.metrics.top;
                        if (itemHeight > maxHeight) {
                            maxHeight = itemHeight;
                        }
                    }

                    // Scale so the largest note fits the view
                    final float maxWidthRatio = 0.95f; // Give it a very small margin
                    final float maxHeightRatio = 0.500f;
                    // For a 400 by 200 view, sizes 100, 50 and 33 give an item height of 66.5 + 50
                    // = 116.5, so the height factor is 0.5 * 200 / 116.5, about 0.86. If the
                    // widest note measures 150, the width factor is 0.95 * 400 / 150, about 2.53.
                    // The smaller factor wins, so the name size becomes about 86.
                    float scaleWidthFactor = maxWidthRatio * viewWidth / maxWidth;
                    float scaleHeightFactor = maxHeightRatio * viewHeight / maxHeight;
                    float scaleFactor = Math.min(scaleWidthFactor, scaleHeightFactor);

                    primaryPaint.setTextSize(scaledSize * scaleFactor);
                    tertiaryPaint.setTextSize(scaledSize * scaleFactor * 0.5f);
                    secondaryPaint.setTextSize(scaledSize * scaleFactor * 0.33f);
                }
                refreshInstances();
            }
        }
    }

    /**
     * Re-runs the full measurement at the stored size, so changed mapping notes or typefaces are
     * picked up. It does nothing until updateSize has stored a positive width and height.
     */
    public synchronized void relayout() {
        if (viewWidth > 0 && viewHeight > 0) {
            updateSize(viewWidth, viewHeight, true);
        }
    }

    /**
     * Nulling the shared paints turns every instance's draw and setColor into no-ops; the weak
     * references are then dropped as well.
     */
    public void release() {
        synchronized (this) {
            primaryPaint = null;
            secondaryPaint = null;
            tertiaryPaint = null;
            clearInstances();
        }
    }

    public void clearInstances() {
        synchronized (instances) {
            instances.clear();
        }
    }
}
