/*
 * Defines a drawable element whose lifecycle hooks (init, update, draw, clear, touch and index
 * handling) do nothing and return false, for subclasses to override. The only state kept is the
 * rectangle that updateCoords records, which a containing manager uses to hit-test touches.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

public class SimpleNativeView {
  public static class Measurements {
    int width, height;
  }

  SimpleNativeView(){
  }

  public boolean onTouch2(float x, float y, MotionEvent event) {
    return false;
  }
  public void init(DspParams settings, Context res) {
  }
  public void clear() {
  }

  public void update(long now) {
  }

  public void draw(Canvas cv, long now) {
  }

  public boolean updateCoords(Dimensions constraints, Measurements measurements, final long now) {
    // Records the constraint edges as this view's bounds, which SimpleNativeViewManager.onTouch2
    // compares against touch points, so overriding classes call super to keep hit testing working.
    bounds = new RectF(constraints.left, constraints.top, constraints.right, constraints.bottom);
    return false;
  }
  public boolean updateIndex(int nextIdx){
    return false;
  }
  RectF bounds = new RectF();

  public static class Dimensions {
    int left, top, right, bottom;
  }

  public void setMeasurements(Measurements measurements) {
  }
  public final static Paint paint = new Paint(Color.BLACK);
  {
    // This block is an instance initializer, so every construction of any view resets the one
    // shared static paint to these settings.
    paint.setAntiAlias(false);
    paint.setColor(Color.BLACK);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(8f);
    paint.setStyle(Paint.Style.FILL);
  }
}
