/*
 * Decodes a fixed-layout sample of timestamp, two accelerometer axes, an ADC value, torque, force,
 * cadence and one gyro axis, reading each field in turn from the decoder. Sixteen bytes are
 * consumed in total, and the order of reads defines the layout, so moving a line shifts every
 * later field.
 */
package com.prinonor.connector.packets.stages;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class StagesHighSpeedPacket extends Packet {

    private final double timestamp;
    private final long accelAxisX, accelAxisY;
    private final long gyroAxisX, gyroAxisY, gyroAxisZ;
    private final int cadence, adc;
    private final double temp, torque, force;

    public StagesHighSpeedPacket(Decoder dec) {
        super(Type.SCS_HighSpeedPacket);
        // leading byte is not used
        dec.uint8();

        double t = dec.uint16();
        // Raw ticks are divided by 100, so a raw 1234 becomes 12.34.
        timestamp = t/100d;

        accelAxisX = dec.sint16();
        accelAxisY = dec.sint16();

        adc = dec.uint16();
        double rawTorque = dec.sint16();
        // The raw value is scaled by 1/32, so a raw -64 gives -2.0; force uses the same scale.
        torque = rawTorque / 32d;
        double rawForce = dec.sint16();
        force = rawForce / 32d;
        cadence = dec.uint8();
        temp = 0;

        gyroAxisZ = dec.sint16();
        gyroAxisX = 0;
        gyroAxisY = 0;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public long getAccelAxisX() {
        return accelAxisX;
    }

    public long getAccelAxisY() {
        return accelAxisY;
    }

    public long getGyroAxisX() {
        return gyroAxisX;
    }

    public long getGyroAxisY() {
        return gyroAxisY;
    }

    public long getGyroAxisZ() {
        return gyroAxisZ;
    }

    public int getAdc() {
        return adc;
    }

    public double getTorque() {
        return torque;
    }

    public double getForce() {
        return force;
    }

    public int getCadence() {
        return cadence;
    }

    public double getTemp() {
        return temp;
    }
}
