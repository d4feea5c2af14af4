/*
 * An image view that draws two left-aligned white text lines over its image. The text size and
 * both baselines are worked out from the view's height, and only when the measured size differs
 * from the one last seen. setText replaces one line and invalidates the view, so onDraw repaints
 * with the cached sizes.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TwoLineLcd extends AppCompatImageView {
    private Paint paint;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private String firstLine = "Line1";
    private String secondLine = "Line2";
    private int firstBaseline = 0;
    /**
     * Pixel baselines that stay valid only for lastWidth and lastHeight.
     */
    private int secondBaseline = 0;

    public TwoLineLcd(Context context) {
        super(context);
        initPaint(context);
    }

    public TwoLineLcd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public TwoLineLcd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        // While the measured size is still 0 by 0, onDraw skips resizing, so this size and
        // baselines of 0 are used.
        paint.setTextSize(32); // Not needed because onDraw adjusts
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Adjust font size
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;

            // Height 120 gives line height 30 and text size 40, so the baselines are 30+20=50 and
            // 90+20=110.
            double lineHeight = getHeight() / 4.0;
            double textHeight = getHeight() / 3.0;
            paint.setTextSize((int) Math.round(textHeight));
            firstBaseline = (int)Math.round(lineHeight + (textHeight / 2));
            secondBaseline = (int)Math.round(3 * lineHeight + (textHeight / 2));
        }
        // Both lines start 10 pixels from the left edge, whatever their length.
        canvas.drawText(firstLine, 10, firstBaseline, paint);
        canvas.drawText(secondLine, 10, secondBaseline, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Any lineNum other than 0, such as 1 or 5, sets the second line.
     */
    public void setText(int lineNum, String newText) {
        if (lineNum == 0)
            firstLine = newText;
        else
            secondLine = newText;
        invalidate();
    }
}
