/*
 * Draws two lines of white text 10 px from the left edge. setLine replaces one line and triggers a
 * redraw, and onDraw rescales the text and recomputes both baselines whenever the measured size
 * changes; measuring is the standard ImageView behaviour.
 */
package com.ralletix.dsp.datuner_donate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TwoLineLcd extends ImageView {

    private Paint paint;
    private int measuredWidth;
    private int measuredHeight;

    private String line1;
    private String line2;
    private int line1Y;
    private int line2Y;

    public TwoLineLcd(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        initPaint();
    }

    public TwoLineLcd(Context context, AttributeSet attrs) {
        super( context, attrs );
        initPaint();
    }

    private void initPaint() {
        // Zero, so the first draw at any nonzero size computes the layout.
        measuredWidth = measuredHeight = 0;

        line1 = "Line1";
        line2 = "Line2";
        line1Y = line2Y = 0;

        paint = new Paint();

        paint.setAntiAlias( true );
        paint.setColor( 0xffffffff );
        paint.setTextAlign( Paint.Align.LEFT );
        paint.setTextSize(32);
    }


    /**
     * Index 0 sets the first line and any other index the second; invalidate, unlike
     * postInvalidate, must be called on the UI thread.
     */
    public final void setLine( int index, String text ) {
        if ( index == 0 ) {
            line1 = text;
        } else {
            line2 = text;
        }
        invalidate();
    }



    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        getClass().getName();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int newWidth = this.getMeasuredWidth();
        int newHeight = this.getMeasuredHeight();

        if ( newWidth != measuredWidth || newHeight != measuredHeight ) {
            measuredWidth = newWidth;
            measuredHeight = newHeight;

            // Text is a third of the height and baselines sit at a quarter and three quarters of
            // it plus half the text height; e.g. height 120 gives size 40, baselines 50 and 110.
            double lineSpacing = getHeight() / 4.0;
            double textHeight = getHeight() / 3.0;

            paint.setTextSize( (int)Math.round(textHeight) );

            line1Y = (int) Math.round(lineSpacing + (textHeight / 2.0));
            line2Y = (int) Math.round(lineSpacing * 3.0 + (textHeight / 2.0));

        }
        canvas.drawText( line1, 10.0f, (float) line1Y, paint);
        canvas.drawText( line2, 10.0f, (float) line2Y, paint);

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        super.onMeasure(widthSpec, heightSpec);


    }
}
