/*
 * Draws a one-line status bar with left-aligned text in the left part and right-aligned text at
 * the right edge, on a shared baseline and at a shared text size. updateCoords takes the widget's
 * size and origin, places the left column at 2.5% and the right column at 75% of the width, and
 * lays out the text unless suspended. The setters only mark a side dirty. init must run before
 * draw or setTypeface, because it creates the paints.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;

public class StatusBarView extends SimpleNativeView {
  ///// WIDGET COORDS SUBSYSTEM /////
  CoordsManager coords = new CoordsManager();
  // begin widget coordinates
  private CoordsManager.Coord baseline, leftCoord, rightCoord;
  /**
   * The sizes start at 1 until updateCoords supplies real measurements.
   */
  private int measuredHeight = 1;
  private int measuredWidth = 1;
  private boolean suspended;
  private int lastPaintColor;
  private boolean leftDirty, rightDirty;
  private String leftText = "", rightText = "";
  ///// DISPLAY OBJECTS /////
  private Paint leftPaint, rightPaint;
  private Rect textBounds = new Rect();
  {
    leftCoord = coords.newCoord();
    rightCoord = coords.newCoord();
    baseline = coords.newCoord();
  }
  public StatusBarView(){
    super();
  }
  private void initPaints(Context context) {
    leftPaint = new Paint();
    rightPaint = new Paint();
    try {
      leftPaint.setAntiAlias(true);
      leftPaint.setColor(Color.WHITE);
      // 100 is both the starting size and the largest size; layoutText only shrinks the text from
      // here to fit.
      leftPaint.setTextSize(100f);
      leftPaint.setTextAlign(Paint.Align.LEFT);
      rightPaint.setAntiAlias(true);
      rightPaint.setColor(Color.WHITE);
      rightPaint.setTextSize(100f);
      rightPaint.setTextAlign(Paint.Align.RIGHT);
    } catch (Exception e) {
    }

    LayoutParams.getInstance().registerPaint(leftPaint);
    LayoutParams.getInstance().registerPaint(rightPaint);
  }
  private void layoutText(boolean force_resize, boolean anything_changed) {
    int leftLen = leftText == null ? 0 : leftText.length();
    int rightLen = rightText == null ? 0 : rightText.length();
    if (force_resize){
      float leftTextHeight = 100f;
      float rightTextHeight = 100f;
      if (leftLen > 0) {
        // The left text may run from its column to the start of the right column, within 99% of
        // the height; for a width of 400 that is x 10 to 300 past the origin.
        Rect leftClip = new Rect((int) leftCoord.absoluteX, (int) coords.originY, (int) rightCoord.absoluteX, (int) (coords.originY + measuredHeight *0.99f));
        HelperMath.fitTextSize(leftClip, leftText, leftPaint, 0.9f);
        leftTextHeight = Math.min(leftPaint.getTextSize(), 100f);
      }
      if (rightLen > 0) {
        // The right text box runs from the right column to 97.5% of the width, for example 300 to
        // 390 past the origin for a width of 400.
        Rect rightClip = new Rect((int) rightCoord.absoluteX, (int) coords.originY, (int) (coords.originX + measuredWidth * .975f), (int) (coords.originY + measuredHeight * 0.99f));
        HelperMath.fitTextSize(rightClip, rightText, rightPaint, 0.9f);
        rightTextHeight = Math.min(rightPaint.getTextSize(), 100f);

      }
      // Both sides take the smaller fitted size so they match; an empty side keeps 100, which
      // leaves the other side's size in charge.
      float textHeight = Math.min(leftTextHeight, rightTextHeight);
      leftPaint.setTextSize(textHeight);
      rightPaint.setTextSize(textHeight);
    }
    if (force_resize || anything_changed) {
      // The left text sets the shared baseline; the right text sets it when the left is empty.
      if (leftDirty && leftLen > 0) {
          leftPaint.getTextBounds(leftText, 0, leftText.length(), textBounds);
          // Centres the text's bounding height vertically: a height of 40 and text bounds of 20
          // give a baseline of (40-20)/2+20 = 30.
          baseline.setY((measuredHeight - textBounds.height()) / 2 + textBounds.height());
      }
      else if (rightDirty && rightLen > 0) {
          rightPaint.getTextBounds(rightText, 0, rightText.length(), textBounds);
          baseline.setY((measuredHeight - textBounds.height()) / 2 + textBounds.height());
      }
      leftDirty = false;
      rightDirty = false;
    }
  }
  @Override
  public void clear() {
      // updateCoords and both setters turn a null text back into an empty string.
      leftText = null;
      rightText = null;
  }
	@Override
  public void update(long now){
      if (LayoutParams.paintColor != lastPaintColor) {
        lastPaintColor = LayoutParams.paintColor;
      }
    }
  @Override
  public void draw(Canvas cv, long now){
      try {
          if (leftDirty || rightDirty)
        layoutText(suspended, false);
      if (leftText.length() > 0) {
          leftPaint.setTextAlign(Paint.Align.LEFT);
            // The left text starts one pixel after the left column.
            cv.drawText(leftText, leftCoord.absoluteX + 1, baseline.absoluteY, leftPaint);
        }
      if (rightText.length() > 0) {
        rightPaint.setTextAlign(Paint.Align.RIGHT);
          // The right text is anchored one pixel inside the widget's right edge with RIGHT
          // alignment, not at rightCoord.
          cv.drawText(rightText, coords.originX + measuredWidth - 1, baseline.absoluteY, rightPaint);
      }
      }
      catch (Exception ex){
          DbgLog.reportError(getClass().getName(), "Error "+ex+" while drawing!", ex);
      }
    }
    public void setTypeface(Typeface font){
        leftPaint.setTypeface(font);
        rightPaint.setTypeface(font);
    }
    @Override
    public void init(DspParams settings, Context context) {
        initPaints(context);
    }
  @Override
  public boolean onTouch2(float x, float y, MotionEvent event) {
    return false;
  }
  @Override
  public boolean updateCoords(Dimensions constraints, Measurements measurements, long now) {
    super.updateCoords(constraints, measurements, now);
    measuredHeight = measurements.height;
    measuredWidth = measurements.width;
    coords.moveOrigin(constraints.left, constraints.top);
    leftCoord.setX(measuredWidth * .025f);
    rightCoord.setX(measuredWidth * .75f);
    rightDirty = true;
    leftDirty = true;
    if (leftText == null) leftText = "";
    if (rightText == null) rightText = "";
    // While suspended, layout is skipped; refreshLayout forces it later.
    if (!suspended)
    layoutText(true, true);
    // Always returns true, so this view never turns a manager's AND-ed result false.
    return true;
  }

    public void setRightText(String rightText){
      this.rightText = rightText == null ? "" : rightText;
      // Only marks this side dirty; the size and baseline are recomputed on the next layout pass.
      rightDirty = true;
    }
    public void setLeftText(String leftText){
      this.leftText = leftText == null ? "" : leftText;
      leftDirty = true;
    }

    public void refreshLayout() {
      layoutText(true, true);
    }

    public void setSuspended(boolean suspended) {
      this.suspended = suspended;
    }
}
