/*
 * Holds one compile-time boolean flag, fixed at true.
 */
package com.prinonor.settings;

public class BuildSettings {
    public static final boolean STAGES_BUILD = true;
}
