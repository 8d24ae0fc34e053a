package com.brilelio.jjlp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view by what it shows, as a user does, for views the code builds without ids. */
public final class TestViews {
    private TestViews() {
    }

    public static TextView findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
