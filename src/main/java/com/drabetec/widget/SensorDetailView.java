/*
 * A compound view for one sensor. It shows a name, a manufacturer, a product image or a fallback
 * text icon, a protocol icon, a signal strength bar graph, and a connection area with a progress
 * bar. Construction inflates the layout, finds the child views, fills them from XML attributes,
 * and starts in CONNECTING mode. After that, callers drive it through setProduct, setMode,
 * setConnectionStatus and setSignalStrength. The name, manufacturer, icon and protocol setters are
 * private and are called only from init.
 */
package com.drabetec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabetec.utility.Product;
import com.drabetec.utility.R;

public class SensorDetailView extends RelativeLayout {
    private ViewGroup mConnectionView;
    private TextView mConnectionStatus;
    private TextView mName;
    private TextView mManufacturer;
    private ImageView mIcon;
    private TextView mUnknownIcon;
    private ImageView mProtocolIcon;
    private SignalStrengthView mSignalStrengthView;

    /**
     * Selects what the connection area shows; setMode applies it.
     */
    public enum Mode {
        SHOW_CAPABILITIES, CONNECTING, CONNECTED
    };

    /**
     * Pairs an integer attribute code with the drawable used for that protocol's icon.
     */
    private enum Protocol {
        ANT_PLUS(0, R.drawable.ic_protocol_ant),
        BLE(1, R.drawable.ic_protocol_btle);

        /**
         * The code that fromInt compares against the protocol XML attribute.
         */
        private int mValue;
        private int mIconResource;

        Protocol(final int value, final int iconResource) {
            mValue = value;
            mIconResource = iconResource;
        }

        int getIconResource() {
            return mIconResource;
        }

        /**
         * A linear search with BLE as the fallback, so it never returns null: 0 gives ANT_PLUS,
         * and 1 or any unmatched code such as 7 gives BLE.
         */
        static Protocol fromInt(final int value) {
            Protocol protocol = BLE;
            for (Protocol p : Protocol.values()) {
                if (p.mValue == value) {
                    protocol = p;
                    break;
                }
            }
            return protocol;
        }
    }

    public SensorDetailView(Context context) {
        super(context);
        init(null, 0);
    }

    public SensorDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SensorDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching the inflated children to this view lets the lookups below find them.
        inflater.inflate(R.layout.layout_sensor_detailed, this, true);

        mName = (TextView) findViewById(R.id.textView_sensor_name);
        mManufacturer = (TextView) findViewById(R.id.textView_sensor_manufacturer);
        mIcon = (ImageView) findViewById(R.id.imageView_sensor_icon);
        mUnknownIcon = (TextView) findViewById(R.id.textView_sensor_icon);
        mProtocolIcon = (ImageView) findViewById(R.id.imageView_sensor_protocol);
        mSignalStrengthView = (SignalStrengthView) findViewById(R.id.signalStrengthView_sensor_signal);
        mConnectionView = (ViewGroup) findViewById(R.id.layout_sensor_connection_status);
        mConnectionStatus = (TextView) findViewById(R.id.textView_sensor_connection_status);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SensorDetailView, defStyle, 0);

        this.setName(a.getString(R.styleable.SensorDetailView_name));
        this.setManufacturer(a.getString(R.styleable.SensorDetailView_manufacturer));
        this.setConnectionStatus(a.getString(R.styleable.SensorDetailView_connectionStatus));
        this.setSignalStrength(a.getFloat(R.styleable.SensorDetailView_signalStrength, 0.0f));
        this.setIcon(a.getDrawable(R.styleable.SensorDetailView_icon));
        // The default for the attribute is BLE's code, so a view without a protocol attribute
        // shows the BLE icon.
        this.setProtocolIcon(Protocol.fromInt(a
                .getInt(R.styleable.SensorDetailView_protocol, Protocol.BLE.mValue)));
        // Every new view starts with the connection area visible and its progress bar showing.
        this.setMode(Mode.CONNECTING);

        a.recycle();
    }

    /**
     * The icon and the manufacturer always come from the Product found for the name. The device
     * name itself is shown only when the product is not UNKNOWN and the name is non-null.
     * Otherwise the product's own name resource is shown, and the text icon replaces the image
     * icon. INVISIBLE keeps the hidden view's space in the layout.
     */
    public void setProduct(final String deviceName) {
        final Product product = Product.fromName(deviceName);
        mIcon.setImageResource(product.getSmallImageResource());
        mManufacturer.setText(this.getContext().getString(product.getManufacturer().getNameResource()));
        if (product != Product.UNKNOWN && deviceName != null) {
            mName.setText(deviceName);
            mIcon.setVisibility(View.VISIBLE);
            mUnknownIcon.setVisibility(View.INVISIBLE);
        } else {
            mName.setText(this.getContext().getString(product.getNameResource()));
            mIcon.setVisibility(View.INVISIBLE);
            mUnknownIcon.setVisibility(View.VISIBLE);
        }

    }

    public void setConnectionStatus(final String status) {
        mConnectionStatus.setText(status);
    }

    /**
     * SHOW_CAPABILITIES hides the whole connection area and leaves the progress bar's own
     * visibility unchanged. CONNECTING shows the area and the bar, and CONNECTED shows the area
     * with the bar hidden. The bar is found by id on each call rather than held in a field.
     */
    public void setMode(final Mode mode) {
        if (mode == Mode.SHOW_CAPABILITIES) {
            mConnectionView.setVisibility(View.INVISIBLE);
        } else {
            mConnectionView.setVisibility(View.VISIBLE);
            if (mode == Mode.CONNECTING) {
                this.findViewById(R.id.progressBar_sensor_item_connecting).setVisibility(View.VISIBLE);
            } else {
                this.findViewById(R.id.progressBar_sensor_item_connecting).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Forwards to the bar view, which stores the value and redraws itself.
     */
    public void setSignalStrength(final float value) {
        mSignalStrengthView.setSignalStrength(value);
    }

    private void setName(final String name) {
        mName.setText(name);
    }

    private void setManufacturer(final String manufacturer) {
        mManufacturer.setText(manufacturer);
    }

    private void setIcon(final Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    private void setProtocolIcon(final Protocol protocol) {
        mProtocolIcon.setImageResource(protocol.getIconResource());
    }
}
