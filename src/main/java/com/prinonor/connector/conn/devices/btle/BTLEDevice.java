/*
 * Drives one Bluetooth LE sensor through a BTLEGattSM state machine, which does connect,
 * disconnect, reads, writes and subscriptions and reports back through a single observer. When
 * characteristics are discovered, the device subscribes to notifications or indications and
 * enables or creates one CharacteristicHelper per handled characteristic group. Incoming
 * characteristic data is turned into Packet objects and passed to processPacket. Helpers call back
 * through one shared CharacteristicHelperObserver that forwards to this device and its outer
 * observer. An exclusive mode lets one client id limit notifications to chosen characteristics
 * until release restores the default subscriptions.
 */
package com.prinonor.connector.conn.devices.btle;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.common.threading.Handler;
import com.prinonor.connector.HardwareConnectorEnums.SensorConnectionError;
import com.prinonor.connector.HardwareConnectorEnums.SensorConnectionState;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.Capability.CapabilityType;
import com.prinonor.connector.conn.characteristics.Batt_Helper;
import com.prinonor.connector.conn.characteristics.CPMCPS_Helper;
import com.prinonor.connector.conn.characteristics.CPMCPW_Helper;
import com.prinonor.connector.conn.characteristics.CPMM_Helper;
import com.prinonor.connector.conn.characteristics.CSCM_Helper;
import com.prinonor.connector.conn.characteristics.CharacteristicHelper;
import com.prinonor.connector.conn.characteristics.Conn_Helper;
import com.prinonor.connector.conn.characteristics.CyclingPowerFeatureHelper;
import com.prinonor.connector.conn.characteristics.DeviceInfo_Helper;
import com.prinonor.connector.conn.characteristics.FCP_HelperManager;
import com.prinonor.connector.conn.characteristics.FD_Helper;
import com.prinonor.connector.conn.characteristics.HRM_Helper;
import com.prinonor.connector.conn.characteristics.StagesCTRLPTHelper;
import com.prinonor.connector.conn.characteristics.StagesHighSpeedHelper;
import com.prinonor.connector.conn.characteristics.WCCP_Helper;
import com.prinonor.connector.conn.connections.params.BTLEConnectionParams;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.devices.BaseDevice;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.firmware.FirmwareChecker2;
import com.prinonor.connector.packets.Packet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BTLEDevice extends BaseDevice {

	/**
	 * Compared against the connected-poll count, not a clock, so the auto read fires on exactly
	 * one poll: the fifth consecutive one.
	 */
	private static final int AUTO_READ_CHARACTERISTIC_DELAY_SEC = 5;
	/**
	 * Used as a modulus on the connected-poll count, so an RSSI read is queued on polls 1, 21, 41
	 * and so on.
	 */
	protected static final long READ_RSSI_PERIOD_SEC = 20;

	private final BTLEConnectionParams mBTLEConnectionParams;
	private final BTLEGattSM mBTLEGattSM;
	private final CharacteristicHelperObserver mCharacteristicHelperObserver;
	private final Logger L;
	/**
	 * Monitor object guarding the exclusive-mode owner; see MustLock.
	 */
	private final MustLock ML;
	
	/**
	 * This field initializer runs after the super constructor returns and before the constructor
	 * body, so it is already set when the body hands it to the new BTLEGattSM.
	 */
	private final BTLEGattSM.Observer mBtleGattObserver = new BTLEGattSM.Observer() {
		@Override
		public void onCharacteristicChanged(BTLECharacteristic.Type type, byte[] data) {
			processCharacteristic( type, data);
		}

		@Override
		public void onCharacteristicRead(BTLECharacteristic.Type type, boolean status, byte[] data) {
			// Failed reads are dropped here; only successful reads reach the same packet path as
			// notifications.
			if( status)
				processCharacteristic( type, data);
		}

		@Override
		public void onConnectedPoll(long consecutiveConnectedPollCount) {
			// Equality rather than a threshold means the readable characteristics are queued once
			// per connected run; the count must restart for them to be queued again.
			if( consecutiveConnectedPollCount == AUTO_READ_CHARACTERISTIC_DELAY_SEC){
				L.v("onConnectedPoll", consecutiveConnectedPollCount, "queue auto read commands");
				for( BTLECharacteristic.Type type : mBTLEGattSM.getReadable()) {
					mBTLEGattSM.queueRead( type);
				}
			}
			if( consecutiveConnectedPollCount % READ_RSSI_PERIOD_SEC == 1){
				mBTLEGattSM.queueReadRssi();
			}

		}

		@Override
		public void onDeviceConnectionStateChanged(SensorConnectionState sensorConnectionState) {
			L.d("<< onDeviceConnectionStateChanged", sensorConnectionState);
			// Helpers see the new state before the outer observer does, so their own state is
			// already updated when the outer observer is told.
			for( final CharacteristicHelper helper : mHelpers.values()){
				helper.onDeviceConnectionStateChanged( sensorConnectionState);
			}
			getObserver().onDeviceConnectionStateChanged(BTLEDevice.this, sensorConnectionState);
		}

		@Override
		public void onDeviceError(SensorConnectionError error) {
			L.w("<< onDeviceError", error);
			getObserver().onDeviceError( BTLEDevice.this, error);
		}

		public void onPacketReceived(Packet packet) {
			processPacket(packet);
		}

		@Override
		public void onReadRemoteRssi(int rssi) {
			L.d( "<< onReadRemoteRssi", rssi);
			// The reading is only stored on the connection params; nothing else here reacts to it.
			getConnectionParams().setRssi( rssi);
		}

		@Override
		public void onSetNotifResult(BTLECharacteristic.Type characteristic, boolean success) {
		}

		@Override
		public void onCharacteristicsDiscovered(Set<Type> allCharacteristics) {
			L.d("<< onCharacteristicsDiscovered", allCharacteristics.size());
			// Indication is checked first and takes precedence; types needing neither are left
			// unsubscribed.
			for( BTLECharacteristic.Type type : allCharacteristics){
				if( type.requiresIndicate())
					mBTLEGattSM.queueSetNotif( type, BTLECommandSetNotifType.INDIC);
				else if( type.requiresNotification(getProductType()))
					mBTLEGattSM.queueSetNotif( type, BTLECommandSetNotifType.NOTIF);
			}
			
			final Context context = getContext();
			// Based on the discovered characteristics, we will create/external enable Helpers that handle those characteristics.
			final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = copyHelpers();
			
			// All helpers except Conn_Helper are disabled for now...until we explicitly enable them in the next steps.
			for( CharacteristicHelper helper : helpers.values()){
				// Conn_Helper is registered by init before discovery and is the only helper kept
				// enabled through this step.
				if( helper instanceof Conn_Helper )
					continue;
				helper.disable();
			}
			
			final boolean BATTERY_LEVEL_		= allCharacteristics.contains( Type.BATTERY_LEVEL);
			final boolean BATTERY_LEVEL_STATE	= allCharacteristics.contains( Type.BATTERY_LEVEL_STATE);
			final boolean BATTERY_POWER_STATE	= allCharacteristics.contains( Type.BATTERY_POWER_STATE);
			
			if( BATTERY_LEVEL_ || BATTERY_LEVEL_STATE || BATTERY_POWER_STATE){
				// One Batt_Helper covers all three battery types and is given all three even if
				// only some were discovered.
				final CharacteristicHelper helper = helpers.get( Batt_Helper.class);
				if( helper != null){
					L.i( "onCharacteristicsDiscovered special battery helper already exists");
					helper.enable();
				}
				else {
					L.i( "onCharacteristicsDiscovered special battery helper created");
					final Batt_Helper batteryHelper = new Batt_Helper( mCharacteristicHelperObserver, Type.BATTERY_LEVEL, Type.BATTERY_LEVEL_STATE, Type.BATTERY_POWER_STATE, mBTLEGattSM);
					registerHelper(batteryHelper);
				}
			}
			
			{
				// Unlike the other helpers, the device info helper is ensured on every discovery,
				// whatever characteristics were found.
				final CharacteristicHelper helper = helpers.get( DeviceInfo_Helper.class);
				if( helper != null){
					L.i( "onCharacteristicsDiscovered special device info helper already exists");
					helper.enable();
				}
				else {
					L.i( "onCharacteristicsDiscovered special device info helper created");
					final String id = getConnectionParams().getId();
					final DeviceInfo_Helper deviceInfoHelper = new DeviceInfo_Helper( getContext(), id, mCharacteristicHelperObserver, BTLEDevice.this);
					registerHelper(deviceInfoHelper);
				}
			}
			
			final boolean nordicDfuReceived = allCharacteristics.contains( Type.NORDIC_DFU_CONTROL_POINT);
			final boolean nordicDfuPacketReceived = allCharacteristics.contains( Type.NORDIC_DFU_PACKET);
			
			// Both DFU characteristics must be present; a lone one is only logged.
			if( nordicDfuReceived && nordicDfuPacketReceived){
				// This lookup runs before the loop below registers any FCP_HelperManager in this
				// call, so it finds only a helper registered by an earlier discovery.
				final FCP_HelperManager helper = getFirmwareControlPointHelper();
				if( helper != null)
					helper.setNordicDfuCharacteristic( Type.NORDIC_DFU_CONTROL_POINT, Type.NORDIC_DFU_PACKET);
				else {
					L.e("onCharacteristicsDiscovered nordic dfu characteristics recieved, but no firmware helper found");
					getObserver().onDeviceError( BTLEDevice.this, SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
				}
			}
			else if( nordicDfuReceived || nordicDfuPacketReceived){
				L.e("onCharacteristicsDiscovered only one nordic dfu characteristic received", nordicDfuReceived, nordicDfuPacketReceived);
			}

			final boolean FCP_ = allCharacteristics.contains( Type.FIRMWARE_CONTROL_POINT);
			final boolean FD_ = allCharacteristics.contains( Type.FIRMWARE_DEBUG);
			
			// FD_Helper needs both the firmware control point and the debug characteristic.
			// FIRMWARE_CONTROL_POINT still gets its own FCP_HelperManager in the loop below.
			if( FCP_ && FD_){
				final CharacteristicHelper helper = helpers.get( FD_Helper.class);
				if( helper != null) {
					L.i( "onCharacteristicsDiscovered special FD_Helper already exists");
					helper.enable();
				}
				else {
					L.i( "onCharacteristicsDiscovered special FD_Helper created");
					final FD_Helper fdHelper = new FD_Helper( mCharacteristicHelperObserver, Type.FIRMWARE_CONTROL_POINT, Type.FIRMWARE_DEBUG);
					registerHelper(fdHelper);
				}
			}
			
			
			for( BTLECharacteristic.Type type : allCharacteristics){
				
				// Each case either enables the helper already registered for the type or creates
				// and registers a new one; the battery, DFU and debug types were handled above.
				switch(type){
					case BATTERY_LEVEL:
					case BATTERY_LEVEL_STATE:
					case BATTERY_POWER_STATE:
					case NORDIC_DFU_CONTROL_POINT:
					case NORDIC_DFU_PACKET:
					case FIRMWARE_DEBUG:
						break; // handled above
						
					case CYC_POWER_METER_FEATURE: {
						final CharacteristicHelper helper = helpers.get( CyclingPowerFeatureHelper.class);
						if( helper != null)
							helper.enable();
						else {
							final CyclingPowerFeatureHelper FeatureHelper = new CyclingPowerFeatureHelper( mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_FEATURE, mBTLEGattSM);
							registerHelper(FeatureHelper);
						}
						// falls through to the speed/cadence helper
					}
					// Reached both directly and by fall-through from CYC_POWER_METER_FEATURE, so a
					// device exposing both types runs this block twice. This lookup uses
					// getCharacteristicHelper instead of the snapshot.
					case CYC_SPEED_CADENCE_MEASUREMENT:
					{
						final CharacteristicHelper helper = getCharacteristicHelper( CSCM_Helper.class);
						if( helper != null)
							helper.enable();
						else {
							final CharacteristicHelper CSCM_Helper = new CSCM_Helper( mCharacteristicHelperObserver);
							registerHelper(CSCM_Helper);
						}
						break;
					}
					case CYC_POWER_METER_CONTROL_POINT: {
						final CharacteristicHelper helper = helpers.get( CPMCPS_Helper.class);
						if( helper != null)
							helper.enable();
						else {
							final CharacteristicHelper CPMCPS_Helper = new CPMCPS_Helper( mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT);
							registerHelper(CPMCPS_Helper);
						}
						break;
					}
					case CYC_POWER_METER_MEASUREMENT: {
						final CharacteristicHelper helper = helpers.get( CPMM_Helper.class);
						if( helper != null)
							helper.enable();
						else {
							final CPMM_Helper CPMM_Helper = new CPMM_Helper(mCharacteristicHelperObserver);
							registerHelper(CPMM_Helper);
						}
						break;
					}
					case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
						final CharacteristicHelper helper = helpers.get( CPMCPW_Helper.class);
						if( helper != null)
							helper.enable();
						else {
							final CPMCPW_Helper CPMCPW_Helper = new CPMCPW_Helper( mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, context);
							registerHelper(CPMCPW_Helper);
						}
						break;
					}
					case FIRMWARE_CONTROL_POINT: {
						final CharacteristicHelper helper = helpers.get( FCP_HelperManager.class);
						if( helper != null)
							helper.enable();
						else {
							final FCP_HelperManager FCP_Helper = new FCP_HelperManager(mCharacteristicHelperObserver, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, context);
							registerHelper(FCP_Helper);
						}
						break;
					}
					case HEARTRATE_MEASUREMENT: {
						final CharacteristicHelper helper = helpers.get( HRM_Helper.class);
						if( helper != null)
							helper.enable();
						else {
							final HRM_Helper HRM_Helper = new HRM_Helper( mCharacteristicHelperObserver);
							registerHelper(HRM_Helper);
						}
						break;
					}
					case WAHOO_CONNECTION_CONTROL_POINT: {
						final CharacteristicHelper helper = helpers.get( WCCP_Helper.class);
						if( helper != null)
							helper.enable();
						else {
							final WCCP_Helper wccpHelper = new WCCP_Helper( mCharacteristicHelperObserver, BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
							registerHelper(wccpHelper);
						}
						break;
					}
					case STAGES_CONTROL_POINT: {
						final CharacteristicHelper ctrlptHelper = helpers.get( StagesCTRLPTHelper.class);
						if( ctrlptHelper != null)
							ctrlptHelper.enable();
						else {
							final StagesCTRLPTHelper StagesCTRLPT_Helper = new StagesCTRLPTHelper( mCharacteristicHelperObserver, BTLECharacteristic.Type.STAGES_CONTROL_POINT);
							registerHelper(StagesCTRLPT_Helper);
						}
						// A control-point device also gets an FCP_HelperManager bound to
						// FIRMWARE_CONTROL_POINT, even when that characteristic was not
						// discovered.
						final CharacteristicHelper helper = getCharacteristicHelper( FCP_HelperManager.class);
						if( helper != null)
							helper.enable();
						else {
							final FCP_HelperManager FCP_Helper = new FCP_HelperManager(mCharacteristicHelperObserver, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, context);
							registerHelper(FCP_Helper);
						}
						break;
					}
					case STAGES_HIGH_SPEED: {
						final CharacteristicHelper helper = helpers.get( StagesHighSpeedHelper.class);
						if( helper != null)
							helper.enable();
						else {
							final StagesHighSpeedHelper StagesHighSpeed_Helper = new StagesHighSpeedHelper( mCharacteristicHelperObserver);
							registerHelper(StagesHighSpeed_Helper);
						}
						break;
					}
					default:
						break;
					
				}
			}
		}
		
		// Power measurement data uses its own Packet factory; every other type goes through the
		// generic one. A null packet is logged with its raw bytes and dropped.
		private void processCharacteristic(BTLECharacteristic.Type type, byte[] data){
			Packet packet;
			if( type == Type.CYC_POWER_METER_MEASUREMENT)
				packet = Packet.create_CPMM_Packet( data);
			else
				packet = Packet.create( type, data);
			if( packet == null)
				L.e( "Packet.create FAILED", type, Arrays.toString( data));
			else {
				L.v( "Packet.create", type, packet, Arrays.toString( data));
				onPacketReceived( packet);
			}
		}

		@Override
		public void onCharacteristicWrite(BTLECharacteristic.Type charType, boolean status) {
			
		}
	};
	
	/**
	 * One instance is shared by every helper this device creates. Each call forwards to the device
	 * or to its outer observer, so helpers never hold the device or observer directly except via
	 * getBtleDevice.
	 */
	private class CharacteristicHelperObserver implements CharacteristicHelper.Observer, FCP_HelperManager.Observer {

		@Override
		public void interupt(boolean cleanDiscovery, String reason) {
			BTLEDevice.this.interupt( cleanDiscovery, reason);
		}

		@Override
		public boolean isConnected() {
			return BTLEDevice.this.isConnected();
		}

		@Override
		public void onFirmwareUpgradeRequired(String currentVersion, String hintVersion) {
			getObserver().onFirmwareUpdateRequired( BTLEDevice.this, currentVersion, hintVersion);
		}

		@Override
		public ProductType getProductType() {
			return BTLEDevice.this.getProductType();
		}

		@Override
		public void onNewCapabilityDetected(CapabilityType capabilityType) {
			getObserver().onNewCapabilityDetected( BTLEDevice.this, capabilityType);
		}

		@Override
		public BTLEDevice getBtleDevice() {
			return BTLEDevice.this;
		}

		@Override
		public Capability getCurrentCapability(CapabilityType capabilityType) {
			return BTLEDevice.this.getCurrentCapability( capabilityType);
		}

	}
	
	/**
	 * Used both as the lock and as the holder of the owner id. Checks and updates of that id
	 * happen only inside synchronized blocks on this object.
	 */
	private class MustLock {
		// Id of the client currently holding exclusive notification mode, or null.
		String exclusiveModeClientId = null;
	}
	
	public BTLEDevice( Context context, BTLEConnectionParams btleConnectionParams, Observer observer) {
		super( context, btleConnectionParams, observer);
		
		mCharacteristicHelperObserver = new CharacteristicHelperObserver();
		
		ML = new MustLock();
		
		// The logger is set before the state machine is built on the last line, so observer
		// callbacks that log cannot run while it is still null.
		L = new Logger("BTLEDevice-" + btleConnectionParams.getName());
		
		mBTLEConnectionParams = btleConnectionParams;
		mBTLEGattSM = new BTLEGattSM( context, btleConnectionParams.getBluetoothDevice(), btleConnectionParams.getName(), mBtleGattObserver);
	}

	@Override
	protected Logger L(){
		return L;
	}

	@Override
	public void disconnect() {
		final boolean delayDisconnect;
		// A firmware upgrade in progress is cancelled first, and the link is closed only after a
		// delay so the cancellation can go out.
		final FCP_HelperManager fcp_helper = getFirmwareControlPointHelper();
		if( fcp_helper != null && fcp_helper.isFirmwareUpgradeInProgress()){
			L.w( "disconnect firware upgrade in progress, cancel and delay disconnect");
			fcp_helper.cancelFirmwareUpgrade();
			delayDisconnect = true;
		}
		else
			delayDisconnect = false;
		
		L.i( "disconnect delayDisconnect=", delayDisconnect);
		
		if( delayDisconnect){
			L.i( "disconnect delaying disconnect");
			// The delayed disconnect is posted on a main handler and runs after the 10 * 1000
			// delay, however this device changes meanwhile.
			final Handler handler = Handler.main("BTLEDevice-delayDisconnect");
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					L.i( "disconnect delay complete");
					mBTLEGattSM.disconnect();
				}
			}, 10 * 1000);
		}
		else {
			L.i( "disconnect");
			mBTLEGattSM.disconnect();
		}
	}

	@Override
	public SensorConnectionState getConnectionState(){
		// Same value as getSensorConnectionState; both read the state machine directly.
		return mBTLEGattSM.getSensorConnectionState();
	}

	@Override
	public Context getContext() {
		return mBTLEGattSM.getContext();
	}

	public FirmwareChecker2 getFirmwareChecker() {
		// Returns null when no firmware control point helper has been registered, for example
		// before discovery.
		final FCP_HelperManager helper = getFirmwareControlPointHelper();
		if(helper != null)
			return helper.getFirmwareChecker();
		
		return null;
	}

	public FCP_HelperManager getFirmwareControlPointHelper(){
		return (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
	}

	public SensorConnectionState getSensorConnectionState() {
		return mBTLEGattSM.getSensorConnectionState();
	}

	@Override
	public void init() {
		L.i( "init");
		// The connection is started before Conn_Helper is registered; registerCapability is called
		// on it once registered.
		mBTLEGattSM.connect();
		final Conn_Helper helper = new Conn_Helper( mCharacteristicHelperObserver);
		registerHelper( helper);
		helper.registerCapability();
	}

	public void interupt(boolean cleanDiscovery, String reason) {
		L.i( "interupt cleanDiscovery=" + cleanDiscovery, reason);
		mBTLEGattSM.interupt(cleanDiscovery, reason);
	}

	public boolean isConnected() {
		return mBTLEGattSM.isConnected();
	}


	public BTLEQueueResult queueRead(Type type) {
		return mBTLEGattSM.queueRead(type);
	}

	public BTLEQueueResult queueSetNotif(Type type, boolean turnOn) {
		// true maps to plain notification, never indication; false disables the subscription.
		return mBTLEGattSM.queueSetNotif(type, turnOn ? BTLECommandSetNotifType.NOTIF : BTLECommandSetNotifType.DISABLE);
	}

	public BTLEQueueResult queueWrite(Type type, byte[] data, Packet.Type packetType, int helperId) {
		return mBTLEGattSM.queueWrite(type, data, packetType, helperId);
	}

	/**
	 * Only the current owner can release: a null or different clientId, or no owner at all,
	 * returns false and changes nothing.
	 */
	public boolean releaseExclusiveMode(String clientId) {
		synchronized (ML) {
			if (ML.exclusiveModeClientId == null || !ML.exclusiveModeClientId.equals(clientId))
				return false;
			
			L.i("releaseExclusiveMode", clientId);
			// The owner is cleared inside the lock, but the subscriptions below are queued after
			// the lock is released.
			ML.exclusiveModeClientId = null;
		}
		
		final ProductType productType = getBtleConnectionParams().getProductType();
		
		final Set<BTLECharacteristic.Type> types = mBTLEGattSM.getAll();

		// The default subscription set is restored in two passes: first every type that does not
		// require notification for this product is disabled, then every type that does is enabled.
		for( BTLECharacteristic.Type type : types){
			if( !type.requiresNotification( productType)){
				final boolean okay = queueSetNotif( type, false).success();
				L.ve( okay, "releaseExclusiveMode queueSetNotif", type, "DISABLE", okay ? "OK" : "FAILED");
			}
		}
		
		for( BTLECharacteristic.Type type : types){
			if( type.requiresNotification( productType)){
				final boolean okay = queueSetNotif( type, true).success();
				L.ve( okay, "releaseExclusiveMode queueSetNotif", type, "ENABLE", okay ? "OK" : "FAILED");
			}
		}

		return true;
	}

	/**
	 * Returns true if clientId takes or already holds the mode and false if another client holds
	 * it. A repeat request by the owner returns true without queuing anything again.
	 */
	public boolean requestExclusiveMode(String clientId, Type... requiredTypes) {
		
		synchronized (ML) {
			if (ML.exclusiveModeClientId != null) {
				if (ML.exclusiveModeClientId.equals(clientId)) {
					L.w("requestExclusiveMode", clientId, "already exclusive");
					return true;
				}
				else {
					L.e("requestExclusiveMode cannot enter", clientId, "busy with", ML.exclusiveModeClientId);
					return false;
				}
			}
			else {
				L.i("requestExclusiveMode", clientId);
				// The owner is claimed inside the lock; the subscription changes below run outside
				// it, after a competing request would already be refused.
				ML.exclusiveModeClientId = clientId;
			}
		}
		
		// Example: with discovered types A, B and C and required type B, A and C are queued as
		// DISABLE first, then B as NOTIF. A type passed in but not discovered is ignored, because
		// only getAll drives the loops.
		final List<Type> requiredTypesList = Arrays.asList( requiredTypes);
		final Set<BTLECharacteristic.Type> types = mBTLEGattSM.getAll();
		for( BTLECharacteristic.Type type : types){
			if( !requiredTypesList.contains( type)){
				// A failed queue result is only logged; the method still returns true.
				final boolean okay = queueSetNotif( type, false).success();
				L.ve( okay, "requestExclusiveMode queueSetNotif", type, "DISABLE", okay ? "OK" : "FAILED");
			}
		}
		
		for( BTLECharacteristic.Type type : types){
			if( requiredTypesList.contains( type)){
				final boolean okay = queueSetNotif( type, true).success();
				L.ve( okay, "requestExclusiveMode queueSetNotif", type, "ENABLE", okay ? "OK" : "FAILED");
			}
		}

		return true;
	}

	@Override
	public String toString() {
		// The connection id is shown as the address.
		return "BTLEDevice [name=" + getName() + ", addr=" + getConnectionParams().getId() + "]";
	}

	/**
	 * Package-private access to the same params object given to the constructor, typed as
	 * BTLEConnectionParams.
	 */
	BTLEConnectionParams getBtleConnectionParams() {
		return mBTLEConnectionParams;
	}

	
	
}
