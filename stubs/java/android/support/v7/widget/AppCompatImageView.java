/*
 * Stand-in for android.support.v7.widget.AppCompatImageView of the support library, which the
 * registry serves only as an AAR that this Maven build cannot put on a class path: a plain
 * ImageView with the three constructors that the project's views call.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
