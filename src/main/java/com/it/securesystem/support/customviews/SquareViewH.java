/*
 * A plain view that sets both its measured width and its measured height to the height measure
 * spec, so its sizing follows the parent's height.
 */
package com.it.securesystem.support.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SquareViewH extends View {
    public SquareViewH(Context context) {
        super(context);
    }

    public SquareViewH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareViewH(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the size stored by the superclass call just above.
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }
}
