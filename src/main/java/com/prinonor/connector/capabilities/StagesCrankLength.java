/*
 * Declares crank-length get and set requests. Each send method returns a boolean, and the listener
 * has a matching response callback carrying a result flag and a Distance. getCrankLength returns
 * the stored length.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Distance;

public interface StagesCrankLength extends Capability {
    public interface Listener {
        public void onGetCrankLengthResponse(boolean result, Distance length);

        public void onSetCrankLengthResponse(boolean result, Distance length);
    }

    public Distance getCrankLength();

    public boolean sendGetCrankLength();

    public boolean sendSetCrankLength(Distance length);

    public void addListener(Listener listener);

    public void removeListener(Listener listener);
}
