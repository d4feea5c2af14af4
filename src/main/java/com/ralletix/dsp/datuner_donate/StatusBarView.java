/*
 * Draws one line of status text in a short black bar: left text from near the left edge and right
 * text right-aligned near the right edge, in an LCD font asset when it loads. The setters store
 * text, set the dirty flag and post a redraw; onDraw recomputes layout when the size changes and
 * remeasures text when dirty, cutting the left text short where it would reach the right text.
 * onMeasure keeps the bar to 7% of the available height, at least 8 px.
 */
package com.ralletix.dsp.datuner_donate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralletix.dsp.core.AppLog;

public class StatusBarView extends ImageView {

    private String rightText;
    private int color;
    private Paint paint;
    private float centerY;
    private float leftX;
    private float rightX;
    private float textSize;
    private float leftTextWidth;
    private float rightTextWidth;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Set by the setters and by a resize; onDraw remeasures the text once, then clears it.
     */
    private boolean dirty;
    private Typeface typeface;
    private LogTag logger;
    private String leftText;

    public StatusBarView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        init( context );
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super( context, attrs );
        init( context );
    }

    private void init(Context context) {

        this.logger = new LogTag(getClass().getName());

        rightText = "";
        leftText = "";
        color = 0xffffffff;
        // Starting at 1 makes the first onDraw compute layout for any real size other than 1x1.
        measuredHeight = measuredWidth = 1;

        setBackgroundColor(Color.BLACK);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        // A font that fails to load is caught, and the paint keeps its default typeface.
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/LCD-N___.TTF" );
        } catch ( Exception e ) {
            e.printStackTrace();
            getClass().getName();
        }
        if ( typeface != null ) {
            try {
                paint.setTypeface(typeface);
            } catch ( Exception e ) {
                e.printStackTrace();
                getClass().getName();
            }

        }


    }

    public final void setColor( int color ) {
        this.color = color;

        paint.setColor( this.color );
        this.postInvalidate();
    }

    public final void setRightText( String text ) {
        // Null becomes empty, so onDraw's length checks never see null.
        if ( text == null ) {
            text = "";
        }
        this.rightText = text;
        dirty = true;
        this.postInvalidate();
    }

    public final void setLeftText( String text ) {
        if ( text == null ) {
            text = "";
        }
        this.leftText = text;
        dirty = true;
        this.postInvalidate();
    }








    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        getClass().getName();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);



        try {

            if ( measuredHeight != getHeight() || measuredWidth != getWidth() ) {
                measuredHeight = getHeight();
                measuredWidth = getWidth();

                // Left margin 2.5% of the width, right anchor at 98.5%, text size 80% of the
                // height.
                leftX = (float) measuredWidth * 0.025f;
                centerY = (float) this.getHeight() / 2;
                textSize = (float)(0.8 * measuredHeight );

                rightX = (float) measuredWidth * 0.985f;

                // Text widths depend on text size, so a resize forces a remeasure.
                dirty = true;


                paint.setTextSize(textSize);

                if (this.leftText == null) {
                    this.leftText = "";
                }

            }

            if ( this.dirty ) {
                this.dirty = false;

                // The right text width is the sum of its glyph widths, 0 when empty, and sets how
                // much room the left text gets.
                if (this.rightText.length() <= 0) {
                    this.rightTextWidth = 0.0f;
                } else {
                    float[] widths = new float[ this.rightText.length() ];
                    paint.getTextWidths(this.rightText, widths);

                    this.rightTextWidth = 0.0f;

                    for (int i = 0; i < widths.length; i++) {
                        this.rightTextWidth += widths[i];
                    }


                }

                if ( this.leftText.length() > 0 ) {
                    float[] widths = new float[ this.leftText.length() ];
                    paint.getTextWidths(this.leftText, widths);

                    this.leftTextWidth = 0.0f;
                    int i = 0;
                    // Adds glyph widths until the left text reaches the space left of the right
                    // text; i ends at the first glyph that did not fit.
                    for ( ; i < widths.length; i++ ) {
                        if ( this.leftX + ( this.leftTextWidth ) >= (float)measuredWidth - this.rightTextWidth ) {
                            break;
                        }
                        this.leftTextWidth += widths[i];
                    }

                    // Truncate the left text where it would run into the right text.
                    if ( i < widths.length ) {
                        // Two further characters are dropped, e.g. stopping at i = 10 keeps 8;
                        // leftText itself is replaced, so the cut text only returns through
                        // setLeftText.
                        this.leftText = this.leftText.substring( 0, Math.max( 0, i - 2 ) );
                    }

                }
            }


            if ( this.leftText.length() > 0 ) {
                this.paint.setTextAlign( Paint.Align.LEFT );
                // The baseline at centerY + 0.4 of the height puts it at 90% of the height.
                canvas.drawText( this.leftText, leftX, centerY + ( textSize / 2 ), paint );
            }

            if ( this.rightText.length() > 0 ) {
                this.paint.setTextAlign( Paint.Align.RIGHT );
                canvas.drawText( this.rightText, rightX, centerY + ( textSize / 2 ), paint );
            }


        } catch ( Exception e ) {
            AppLog.error(getClass().getName(), "Error " + e + " while drawing!", e );
        }

    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int newWidth = MeasureSpec.getSize( widthSpec );
        int newHeight = MeasureSpec.getSize( heightSpec );

        int widthMode = MeasureSpec.getMode( widthSpec );
        int width = MeasureSpec.getSize( widthSpec );
        int heightMode = MeasureSpec.getMode( heightSpec );
        int height = MeasureSpec.getSize( heightSpec );

        // The width is the spec size in every mode, since newWidth already holds it.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            newWidth = width;
        }

        // With a bounded height of 64 or more the bar becomes 7% of it, e.g. 800 gives 56; smaller
        // bounds keep the spec size, and bounded heights are raised to at least 8. An unspecified
        // height stays the spec size.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            if ( height >= 64 ) {
                // Shrink to 7% of the available height.
                if ( newHeight != 0 ) {
                    newHeight = Math.min( newHeight, (int)Math.round(height * 0.07) );
                } else{
                    newHeight = (int)Math.round(height * 0.07);
                }
            }

            // Keep at least 8 pixels.
            newHeight = Math.max( 8, newHeight );
        }


        setMeasuredDimension( newWidth, newHeight );
    }
}
