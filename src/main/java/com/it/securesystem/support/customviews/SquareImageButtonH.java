/*
 * An image button that sets both its measured width and its measured height to the height measure
 * spec it receives, so its sizing follows the parent's height constraint.
 */
package com.it.securesystem.support.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SquareImageButtonH extends AppCompatImageButton {
    public SquareImageButtonH(Context context) {
        super(context);
    }

    public SquareImageButtonH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButtonH(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the superclass measure and replaces the size that call stored.
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }
}
