package com.it.securesystem.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class ViewUtils
{
    private ViewUtils()
    {
    }

    /**
     * The view's text trimmed; never null.
     */
    public static String getText(TextView textView)
    {
        return StringUtils.nonNull(textView.getText()).toString().trim();
    }

    /**
     * A field that is not editable can neither be focused nor typed into.
     */
    public static void toggleEditing(EditText editText, boolean enable)
    {
        editText.setEnabled(enable);
        editText.setFocusable(enable);
        editText.setFocusableInTouchMode(enable);
    }

    public static void toggleVisibility(View view, boolean visible)
    {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
