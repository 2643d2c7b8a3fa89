/*
 * Defines a request/response interface for a trainer device. Each send method issues a query or
 * setting, and the matching Listener callback reports success together with any returned value.
 * The get methods return a value directly. Unlike the other capabilities here, it does not extend
 * Capability and has no Data block.
 */
package com.prinonor.connector.capabilities;

import stages.DeviceCapabilities;

public interface BikeTrainer {

    /**
     * Marks an unknown int reading with Integer.MIN_VALUE, so a genuine reading of that value
     * cannot be told apart from unknown.
     */
    public static final int BIKE_TRAINER_UNKNOWN_INT=Integer.MIN_VALUE;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative, so this marker lies
     * just above zero.
     */
    public static final float BIKE_TRAINER_UKNOWN_FLOAT=Float.MIN_VALUE;
    
    public interface AccelerometerInfo {
        int getXAxis();
        int getYAxis();
        int getZAxis();
    }

    public interface CalibrationInfo {
        int getDpot();
        int getSlope();
        double getTemperatureSlope();
        double getStrainGaugeSlope();
    }

    public interface DeviceInfo {
        int getAntId();
        long getSerialNumber();
    }

    public interface Listener {
        void onConfirmPairedDeviceConnectionResponse(boolean success);
        void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo value);
        void onGetCalibrationInfoResponse(boolean success, CalibrationInfo value);
        void onGetDeviceCapabilitiesResponse(boolean success, DeviceCapabilities caps);
        void onGetDeviceInfoResponse(boolean success, DeviceInfo value);
        void onGetPairedAntIdResponse(boolean success, int id);
        void onGetTemperatureResponse(boolean success, int value);
        void onSetDeviceCapabilitiesResponse(boolean success, DeviceCapabilities caps);
        /**
         * oldId is a boxed Integer and may therefore be null, unlike the plain int id in
         * onGetPairedAntIdResponse.
         */
        void onSetPairedAntIdResponse(boolean success, Integer oldId);
        void onTestOpticalResponse(boolean success);
    }

    public void addListener(Listener listener);

    public AccelerometerInfo getAccelerometerInfo();

    public CalibrationInfo getCalibrationInfo();

    public DeviceCapabilities getDeviceCapabilities();

    public DeviceInfo getDeviceInfo();

    public int getFactoryCalibrateStrainTicks();

    public int getTemperature();

    public void removeListener(Listener listener);

    /**
     * Only this method and the two set requests return a boolean. The get requests return void,
     * leaving the listener callback to report whether they succeeded.
     */
    public boolean sendConfirmPairedDeviceConnection();

    public void sendGetAccelerometerInfo();

    public void sendGetCalibrationInfo();

    public void sendGetDeviceCapabilities();

    public void sendGetDeviceInfo();

    public void sendGetPairedAntId();

    public void sendGetTemperature();

    public boolean sendSetDeviceCapabilities(int code);

    public boolean sendSetPairedAntId(int id);
}
