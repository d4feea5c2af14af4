/*
 * Shares drawing settings across the app and lays out a surface of seven native views. A single
 * lazily created instance holds the LCD typeface and a list of weak references to registered
 * paints, so setColor can recolour every paint still alive while paints no longer in use drop out.
 * layoutViews sizes the views as fractions of the frame in four passes. The full-frame view and
 * the side columns come first, then the top and bottom bars between the columns, then a bar above
 * the bottom one, and finally the centre view in the space left. Each view is handed its
 * measurements, and its inclusive edges are written back into its dimensions entry.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class LayoutParams {
    /* Static members */
    public static boolean enabled = false;
    private static volatile LayoutParams instance = null;
    
    public static double defaultSize = 15;
    
    /**
     * Static, so all callers share one paint; the constructor configures it and registers it first
     * in paintRefs.
     */
    public static Paint sharedPaint = new Paint();
    public static int paintColor = 0xff0000ff;
    
    private static Object instanceLock = new Object();
    
    public Typeface typeface;
    
    public static int borderWidth = 2; 
    
    /**
     * Fractions of the frame: bottomHeight, topHeight and lowerHeight are fractions of its height,
     * and leftWidth and rightWidth are fractions of its width.
     */
    public static class Ratio {
        public float bottomHeight;
        public float rightWidth;
        public float topHeight;
        public float leftWidth;
        public float lowerHeight;
        
        public Ratio(float bottomHeight, float rightWidth, float topHeight, float leftWidth, float lowerHeight) {
            this.bottomHeight = bottomHeight;
            this.rightWidth = rightWidth;
            this.topHeight = topHeight;
            this.leftWidth = leftWidth;
            this.lowerHeight = lowerHeight;
        }
    }
    
    private static final Ratio ratioSet1 = new Ratio(0.16f, 0.1f, 0.1f, 0.1f, 0.1f);
    private static final Ratio ratioSet2 = new Ratio(0.16f, 0.10f, 0.1f, 0.1f, 0.1f);
    private static final Ratio ratioSet3 = new Ratio(0.1f, 0.15f, 0.1f, 0.15f, 0.125f);
    private static final Ratio ratioSet4 = new Ratio(0.1f, 0.15f, 0.1f, 0.15f, 0.125f);
    
    /**
     * Portrait frames get ratioSet4 and landscape frames ratioSet2, whichever branch of the switch
     * runs.
     */
    public static Ratio ratioFor(boolean verticalMode) {
        Ratio ratio = ratioSet4;

        if (verticalMode) {
            switch (1) {
                case 0:
                    ratio = ratioSet4;
                    break;
                case 1:
                    ratio = ratioSet4;
                    break;
                default:
                    break;
            }
        } else {
            switch (1) {
                case 0:
                    ratio = ratioSet2;
                    break;
                case 1:
                    ratio = ratioSet2;
                    break;
                default:
                    ratio = ratioSet2;
                    break;
            }
        }

        return ratio;
    }
    
    /* Get instance */
    public static LayoutParams getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new LayoutParams();
                }
            }
        }
        return instance;
    }
    
    /**
     * Places a box of the measured size with its top-left corner at (x, y). Right and bottom are
     * inclusive, so an 80-wide box at x 0 ends at x 79.
     */
    private static void fillDimensions(int x, int y, SimpleNativeView.Measurements m, SimpleNativeView.Dimensions d) {
        d.left = x;
        d.top = y;
        d.right = d.left + m.width - 1;
        d.bottom = d.top + m.height - 1;
    }
    
    /**
     * Passes must run in order because later views read earlier results: the bars read the column
     * widths and dimensions[2].right, bar 6 reads dimensions[4].top, and view 1 reads all of them.
     * Only the first seven entries are used, and view 1 reads entries 2 to 6, so the arrays need
     * seven entries for it to be placed.
     */
    public static void layoutViews(DaTunaViewSurface container, SimpleNativeView.Dimensions[] dimensions, SimpleNativeView.Measurements[] measurements, int width, int height) {
        int size = Math.min(dimensions.length, measurements.length);
        
        size = Math.min(size, 7);
        
        boolean layoutDone[] = new boolean[size];
        
        // A square frame counts as landscape.
        boolean verticalMode = width < height;
        
        Ratio ratio = ratioFor(verticalMode);
        
        /* Views depend on the ones placed in earlier passes */
        for (int j = 0; j < 4; j++) {
            
            for (int i = 0; i < size; i++) {
                SimpleNativeView.Dimensions dimension = dimensions[i];
                SimpleNativeView.Measurements measurement = measurements[i];
                
                switch(i) {
                case 0:
                    if (j == 0) {
                        /* Covers the whole frame. */
                        measurement.width = width;
                        measurement.height = height;
                        container.getView(i).setMeasurements(measurement);
                        fillDimensions(0, 0, measurement, dimension);
                        layoutDone[i] = true;
                    }
                    break;
                case 1:
                    if (j == 3) {
                        /* Fills the space left between the other views. */ 
                        // For example, in an 800x480 landscape frame: the columns are 80 wide
                        // each, so the centre is 640 wide. The bars are 77, 48 and 48 high, so the
                        // centre is 307 high.
                        measurement.width = width - measurements[2].width - measurements[3].width;
                        measurement.height = height - measurements[4].height - measurements[5].height - measurements[6].height;
                        container.getView(i).setMeasurements(measurement);
                        // Starts just right of the left column and just below the top bar.
                        fillDimensions(dimensions[2].right+1, dimensions[5].bottom+1, measurement, dimension);
                        layoutDone[i] = true;
                    }
                    break;
                case 2:
                    if (j == 0) {
                        /* Left column. */
                        measurement.width = Math.round(ratio.leftWidth * width);
                        measurement.height = height;
                        container.getView(i).setMeasurements(measurement);
                        fillDimensions(0, 0, measurement, dimension);
                        layoutDone[i] = true;
                    }
                    break;
                case 3:
                    if (j == 0) {
                        /* Right column. */
                        measurement.width = Math.round(ratio.rightWidth * width);
                        measurement.height = height;
                        container.getView(i).setMeasurements(measurement);
                        // The column starts at width minus its width minus 1, so an 80-wide column
                        // in an 800-wide frame starts at x 719.
                        fillDimensions(width - measurement.width - 1, 0, measurement, dimension);
                        layoutDone[i] = true;
                    }
                    break;
                case 4:
                    if (j == 1) {
                        /* Bottom bar between the columns. */
                        measurement.width = width - measurements[2].width - measurements[3].width;
                        measurement.height = Math.round(ratio.bottomHeight * height);
                        container.getView(i).setMeasurements(measurement);
                        fillDimensions(dimensions[2].right + 1, height - measurement.height - 1, measurement, dimension);
                        layoutDone[i] = true;
                    }
                    break;
                case 5:
                    if (j == 1) {
                        /* Top bar between the columns. */
                        measurement.width = width - measurements[2].width - measurements[3].width;
                        measurement.height = Math.round(ratio.topHeight * height);
                        container.getView(i).setMeasurements(measurement);
                        fillDimensions(dimensions[2].right + 1, 0, measurement, dimension);
                        layoutDone[i] = true;
                    }
                    break;
                case 6:
                    if (j == 2) {
                        /* Bar just above the bottom bar. */
                        measurement.width = width - measurements[2].width - measurements[3].width;
                        measurement.height = Math.round(ratio.lowerHeight * height);
                        container.getView(i).setMeasurements(measurement);
                        fillDimensions(dimensions[2].right + 1, dimensions[4].top - measurement.height - 1, measurement, dimension);
                        layoutDone[i] = true;
                    }
                    break;
                }
            }
        }
    }
    
    /* Constructor */
    private LayoutParams() {
        
        // Field initialisers run before the constructor body, so paintLock and paintRefs already
        // exist here although they are declared further down.
        WeakReference<Paint> paintRef = new WeakReference<Paint>(sharedPaint);
        
        /* Synchronize paint access */
        synchronized (paintLock) {
            sharedPaint.setAntiAlias(true);
            sharedPaint.setColor(paintColor);
            sharedPaint.setTextAlign(Paint.Align.LEFT);
            sharedPaint.setTextSize(8);
            sharedPaint.setStyle(Paint.Style.FILL);
            // The shared paint goes first, so setColor finds at least one entry; while sharedPaint
            // still refers to it, this reference is not cleared.
            paintRefs.addFirst(paintRef);
        }
        
        Context context = MainApplication.getInstance();
        if (context != null) {
            try {
                // If the asset cannot be loaded the error is reported and typeface stays null; it
                // also stays null when no application instance exists yet.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/LCD-N___.TTF");
            } catch (Exception e) {
                DbgLog.reportError(this.getClass().getName(), "Could not set font", e);
            }
        }
    }
    
    /* Change paint color */
    public void setColor(int color) {
        // Stored in the static field as well as applied to each registered paint.
        paintColor = color;
        
        /* Synchronize paint access */
        synchronized (paintLock) {
            WeakReference<Paint> paintRef = null;

            // The loop takes the first entry before testing, so it relies on the list being
            // non-empty, which the shared paint's entry provides. Collected paints are removed
            // through the iterator, the way to remove entries during the walk without a
            // ConcurrentModificationException.
            Iterator<WeakReference<Paint>> it = paintRefs.listIterator();
            for (paintRef = it.next(); 
                    paintRef != null;
                    paintRef = (it.hasNext()) ? it.next() : null) {
                Paint paint = paintRef.get();
                if (paint == null) {
                    it.remove();
                } else {
                    paint.setColor(paintColor);
                }
            }
        }
    }
    
    private Object paintLock = new Object();
    private LinkedList<WeakReference<Paint>> paintRefs = new LinkedList<WeakReference<Paint>>(); 
    /**
     * Holds the paint only weakly, so registering does not keep it alive; once it is collected,
     * its entry is dropped on the next setColor.
     */
    public void registerPaint(Paint paint) {
        WeakReference<Paint> paintRef = new WeakReference<Paint>(paint);
        
        /* Synchronize paint access */ 
        synchronized (paintLock) {
            paintRefs.addLast(paintRef);
        }
    }
}
