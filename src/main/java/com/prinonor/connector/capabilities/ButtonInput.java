/*
 * Defines a capability that reports button events as a timestamped Data block pairing a
 * ButtonPosition with a ButtonAction. Listeners are told about each event, and unlike most
 * capabilities here, no getter returns the latest block.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimeInstant;

public interface ButtonInput extends Capability {
    public enum ButtonPosition {
        LEFT_1, LEFT_2, RIGHT_1, RIGHT_2, CENTER
    };
 
    public enum ButtonAction {
        PRESS, DOWN, UP, LONG_PRESS, LONG_PRESS_CONTINUE, DOUBLE_PRESS
    };
    
    public class Data extends Capability.Data {
        private final ButtonPosition position;
        private final ButtonAction action;
        
        /**
         * Both enums are stored as passed, null included. The constructor does not check which
         * actions make sense for which button.
         */
        public Data(TimeInstant ts, ButtonPosition position, ButtonAction action) {
            super(ts);
            this.position = position;
            this.action = action;
        }
  
        public ButtonPosition getPosition() {
            return(position);
        }

        public ButtonAction getAction() {
            return(action);
        }

        @Override
        public String toString() {
            // Prints position then action, without the timestamp.
            return "ButtonInput.Data [" + position
                + " " + action
                + "]";
        }
    }
    
    public interface Listener {
        void onButtonInputData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
}
