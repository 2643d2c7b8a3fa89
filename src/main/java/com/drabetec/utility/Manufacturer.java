/*
 * Lists known manufacturers, each with a string resource id for its display name.
 */
package com.drabetec.utility;

public enum Manufacturer
{
    UNKNOWN(R.string.manufacturer_unknown),
    STAGES(R.string.manufacturer_stages);

    private int mNameResource;

    Manufacturer(int nameResource)
    {
        mNameResource = nameResource;
    }

    public int getNameResource()
    {
        return mNameResource;
    }
}
