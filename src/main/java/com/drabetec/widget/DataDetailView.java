/*
 * A compound view that shows an icon, a name label and a value label, inflated from a layout into
 * this RelativeLayout. Each constructor runs init, which first looks up the three child views and
 * then fills them from the icon, name and value XML attributes through the public setters. The
 * setters can be called again later to change what is shown.
 */
package com.drabetec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabetec.utility.R;

public class DataDetailView extends RelativeLayout {
    private ImageView mIcon;
    private TextView mName;
    private TextView mValue;

    public DataDetailView(Context context) {
        super(context);
        init(null, 0);
    }

    public DataDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DataDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing true attaches the inflated children to this view, so the findViewById calls
        // below can find them, and the setters depend on those lookups.
        inflater.inflate(R.layout.data_detail_view, this, true);

        mIcon = (ImageView) findViewById(R.id.imageView_data_icon);
        mName = (TextView) findViewById(R.id.textView_data_name);
        mValue = (TextView) findViewById(R.id.textView_data_value);

        // With null attrs (the one-argument constructor), attributes that are not given come back
        // as null, so the views start with no icon and empty text.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DataDetailView, defStyle, 0);

        this.setIcon(a.getDrawable(R.styleable.DataDetailView_icon));
        this.setName(a.getString(R.styleable.DataDetailView_name));
        this.setValue(a.getString(R.styleable.DataDetailView_value));

        // The TypedArray must be recycled once it has been read, and it is not touched after this.
        a.recycle();
    }

    public void setIcon(final Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public void setName(final String name) {
        mName.setText(name);
    }

    public void setValue(final String value) {
        mValue.setText(value);
    }
}
