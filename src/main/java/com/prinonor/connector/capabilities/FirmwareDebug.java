/*
 * Declares a capability that switches firmware debug output on and off with two send methods.
 * Debug payloads are wrapped as timestamped Data objects holding raw bytes, passed to listeners
 * and also available from getFirmwareDebugData.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimeInstant;

import java.util.Arrays;

public interface FirmwareDebug extends Capability {
	public interface Listener {
		public void onFirmwareDebugData(Data data);
	}
	
	public static class Data extends Capability.Data {
		private final byte[] data;

		public Data(TimeInstant time, byte[] data) {
			super(time);
			// Stores the caller's array reference itself, so later changes to that array show
			// through this object.
			this.data = data;
		}

		/**
		 * Hands out the stored array itself, not a copy, so a caller that edits it changes this
		 * Data.
		 */
		public byte[] getData() {
			return data;
		}

		@Override
		public String toString() {
			return "FirmwareDebug.Data [data=" + Arrays.toString(data) + ", getTime()=" + getTime() + "]";
		}
	}
	
	public boolean sendEnableDebug();
	public boolean sendDisableDebug();
	
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	public Data getFirmwareDebugData(); 
}
