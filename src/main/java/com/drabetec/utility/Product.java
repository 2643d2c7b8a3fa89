/*
 * Lists recognised products, each with name and image resource ids and a pattern that fromName
 * uses to classify a device name; getManufacturer maps each product to its Manufacturer.
 */
package com.drabetec.utility;

public enum Product
{
    UNKNOWN(R.string.product_unknown, 0, 0, ""),
    /**
     * String.matches needs the whole name to match, so "Stages Power L" qualifies but "My Stages"
     * does not.
     */
    STAGES_POWER(R.string.product_stages_power, R.drawable.ic_sensor_powerstages, R.drawable.ic_sensor_powerstages_small, "[sS]tages(.*)");

    private final int mNameResource;
    private final int mImageResource;
    private final int mImageResourceSmall;
    private final String mRegex;

    Product(int nameResource, int imageResource, int imageResourceSmall, String regex)
    {
        mNameResource = nameResource;
        mImageResource = imageResource;
        mImageResourceSmall = imageResourceSmall;
        mRegex = regex;
    }

    public int getNameResource()
    {
        return mNameResource;
    }

    public int getImageResource()
    {
        return mImageResource;
    }

    public int getSmallImageResource()
    {
        return mImageResourceSmall;
    }

    public Manufacturer getManufacturer()
    {
        Manufacturer manufacturer = Manufacturer.UNKNOWN;

        // Any product without a case here, including UNKNOWN, keeps the UNKNOWN manufacturer.
        switch (this)
        {
            case STAGES_POWER:
                manufacturer = Manufacturer.STAGES;
                break;
        }

        return manufacturer;
    }

    /**
     * Null or non-matching names give UNKNOWN; UNKNOWN's own empty pattern is never tested.
     */
    public static Product fromName(String name)
    {
        if (name != null)
        {
            if (name.matches(STAGES_POWER.mRegex)) return STAGES_POWER;
        }

        return UNKNOWN;
    }
}
