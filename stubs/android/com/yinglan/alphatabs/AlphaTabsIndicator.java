// Stand-in for the AlphaTabs library (not served here): only what the app calls.
package com.yinglan.alphatabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bottom tab bar whose child views (AlphaTabView) are the tabs; a click selects a tab.
 */
public class AlphaTabsIndicator extends LinearLayout {

    private OnTabChangedListner mListener;

    public AlphaTabsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(v -> setTabCurrenItem(index));
        }
        setTabCurrenItem(0);
    }

    public void setOnTabChangedListner(OnTabChangedListner listener) {
        mListener = listener;
    }

    /**
     * Marks the tab at index as the only selected one and tells the listener.
     */
    public void setTabCurrenItem(int index) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == index);
        if (mListener != null)
            mListener.onTabSelected(index);
    }

    public AlphaTabView getTabView(int index) {
        return (AlphaTabView) getChildAt(index);
    }

    public interface OnTabChangedListner {
        void onTabSelected(int tabNum);
    }
}
