/*
 * Stand-in for androidx.constraintlayout.widget.ConstraintLayout (constraintlayout is not served
 * here). The layouts only use it to hold views, so it stacks its children vertically.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ConstraintLayout extends LinearLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
