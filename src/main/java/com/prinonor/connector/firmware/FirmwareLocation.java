/*
 * Names the A or B side that a firmware image occupies. opposite swaps the two sides and maps
 * UNKNOWN to itself; its default branch is reached only by a constant not handled in the switch.
 */
package com.prinonor.connector.firmware;

public enum FirmwareLocation
{
    A_SIDE,
    B_SIDE,
    UNKNOWN;

    public FirmwareLocation opposite()
    {
        FirmwareLocation location = null;

        switch( this )
        {
            case A_SIDE:
                location = B_SIDE;
                break;

            case B_SIDE:
                location = A_SIDE;
                break;

            case UNKNOWN:
                location = UNKNOWN;
                break;

            default:
                throw new AssertionError( "Unexpected enum constant " + this );
        }

        return location;
    }
}
