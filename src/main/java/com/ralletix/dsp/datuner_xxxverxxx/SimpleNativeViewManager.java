/*
 * Passes each lifecycle call on to an array of holder-wrapped child views, skipping null holders,
 * so a group of views can be driven as one. Before updateCoords runs, setCoords must supply
 * per-child dimension and measurement arrays indexed like the holders, since child i receives
 * entry i. Touches go only to children whose stored bounds contain the event point. Touch and
 * index results are OR-ed, coordinate results are AND-ed, and an exception ends the loop and is
 * logged with the failing holder.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

public class SimpleNativeViewManager extends SimpleNativeView {
  public static class SimpleNativeViewHolder{
    SimpleNativeView view;
    boolean active = false;
    SimpleNativeViewHolder(SimpleNativeView _view){
      view = _view;
    }
  }
  SimpleNativeViewHolder[] holders = null;
  int count = 0;

  public SimpleNativeViewManager(SimpleNativeViewHolder[] part_layouts){
    super();
    holders = part_layouts;
    // The count is fixed at the array length, so slots are never added; clear only nulls them.
    count = holders.length;
  }

  private void logError(String func, String detail, Exception ex){
    Log.e(getClass().getName(), func + ": " + detail, ex);
  }

  @Override
  public void clear() {
    int ii = 0;
    try{
      for (ii=0; ii<count; ++ii){
        if (holders[ii] != null) {
          // A child's clear failure is logged with its index and the loop goes on; the slot is
          // nulled either way, so later update, draw and touch calls skip it.
          try {
            holders[ii].view.clear();
          }
          catch (Exception ex2){
            logError("die", " calling idx " + ii, ex2);
          }
          holders[ii].view = null;
          holders[ii] = null;
        }
      }
    }
    catch (Exception ex){
      logError("die", holders[ii].toString(), ex);
    }
  }

  @Override
  public void update(long now) {
    int ii=0;
    try {
      // An exception from one child ends the loop, so the children after it miss this update.
      for (ii = 0; ii < count; ++ii) {
        if (holders[ii] != null) {
          holders[ii].view.update(now);
        }
      }
    }
    catch (Exception ex){
      logError("doUpdate", holders[ii].toString(), ex);
    }
  }

  @Override
  public void draw(Canvas cv, long now) {
    int ii=0;
    try {
      for (ii = 0; ii < count; ++ii) {
        if (holders[ii] != null) {
          holders[ii].view.draw(cv, now);
        }
      }
    }
    catch (Exception ex){
      logError("doDraw", holders[ii].toString(), ex);
    }
  }
  @Override
  public void init(DspParams settings, Context res){
    int ii = 0;
    try{
      for (ii = 0; ii < count; ++ii){
        if (holders[ii] != null) {
          holders[ii].view.init(settings, res);
        }}
    }
    catch (Exception ex){
      logError("doInit", holders[ii].toString(), ex);
    }
  }

  private Dimensions[] dimensionsArray;
  private Measurements[] measurementsArray;

  public void setCoords(Dimensions[] dimensionsArray, Measurements[] measurementsArray){
    this.dimensionsArray = dimensionsArray;
    this.measurementsArray = measurementsArray;
  }

  @Override
  public boolean onTouch2(float x, float y, MotionEvent event) {
    float tx = event.getX();
    float ty = event.getY();
    int ii = 0; // for error reporting
    boolean resp = false;
    try {
      for (ii = 0; ii < count; ++ii) { // for each holder
        if (holders[ii] != null) {
          if (holders[ii].view != null) { // if this holder still has a view
            // Hit testing uses the event's own coordinates, while x and y are passed to the child
            // unchanged.
            if (tx >= holders[ii].view.bounds.left && tx <= holders[ii].view.bounds.right) {
              if (ty >= holders[ii].view.bounds.top && ty <= holders[ii].view.bounds.bottom) {
                // Overlapping children can each receive the same touch; the result is true if any
                // of them consumed it.
                resp |= holders[ii].view.onTouch2(x, y, event);
              }
            }
          }
        }
      }
    }
    catch (Exception ex){
      logError("onTouchEvent", holders[ii].toString(), ex);
    }

    return resp;
  }

  @Override
  public boolean updateIndex(int nextIdx) {
    super.updateIndex(nextIdx);
    int ii = 0;
    boolean resp = false;
    try {
      for (ii = 0; ii < count; ++ii) {
        if (holders[ii] != null) {
          resp |= holders[ii].view.updateIndex(nextIdx);
        }
      }
    } catch (Exception ex) {
      logError("doUpdateCoords", holders[ii].toString(), ex);
    }
    return resp;
  }

  @Override
  public boolean updateCoords(Dimensions constraints, Measurements measurements, long now) {
    // Super records this manager's own bounds, while each child gets its own entry from setCoords
    // rather than these constraints.
    super.updateCoords(constraints, measurements, now);
    int ii = 0;
    // Starts true and is AND-ed, so it stays true only if every non-null child returns true, and
    // also when there are no children.
    boolean resp = true;
    try {
      for (ii = 0; ii < count; ++ii) {
        if (holders[ii] != null) {
          resp &= holders[ii].view.updateCoords(dimensionsArray[ii], measurementsArray[ii], now);
        }
      }
    }
    catch (Exception ex){
      logError("doUpdateCoords", holders[ii].toString(), ex);
    }
    return resp;
  }
}
