/*
 * A vertical tile that stacks a header row (small icon plus blue title), a large centered value
 * and a units caption, all created in code. The initial icon, title, units and value come from the
 * Widget styled attributes in init, and setters replace each piece afterwards. The value view has
 * a layout weight of 1, so it takes the tile's spare height between header and units.
 */
package com.drabetec.utility.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetec.utility.R;

public class Widget extends LinearLayout
{
    private ImageView mTitleImage;
    private TextView mTitleView;
    private TextView mValueView;
    private TextView mUnitsView;

    public Widget( Context context )
    {
        super( context );
        init(null, 0);
    }

    public Widget( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init(attrs, 0);
    }

    public Widget( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        final TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.Widget, defStyle,0);

        setOrientation(LinearLayout.VERTICAL);
        setPadding( 20, 25, 20, 25 );
        setGravity( Gravity.CENTER );

        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels with rounding: at density 2.0, 20 * 2 + 0.5 = 40.5 truncates to
        // 40, and at 1.5 it gives 30. The result caps the icon size and pads the title from the
        // icon.
        int pixels = (int) (20 * scale + 0.5f);

        mTitleImage = new ImageView( getContext() );
        mTitleImage.setAdjustViewBounds( true );
        mTitleImage.setMaxHeight( pixels );
        mTitleImage.setMaxWidth( pixels );
        // Styleable indices are 0 icon, 1 title, 2 units and 3 value, which is not the display
        // order.
        setTitleImage( a.getDrawable(0) );

        mTitleView = new TextView( getContext() );
        mTitleView.setText( a.getString(1) );
        mTitleView.setTextColor( getResources().getColor( R.color.Blue ) );
        mTitleView.setPadding( pixels, 0, 0, 0 );

        LinearLayout ll = new LinearLayout( getContext() );
        ll.setGravity( Gravity.CENTER_HORIZONTAL );
        ll.addView( mTitleImage );
        ll.addView( mTitleView );
        addView( ll );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1 );

        mValueView = new TextView( getContext() );
        mValueView.setGravity( Gravity.CENTER );
        mValueView.setText( a.getString(3) );
        // Size 40 is in scaled pixels, the default unit of setTextSize(float).
        mValueView.setTextSize( 40 );
        mValueView.setLayoutParams( params );
        addView( mValueView );

        mUnitsView = new TextView( getContext() );
        mUnitsView.setGravity( Gravity.CENTER_HORIZONTAL );
        mUnitsView.setText( a.getString(2) );
        addView( mUnitsView );

        a.recycle();
    }

    public void setTitle( String title )
    {
        mTitleView.setText( title );
    }

    public void setTitleImageResource( int id )
    {
        setTitleImage( getResources().getDrawable(id) );
    }
    public void setTitleImage( Drawable image )
    {
        mTitleImage.setImageDrawable( image );
    }

    /**
     * Renders the number in decimal with no units; units live in the separate caption set by
     * setUnits.
     */
    public void setValue( short value )
    {
        mValueView.setText( "" + value );
    }

    public void setUnits( String value )
    {
        mUnitsView.setText( value );
    }

    public void setValue( String value )
    {
        mValueView.setText( value );
    }
}
