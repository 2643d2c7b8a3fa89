/*
 * A row that shows a title label with a value label to its right, both bottom-aligned and built in
 * code rather than from a layout file. All three constructors funnel into init, which reads the
 * initial texts from the RowView styled attributes. Later changes go through setValue, which fades
 * the value label out and in.
 */
package com.drabetec.utility.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabetec.utility.R;
import com.drabetec.utility.util.AnimationHelper;

public class RowView extends RelativeLayout
{
    private TextView mTitleView;
    private TextView mValueView;

    public RowView( Context context )
    {
        super( context );
        init(null, 0);
    }

    public RowView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init(attrs, 0);
    }

    public RowView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        // Index 0 of the styleable supplies the title and index 1 the initial value; the array
        // must be recycled only after both reads.
        final TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.RowView, defStyle,0);

        mTitleView = new TextView( getContext() );
        mTitleView.setText( a.getString(0) );

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_BOTTOM);

        mTitleView.setLayoutParams(params);
        // A generated ID is required because the value label's RIGHT_OF rule refers to the title
        // by ID.
        mTitleView.setId( View.generateViewId() );
        addView( mTitleView );

        mValueView = new TextView( getContext() );
        mValueView.setText( a.getString(1) );
        // The 10 is raw pixels, not density-scaled.
        mValueView.setPadding( 10, 0 , 0, 0 );

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule( RIGHT_OF, mTitleView.getId() );
        params.addRule(ALIGN_PARENT_BOTTOM);

        mValueView.setLayoutParams(params);
        addView(mValueView);

        a.recycle();
    }

    public void setValue( final String value )
    {
        // Only a changed value triggers the animation; the new text is set inside the callback
        // handed to fadeOutIn, so it appears when that helper runs it.
        if(!mValueView.getText().equals(value))
        {
            AnimationHelper.fadeOutIn(mValueView, new Runnable()
            {
                @Override public void run()
                {
                    mValueView.setText( value );
                }
            });
        }
    }
}
