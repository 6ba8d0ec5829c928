// Stand-in for the AlphaTabs library (not served here): only what the app calls.
package com.yinglan.alphatabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One tab: its text is the label; unselected tabs are drawn faded.
 */
public class AlphaTabView extends TextView {

    private final CharSequence mLabel;

    public AlphaTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabel = getText();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1f : 0.6f);
    }

    /**
     * Appends a positive count to the label as a badge; 0 or less shows the label alone.
     */
    public void showNumber(int number) {
        setText(number > 0 ? mLabel + " (" + number + ")" : mLabel);
    }
}
