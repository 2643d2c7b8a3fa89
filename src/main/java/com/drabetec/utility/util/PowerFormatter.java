/*
 * Turns power and cadence readings into display strings and shows a stale marker when the rider
 * seems to be coasting. formatPower tracks when the accumulated work last changed and marks the
 * data stale once more than three seconds pass without a change. formatCadence reuses that stale
 * flag, so it reflects the most recent formatPower call.
 */
package com.drabetec.utility.util;

import com.prinonor.common.datatypes.Work;
import com.prinonor.connector.capabilities.BikePower;
import com.prinonor.connector.capabilities.CrankRevs;

public class PowerFormatter {
    /**
     * Text returned instead of a number while the data is stale; callers may change it.
     */
    public String staleValue = "--";
    private long lastTimeReceived = 0;
    private boolean stale = false;
    private Work lastWork = null;

    private static final int BIKE_COASTING_TIMEOUT_MILLIS = 3000;

    public String formatPower(BikePower.Data powerData, boolean fixCrankPowerOffset){
        long currentTime = powerData.getTime().asMillisecondsSinceRef();
        double power = powerData.getInstantaneousPower().asWatts();
        if(fixCrankPowerOffset)
            power *= 2;
        String out = staleValue;

        // Refresh the receive time whenever the accumulated work has changed
        if(lastWork != null){
            double work = powerData.getAccumulatedWork().asJoules();
            if(work != lastWork.asJoules()){
                lastTimeReceived = currentTime;
            }
        }

        // For example, if the work was last seen to change at 10000 ms and this reading is at
        // 13500 ms, the 3500 ms gap exceeds 3000, so "--" is returned.
        if((currentTime - lastTimeReceived) > BIKE_COASTING_TIMEOUT_MILLIS)
            stale = true;
        else{
            stale = false;
            // The cast through short truncates the fraction and wraps values outside the 16-bit
            // range; for example 250.7 W becomes "250".
            out = "" + (int)(short)power;
        }

        lastWork = powerData.getAccumulatedWork();
        return out;
    }

    public String formatCadence(CrankRevs.Data crankData) {
        double cadence = crankData.getCrankSpeed().asRevolutionsPerMinute();
        String out = staleValue;

        // The stale flag comes from the last formatPower call, so formatPower must run first for
        // the cadence to track coasting.
        if(!stale)
            out = "" + (int) (short) cadence;

        return out;
    }

    public boolean isCoasting(){
        return stale;
    }

}
