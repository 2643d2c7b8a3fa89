/*
 * Defines crank length access as request and response. sendGetCrankLength and sendSetCrankLength
 * each return a boolean, the listener reports success with a Distance, and getCrankLength returns
 * a value directly.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Distance;

public interface CrankLength extends Capability {
    public interface Listener {
        void onGetCrankLengthResponse(boolean success, Distance length);
        void onSetCrankLengthResponse(boolean success, Distance length);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    
    public Distance getCrankLength();
    public boolean sendGetCrankLength();
    public boolean sendSetCrankLength(Distance length);
}
