/*
 * Collects the app's compile-time settings and string keys in one place. The boolean flags at the
 * top follow DEVELOPER_MODE, so changing that one value switches all of them together. The string
 * constants are fixed names and display texts.
 */
package com.drabetec.properties;

public class Properties {

    public static final boolean DEVELOPER_MODE = false;
    public static final boolean EXTRAS_MODE = false;
    /**
     * Each of these flags copies DEVELOPER_MODE, so with it false they are all false.
     */
    public static final boolean WRITE_LOG_FILES = DEVELOPER_MODE;
    public static final boolean SORT_CONNECTIONS = DEVELOPER_MODE;
    public static final int LOG_LEVEL = 7;
    public static final boolean SHOW_ALL_CONNECTIONS = DEVELOPER_MODE;
    public static final boolean EMAIL_LOGS_ENABLED = DEVELOPER_MODE;

    /**
     * With DEVELOPER_MODE false this evaluates to 2, and it becomes 3 in developer mode.
     */
    public static final int MAX_CONNECTIONS = (DEVELOPER_MODE) ? 3 : 2;

    // String Constants
    public static final String DPOT = "dpot";
    /**
     * These keys are exact strings, so any code that matches on them must use the same spelling
     * and case.
     */
    public static final String PAIRED_ANT_ID = "PairedAntId";
    public static final String LEFT_STRAIN_TICKS = "LeftStrainTicks";
    public static final String RIGHT_STRAIN_TICKS = "RightStrainTicks";
    public static final String STRAIN_TICKS = "StrainTicks";
    public static final String TEMPERATURE_C = "TemperatureDegC";
    public static final String DEVICE_NAME = "stages_power_meter";
    public static final String STAGES_DFU_ADVERTISED_NAME = "DfuTarg";

    public static final String SLOPE = "Slope";
    public static final String TEMP_SLOPE = "TempSlope";
    public static final String CRANK_LENGTH = "CrankLength";
    public static final String ANT_ID = "AntId";
    public static final String CAPABILITIES = "Capabilities";

    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String WIDGET_EMPTY_VALUE = "-";
    public static final String WIDGET_ZERO_OFFSET_TITLE = "Zero Offset";
    public static final String WIDGET_FIRMWARE_TITLE = "Firmware Version";

}
