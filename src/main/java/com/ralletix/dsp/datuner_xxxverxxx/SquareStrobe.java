package com.ralletix.dsp.datuner_xxxverxxx;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SquareStrobe {
  // Square tuner strobe display; represented as a single strip segmented by unwrapped length.
  // Top/bottom sides share one length and are opposite; left/right sides share another and are opposite.
  private float stripeWidth;
  private float stripeHeight;
  private float originX;
  private float originY;
  private float windowWidth;
  private float strokeWidth;
  private Segmentizer segmentizer;

  float[] segmentBounds = new float[5];

  Segmentizer.SegmentRunnable segmentCallback = new Segmentizer.SegmentRunnable(){
    @Override
    public void onSegment(int seg, float xs0, float xe0) {
      // w is the side length: stripeWidth for top and bottom, stripeHeight for the sides. With width
      // 100 and height 40 the bounds are 0, 100, 140, 240, 280.
      float w = segmentBounds[seg+1]-segmentBounds[seg];
      float sy0, sy1, sx0, sx1;
        switch (seg) {
          case 0: // top S->E
              sx0 = originX + xs0 * w; // arrange left to right
              sx1 = originX + xe0 * w;
              sy0 = sy1 = originY + 0;
              break;
          case 1: // right S->E
              sx0 = sx1 = originX + stripeWidth;
              sy0 = originY + xs0 * w; // arrange top to bottom
              sy1 = originY + xe0 * w;
              break;
          case 2: // bottom S->E
              // Bottom and left run reversed (1 - x) so the strip travels continuously round the
              // rectangle.
              sx0 = originX + (1-xs0) * w;
              sx1 = originX + (1-xe0) * w;
              sy0 = sy1 = originY + stripeHeight;
              break;
          default: // left S->E
              sx0 = sx1 = originX + 0; // left side lies on the origin
            sy0 = originY + (1-xs0) * w; // arrange bottom to top
            sy1 = originY + (1-xe0) * w;
            break;
    }
              // segmentPoints holds four segments of four floats; it and segmentCount are static,
              // so all instances share them.
              segmentPoints[segmentCount*4 + 0] = sx0;
              segmentPoints[segmentCount*4 + 1] = sy0;
              segmentPoints[segmentCount*4 + 2] = sx1;
              segmentPoints[segmentCount*4 + 3] = sy1;
              segmentCount ++;
    }
  };

  SquareStrobe() {
  }

  private static Paint strokePaint;
  private Paint getStrokePaint(){
    if (null == strokePaint) {
      strokePaint = new Paint();
      strokePaint.setAntiAlias(true);
      strokePaint.setColor(0xffffffff);
      strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
      strokePaint.setStrokeCap(Paint.Cap.ROUND);
      strokePaint.setStrokeJoin(Paint.Join.ROUND);
      strokePaint.setStrokeMiter(0.5f);
    }
    return strokePaint;
  }
  private static int segmentCount = 0;
  private static float[] segmentPoints = new float[16];
  private void updateSegments(){
    segmentBounds[0] = 0;
    segmentBounds[1] = stripeWidth;
    segmentBounds[2] = stripeWidth + stripeHeight;
    segmentBounds[3] = (2 * stripeWidth) + stripeHeight;
    segmentBounds[4] = (2 * stripeWidth) + (2 * stripeHeight);
    segmentizer = new Segmentizer(segmentBounds);
    getStrokePaint().setStrokeWidth(strokeWidth);
  }
  public void setWindowWidth(float _windowWidth){
    windowWidth = _windowWidth;
    updateSegments();
  }
  public void setGeometry(float _stripeWidth, float _stripeHeight, float centerX, float centerY, float _strokeWidth){
    stripeWidth = _stripeWidth;
    stripeHeight = _stripeHeight;
    // The rectangle is stripeWidth wide and stripeHeight tall, centred on the given point.
    originX = centerX - (stripeWidth/2f);
    originY = centerY - (stripeHeight/2f);
    strokeWidth = _strokeWidth;
    updateSegments();
  }
  /**
   * setGeometry or setWindowWidth must run first, since they build the segmentizer and the stroke
   * paint that draw uses.
   */
  public void draw(Canvas cv, float x, int clr){
    float dx = x - (windowWidth/2f);
    // x and windowWidth are fractions of the perimeter; x = 0.95 with width 0.2 gives start 0.85
    // and end 0.05, crossing the seam.
    float sx0 = dx < 0 ? dx+1 : dx; // if overlapped seam starting on right side, wrap start to left
    dx = x + (windowWidth/2f);
    float sx1 = dx >= 1 ? dx-1 : dx; // if overlapped seam, wrap end to right side
    segmentCount = 0;
    segmentizer.forEachSegment(sx0, sx1, segmentCallback);
    // 4 floats per segment, one line drawn per segment
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setColor(clr);
    for (int ii=0; ii < segmentCount; ++ii){
      cv.drawLine(segmentPoints[0+(ii*4)], segmentPoints[1+(ii*4)], segmentPoints[2+(ii*4)], segmentPoints[3+(ii*4)], strokePaint);
  }}
}
