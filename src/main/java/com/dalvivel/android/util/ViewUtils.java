/*
 * Sets a TextView's text; the view must not be null.
 */
package com.dalvivel.android.util;

import android.widget.TextView;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
    }
}
