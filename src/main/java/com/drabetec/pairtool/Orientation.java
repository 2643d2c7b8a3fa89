/*
 * Names the two sides of a device pair; each prints as its lowercase side word.
 */
package com.drabetec.pairtool;

public enum Orientation {
    LEFT("left"),
    RIGHT("right");

    private final String side;

    Orientation(String side) {
        this.side = side;
    }

    @Override
    public String toString() {
        return side;
    }
}
