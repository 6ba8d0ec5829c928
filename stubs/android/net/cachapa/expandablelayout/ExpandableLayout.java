// Stand-in for the ExpandableLayout library (not served here): only what the app calls.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows (expanded) or hides (collapsed) its content at once, without animation.
 */
public class ExpandableLayout extends FrameLayout {

    public interface State {
        int COLLAPSED = 0;
        int EXPANDED = 3;
    }

    private OnExpansionUpdateListener mListener;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the visibility and tells the listener the final state (fraction 1 and EXPANDED, or 0 and
     * COLLAPSED), also when the state does not change.
     */
    public void setExpanded(boolean expanded) {
        setVisibility(expanded ? VISIBLE : GONE);
        if (mListener != null)
            mListener.onExpansionUpdate(expanded ? 1f : 0f, expanded ? State.EXPANDED : State.COLLAPSED);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        mListener = listener;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }
}
