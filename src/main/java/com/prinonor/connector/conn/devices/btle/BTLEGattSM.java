/*
 * Drives one Bluetooth LE device's GATT connection as a state machine. Public calls and GATT
 * callbacks become Event values passed to the State object held in mState, and each State picks
 * its next state through gotoState, which runs that state's STATE_ENTRY step and reports the new
 * connection state to the Observer. A poller sends POLL events that each state counts to apply its
 * timeouts and recovery delays. A static queue shared by all instances lets only the device at its
 * head start connecting. Reads, writes, notification setup and RSSI reads go through CmdQueue
 * under string ids that the callbacks rebuild, so each response reaches the command that asked for
 * it.
 */
package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.common.threading.RunPoller;
import com.prinonor.common.util.Array;
import com.prinonor.connector.HardwareConnectorEnums.SensorConnectionError;
import com.prinonor.connector.HardwareConnectorEnums.SensorConnectionState;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.util.CmdQueue;
import com.prinonor.connector.util.CmdQueue.CmdSendResult;
import com.prinonor.connector.util.btle.BTLEChecker;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A BTLE GATT communication state machine
 */
public class BTLEGattSM {
	/**
	 * Recovery wait in polls after interupt(); the next State_RECOVERING reads it once and resets
	 * mRecoveryTimeSec to RECOVERY_TIMEOUT_SEC.
	 */
	private static final int RECOVERY_TIME_INTERUPT_SEC = 2;

	private static final long CONNECTING_TIMOUT_SEC = 20;
	/**
	 * Number of polls DISCONNECTING waits for GATT_DISCONN before it moves to DISCONNECTED anyway.
	 */
	private static final long DISCONNECTING_TIMEOUT_SEC = 10;

	/**
	 * Number of polls DISCOVERING waits for SERVICES before it moves to RECOVERING with a timeout
	 * error.
	 */
	private static final long DISCOVERY_TIMEOUT_SEC = 20;
	/**
	 * Default recovery wait in polls, used after errors and restored each time a State_RECOVERING
	 * is built.
	 */
	private static final int RECOVERY_TIMEOUT_SEC = 8;

	/**
	 * Shared by every instance and guarded by synchronizing on itself. WAIT_CONNECT appends its
	 * device, and only the device at the head may go on to CONNECTING. Every other state's entry
	 * removes its own device, which frees the slot for the next one.
	 */
	private static final Array<BluetoothDevice> CONNECT_QUEUE = new Array<BluetoothDevice>();

	private final Context mContext;
	private final BluetoothDevice mDevice;
	private final Observer mObserver;
	private final AtomicReference<State> mState = new AtomicReference<State>(new State_NULL());
	private final Logger L;
	/**
	 * Set by a hard interupt and cleared by getAndSet(false) on the next DISCOVERING entry, so
	 * each request causes at most one GATT refresh.
	 */
	private final AtomicBoolean mCleanDiscovery = new AtomicBoolean(false);
	/**
	 * Read and reset by the State_RECOVERING constructor, so a short interupt wait applies only to
	 * the next recovery.
	 */
	private final AtomicInteger mRecoveryTimeSec = new AtomicInteger(RECOVERY_TIMEOUT_SEC);
	/**
	 * Turns GATT callbacks into state machine events or CmdQueue responses. Response ids are built
	 * with the same helpers the queue methods use, so CmdQueue can match each response to its
	 * pending command.
	 */
	private final BTLEGattCallback mBTLEGattCallback = new BTLEGattCallback() {
		@Override
		public void onCharChanged(BluetoothGatt gatt, UUID uuid, byte[] value) {
			// A UUID that maps to no known Type is logged and dropped without reaching the
			// observer.
			Type c = Type.fromUuid(uuid);
			if (c == null) {
				L.e("onCharChanged unrecognized characteristic", uuid);
				return;
			}
			mObserver.onCharacteristicChanged(c, value);
		}

		@Override
		public void onCharRead(BluetoothGatt gatt, UUID uuid, int status, byte[] data) {
			boolean isOK = status == BluetoothGatt.GATT_SUCCESS;
			L.v("<< GATT onCharRead", BTLEStrings.gattStatus(status), uuid);
			// Matches the id that queueRead gave its command, so this response completes that
			// read.
			String id = createReadId(uuid);
			CmdQueue.onCmdRsp(mDevice, id, isOK, data);
		}

		@Override
		public void onCharWrite(BluetoothGatt gatt, UUID uuid, int status) {
			boolean isOK = status == BluetoothGatt.GATT_SUCCESS;
			L.v("<< GATT onCharWrite", BTLEStrings.gattStatus(status), uuid);
			// Shares the WRITE-<uuid> id with queueWrite's command for the same characteristic.
			String id = createWriteId(uuid);
			CmdQueue.onCmdRsp(mDevice, id, isOK);
		}

		@Override
		public void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
			// Status is only logged. The transition depends on newState alone, and states other
			// than connected or disconnected are ignored.
			boolean isOK = status == BluetoothGatt.GATT_SUCCESS;
			L.ie(
					isOK,
					"<< GATT onConnectionStateChanged",
					BTLEStrings.gattStatus(status),
					BTLEStrings.gattConnectionState(newState));

			if (newState == BluetoothGatt.STATE_CONNECTED) {
				handleEvent(Event.GATT_CONN);
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				handleEvent(Event.GATT_DISCONN);
			}
		}

		@Override
		public void onDescripWrite(BluetoothGatt gatt, UUID charUuid, UUID descripUuid, int status) {
			boolean isOK = status == BluetoothGatt.GATT_SUCCESS;
			L.v("<< GATT onDescripWrite",
					BTLEStrings.gattStatus(status),
					charUuid,
					descripUuid);

			// The id carries both UUIDs, so it matches queueSetNotif's command and not a plain
			// characteristic write on the same characteristic.
			String id = createWriteId(charUuid, descripUuid);
			CmdQueue.onCmdRsp(mDevice, id, isOK);
		}

		@Override
		public void onRssiRead(BluetoothGatt gatt, int rssi, int status) {
			boolean isOK = status == BluetoothGatt.GATT_SUCCESS;
			L.v("<< GATT onRssiRead", BTLEStrings.gattStatus(status), rssi);
			// The literal id must equal the one the READ_RSSI command is queued under in
			// State_CONNECTED.
			CmdQueue.onCmdRsp(mDevice, "RSSI", isOK, rssi);
		}


		@Override
		public void onServDiscovered(BluetoothGatt gatt, int status) {
			boolean isOK = status == BluetoothGatt.GATT_SUCCESS;
			L.de(
					isOK,
					"<< GATT onServDiscovered",
					BTLEStrings.gattStatus(status),
					gatt.getServices().size(),
					"services");
			// The success flag travels as data[0], and State_DISCOVERING casts it back to Boolean.
			handleEvent(Event.SERVICES, isOK);
		}

	};

	/**
	 * Runs on the main poller with a 1000 period. Each run is one POLL event, and states count
	 * POLL events in polls, treating each as one second in their timeouts.
	 */
	private final RunPoller mPoller = RunPoller.main(1000, "BTLEGattSM-poll", new Runnable() {
		@Override
		public void run() {
			handleEvent(Event.POLL);
			// gotoState stops the poller on entering a disconnected state, so a poll that still
			// arrives here is logged and stops it again.
			if (mState.get().isDisconnected()) {
				L.e("run unexpected poll");
				mPoller.stop();
			}
		}
	});

	/**
	 * Callbacks for connection state, errors, discovered characteristics and the results of queued
	 * commands. Some are called from GATT callback threads and some from the poller.
	 */
	public interface Observer {
		void onCharacteristicChanged(Type c, byte[] value);

		void onCharacteristicRead(Type c, boolean success, byte[] result);

		void onCharacteristicWrite(Type c, boolean isOK);

		void onCharacteristicsDiscovered(Set<BTLECharacteristic.Type> characteristics);

		void onConnectedPoll(long time);

		void onDeviceConnectionStateChanged(SensorConnectionState state);

		void onDeviceError(SensorConnectionError error);

		void onReadRemoteRssi(int rssi);

		void onSetNotifResult(Type c, boolean isOK);
	}

	/**
	 * The machine starts in State_NULL without running any entry step, and nothing happens until
	 * connect() is called.
	 */
	public BTLEGattSM(Context context, BluetoothDevice device, String name, Observer observer) {
		mContext = context;
		mDevice = device;
		mObserver = observer;
		L = new Logger("BTLEGattSM-" + name);
		L.i("alloc-construct");
	}

	/**
	 * Only State_NULL acts on CONNECT, moving to WAIT_CONNECT. In other states CONNECT is logged
	 * as unexpected.
	 */
	public void connect() {
		L.i(">> connect");
		handleEvent(Event.CONNECT);
	}

	/**
	 * The effect depends on the state: CONNECTED, CONNECTING and DISCOVERING go to DISCONNECTING,
	 * while RECOVERING and WAIT_CONNECT close straight to DISCONNECTED.
	 */
	public void disconnect() {
		L.i("disconnect");
		handleEvent(Event.DISCONNECT);
	}

	/**
	 * Keys of a fresh copy. The set is empty in every state except DISCOVERING and CONNECTED.
	 */
	public Set<BTLECharacteristic.Type> getAll() {
		return mState.get().copyChars().keySet();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Works on the copy from copyChars, removes entries whose characteristic can't be read, and
	 * returns the remaining keys without changing the state's own map.
	 */
	public Set<BTLECharacteristic.Type> getReadable() {
		Map<Type, BTLECharacteristic> chars = mState.get().copyChars();
		for (Iterator<Map.Entry<BTLECharacteristic.Type, BTLECharacteristic>> it = chars.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Type, BTLECharacteristic> entry = it.next();
			if (!entry.getValue().supportsRead()) {
				it.remove();
			}
		}
		return chars.keySet();
	}

	public SensorConnectionState getSensorConnectionState() {
		return mState.get().getSensorConnectionState();
	}

	/**
	 * A hard interupt also forces a GATT refresh on the next discovery. Either kind shortens the
	 * next recovery wait to RECOVERY_TIME_INTERUPT_SEC, for example two polls instead of eight,
	 * and then sends INTERUPT.
	 */
	public void interupt(boolean hardInterupt, String reason) {
		L.i("interupt cleanDiscovery=" + hardInterupt, reason);
		if (hardInterupt) {
			mCleanDiscovery.set(true);
		}
		mRecoveryTimeSec.set(RECOVERY_TIME_INTERUPT_SEC); // Use a shorter recovery time for interupts vs errors
		handleEvent(Event.INTERUPT);
	}

	public boolean isConnected() {
		return mState.get().isConnected();
	}

	/**
	 * QUEUE_DISABLED means the current state has no usable gatt, which includes DISCOVERING until
	 * characteristics are found. CHAR_NOT_FOUND means the device lacks that characteristic.
	 */
	public BTLEQueueResult queueRead(final Type c) {
		final String charName = c.name();
		State state = mState.get();
		final BluetoothGatt gatt = state.getConnectedGatt();
		if (gatt == null) {
			L.i("queueRead no gatt", state, charName);
			return BTLEQueueResult.QUEUE_DISABLED;
		}

		final BTLECharacteristic ch = state.getChar(c);
		if (ch == null) {
			L.e("queueRead no char", charName);
			return BTLEQueueResult.CHAR_NOT_FOUND;
		}

		String cmdId = createReadId(ch.getUuid());
		// The read id is passed both as the id and as the third argument. Positions four and five
		// are timeout and retries, as in queueSetNotif, so this is 5000 and 2.
		CmdQueue.addP1(new CmdQueue.Cmd(mDevice, cmdId, cmdId, 5000, 2) {

			@Override
			public CmdQueue.CmdSendResult sendReq() {
				// The gatt is read again at send time because the state may have changed while the
				// command waited in the queue.
				BluetoothGatt gatt = mState.get().getConnectedGatt();
				if (gatt == null) {
					return CmdSendResult.SEND_FAIL_DONE;
				}

				boolean isOK = gatt.readCharacteristic(ch.getRawCharacteristic());
				if (!isOK) {
					L.e(">> GATT readCharacteristic FAILED", charName);
					return CmdSendResult.SEND_FAIL;
				}

				L.d(">> GATT readCharacteristic OK", charName);
				return CmdSendResult.SENT_OK;
			}

			@Override
			protected void onCmdRspOk(Object result) {
				// onCharRead passes the read bytes as the response data, so the cast matches.
				byte[] data = (byte[]) result;
				L.d("<< GATT readCharacteristic OK", charName);
				mObserver.onCharacteristicRead(c, true, data);
			}

			@Override
			protected void onCmdFail() {
				L.e("<< GATT readCharacteristic FAILED", charName);
				mObserver.onCharacteristicRead(c, false, null);
			}

			@Override
			public String toString() {
				return charName;
			}
		});
		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}

	/**
	 * Uses a 5000 timeout and 3 retries.
	 */
	public BTLEQueueResult queueSetNotif(Type c, BTLECommandSetNotifType type) {
		return queueSetNotif(c, type, 5000, 3);
	}

	public BTLEQueueResult queueSetNotif(final Type c, final BTLECommandSetNotifType type, int timeout,
			int retries) {
		final String name = type + "-" + c;
		State state = mState.get();
		final BluetoothGatt gatt = state.getConnectedGatt();
		if (gatt == null) {
			L.e("queueSetNotif no gatt", state, name);
			return BTLEQueueResult.QUEUE_DISABLED;
		}

		final BTLECharacteristic ch = state.getChar(c);
		if (ch == null) {
			L.e("queueSetNotif no char", name);
			return BTLEQueueResult.CHAR_NOT_FOUND;
		}

		// Notifications are switched on the remote side through the CCCD. Without one the request
		// fails with CHAR_NOT_FOUND, like a missing characteristic.
		final BTLEDescriptor desc = ch.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
		if (desc == null) {
			L.w("queueSetNotif CCCD not found", name);
			return BTLEQueueResult.CHAR_NOT_FOUND;
		}

		final String cmdId = createWriteId(ch.getUuid(), desc.getUuid());
		CmdQueue.addP1(new CmdQueue.Cmd(mDevice, cmdId, null, timeout, retries) {

			@Override
			public CmdQueue.CmdSendResult sendReq() {
				BluetoothGatt gatt = mState.get().getConnectedGatt();
				if (gatt == null) {
					return CmdSendResult.SEND_FAIL_DONE;
				}

				BluetoothGattDescriptor gattDesc = desc.getRawDescriptor();
				byte[] value = null;

				switch (type) {
				case NOTIF:
					value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
					break;
				case INDIC:
					value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
					break;
				case DISABLE:
					value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
					break;
				default:
					break;
				}

				// The local notification flag is set first, then the CCCD value is written to the
				// device. Any of the three steps failing returns SEND_FAIL.
				boolean isOK = gatt.setCharacteristicNotification(
						ch.getRawCharacteristic(),
						type.isEnabled());
				if (!isOK) {
					L.e(">> GATT setCharacteristicNotification FAILED", name);
					return CmdSendResult.SEND_FAIL;
				}

				isOK = gattDesc.setValue(value);
				if (!isOK) {
					L.e(">> GATT descriptor.setValue() FAILED");
					return CmdSendResult.SEND_FAIL;
				}

				isOK = gatt.writeDescriptor(gattDesc);
				if (!isOK) {
					L.e(">> GATT writeDescriptor FAILED", name);
					return CmdSendResult.SEND_FAIL;
				}

				L.d(">> GATT writeDescriptor OK", name);
				return CmdSendResult.SENT_OK;
			}

			@Override
			protected void onCmdRspOk(Object result) {
				L.d("<< GATT writeDescriptor OK");
				mObserver.onSetNotifResult(c, true);
			}

			@Override
			protected void onCmdFail() {
				L.e("<< GATT writeDescriptor FAILED");
				mObserver.onSetNotifResult(c, false);
			}

			@Override
			public String toString() {
				return name;
			}
		});
		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}

	public BTLEQueueResult queueWrite(final Type c, final byte[] data, final Packet.Type packetType,
			final int packetId) {
		final String name = c + "-" + packetType + "-" + packetId;
		State state = mState.get();
		final BluetoothGatt gatt = state.getConnectedGatt();
		if (gatt == null) {
			L.e("queueWrite no gatt", state, name);
			return BTLEQueueResult.QUEUE_DISABLED;
		}

		final BTLECharacteristic ch = state.getChar(c);
		if (ch == null) {
			L.e("queueWrite no char", name);
			return BTLEQueueResult.CHAR_NOT_FOUND;
		}

		final String cmdId = createWriteId(ch.getUuid());
		// Packs the packet type and id into one number, for example ordinal 2 and packetId 37 give
		// 20037. Values stay distinct while packetId is below 10000.
		final int packetUid = packetType.ordinal() * 10000 + packetId;
		CmdQueue.addP1(new CmdQueue.Cmd(mDevice, cmdId, packetUid, 5000, 3) {

			@Override
			public CmdQueue.CmdSendResult sendReq() {
				BluetoothGatt gatt = mState.get().getConnectedGatt();
				if (gatt == null) {
					return CmdSendResult.SEND_FAIL_DONE;
				}

				BluetoothGattCharacteristic gattChar = ch.getRawCharacteristic();
				final int props = gattChar.getProperties();
				String debugStr;
				// A characteristic with PROPERTY_WRITE is written with a response. Otherwise
				// no-response is used if allowed. If neither property is set, it logs and writes
				// with the characteristic's current write type.
				if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					debugStr = "ack";
				} else if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					debugStr = "noack";
				} else {
					L.e("sendWrite unknown write type",
							props,
							BTLEStrings.gattCharacteristicProperties(props),
							name);
					debugStr = "err";
				}

				boolean isOK = gattChar.setValue(data);
				if (!isOK) {
					L.e("sendWrite characteristic.setValue() FAILED", debugStr, name);
					return CmdSendResult.SEND_FAIL;
				}

				isOK = gatt.writeCharacteristic(gattChar);
				if (!isOK) {
					L.e(">> GATT writeCharacteristic FAILED", debugStr, name);
					return CmdSendResult.SEND_FAIL;
				}

				L.d(">> GATT writeCharacteristic OK", debugStr, name, Arrays.toString(data));
				return CmdSendResult.SENT_OK;
			}

			@Override
			protected void onCmdRspOk(Object result) {
				L.d("<< GATT writeCharacteristic OK");
				mObserver.onCharacteristicWrite(c, true);
			}

			@Override
			protected void onCmdFail() {
				L.e("<< GATT writeCharacteristic FAIL");
				mObserver.onCharacteristicWrite(c, false);
			}

			@Override
			public String toString() {
				return name;
			}
		});
		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}

	@Override
	protected void finalize() throws Throwable {
		L.i("alloc-finalize");
		super.finalize();
	}

	private static enum Event {
		GATT_CONN,
		GATT_DISCONN,
		POLL,
		CONNECT,
		DISCONNECT,
		INTERUPT,
		READ_RSSI,
		STATE_ENTRY,
		SERVICES
	};

	/**
	 * Clears the map first, so it ends up holding only what the current services offer.
	 * Characteristics are keyed by Type, so when two services expose the same Type the later one
	 * replaces the earlier.
	 */
	private static void populateChars(BluetoothGatt gatt, Map<Type, BTLECharacteristic> chars,
			Logger L) {
		chars.clear();
		for (BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				BTLECharacteristic ch = BTLECharacteristic.create(c);
				if (ch != null) {
					L.d("CHAR", ch, BTLEStrings.gattCharacteristicProperties(ch.getRawCharacteristic()
							.getProperties()));
					chars.put(ch.getType(), ch);
				} else {
					L.d("CHAR unsupported characteristic", c.getUuid());
				}
			}
		}
	}

	/**
	 * Acted on only in CONNECTED. Other states log READ_RSSI as unexpected, except State_NULL,
	 * which throws.
	 */
	void queueReadRssi() {
		handleEvent(Event.READ_RSSI);
	}

	/**
	 * Calls the BluetoothGatt method named refresh through reflection. Any exception is printed
	 * and the result is false.
	 */
	private boolean bluetoothGattRefresh(BluetoothGatt gatt) {
		boolean isOK = false;
		try {
			Method localMethod = gatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				isOK = (Boolean) localMethod.invoke(gatt);
				L.i(isOK, ">> GATT refresh", isOK ? "OK" : "FAILED");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}

	/**
	 * Connects to device's GATT Server. This operation is asynchronous and the status is reported
	 * via the callback
	 */
	private BluetoothGatt connectGatt(BluetoothGatt prevGatt, Context context,
			BluetoothDevice device,
			BluetoothGattCallback gattCallback) {

		// Any previous handle is closed and dropped, so each call opens a new connection through
		// device.connectGatt. It returns null if that call returns null or throws.
		if (prevGatt != null) {
			prevGatt.close();
			prevGatt = null;
		}

		if (prevGatt != null) {
			boolean isOK = prevGatt.connect();
			if (isOK) {
				L.i("connectGatt prevGatt.connect() OK");
				return prevGatt;
			} else {
				L.e("connectGatt prevGatt.connect() FAILED");
				return null;
			}
		}

		try {
			// autoConnect is false, so Android makes a direct connection attempt instead of
			// waiting for the device to appear.
			BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
			if (gatt != null) {
				L.i("connectGatt device.connectGatt() OK");
				return gatt;
			} else {
				L.e("connectGatt device.connectGatt() FAILED");
				return null;
			}
		} catch (Exception e) {
			L.e("connectGatt device.connectGatt() THREW", e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Holds the characteristics found in discovery. Only this state, and DISCOVERING once
	 * characteristics are found, hands out a gatt for queued commands.
	 */
	private class State_CONNECTED extends State {
		private final Map<Type, BTLECharacteristic> chars;

		private State_CONNECTED(BluetoothGatt gatt, Map<Type, BTLECharacteristic> chars) {
			super(gatt);
			assertNotNull(gatt);
			// Wraps, without copying, the map that DISCOVERING filled.
			this.chars = Collections.unmodifiableMap(chars);
		}

		@Override
		public BTLECharacteristic getChar(Type c) {
			return chars.get(c);
		}

		@Override
		public Map<BTLECharacteristic.Type, BTLECharacteristic> copyChars() {
			// The EnumMap copy constructor throws on an empty map that isn't an EnumMap, and the
			// unmodifiable wrapper isn't one, so the empty case returns a HashMap.
			if (chars.isEmpty()) {
				return new HashMap<BTLECharacteristic.Type, BTLECharacteristic>();
			} else {
				return new EnumMap<Type, BTLECharacteristic>(chars); // Make a defensive copy
			}
		}

		@Override
		BluetoothGatt getConnectedGatt() {
			return gatt;
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTED;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				// Once connected, this device no longer needs the head of the shared queue.
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}
				return;

			case CONNECT:
			case GATT_CONN:
			case SERVICES	:
				L.e("Unexpected event", event, "in", this);
				return;

			case GATT_DISCONN:
				// A lost link goes to recovery with the same gatt, so RECOVERING can disconnect it
				// and CONNECTING can later close it.
				gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
				return;

			case POLL:
				// polls counts POLL events since entry, so the observer receives the number of
				// polls spent connected.
				long pollCount = iterateStateTime();
				mObserver.onConnectedPoll(pollCount);
				return;

			case DISCONNECT:
				gotoState(new State_DISCONNECTING(gatt));
				return;

			case INTERUPT:
				gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
				return;

			case READ_RSSI:
				// Uses this state's gatt, a 2000 timeout and 1 retry. The id must stay "RSSI" to
				// match onRssiRead. A failure is only logged and the observer is not told.
				CmdQueue.addP1(new CmdQueue.Cmd(mDevice, "RSSI", null, 2000, 1) {

					@Override
					public CmdSendResult sendReq() {
						boolean isOK = gatt.readRemoteRssi();
						L.de(isOK, ">> GATT readRemoteRssi", isOK ? "OK" : "FAILED");
						return isOK ? CmdSendResult.SENT_OK : CmdSendResult.SEND_FAIL;
					}

					@Override
					protected void onCmdRspOk(Object result) {
						int rssiDBm = (Integer) result;
						L.d("<< GATT readRemoteRssi OK", rssiDBm);
						mObserver.onReadRemoteRssi(rssiDBm);
					}

					@Override
					protected void onCmdFail() {
						L.e("<< GATT readRemoteRssi FAILED");
					}
				});
				return;

			default:
				throw new AssertionError(event.name());
			}
		}

		@Override
		public String toString() {
			return "CONNECTED";
		}
	}

	/**
	 * Opens the GATT connection and waits for the connected callback. The new handle is kept in
	 * newGattRef, because the gatt field holds the previous handle passed in.
	 */
	private class State_CONNECTING extends State {
		final AtomicReference<BluetoothGatt> newGattRef;

		State_CONNECTING(BluetoothGatt gatt) {
			super(gatt);
			this.newGattRef = new AtomicReference<BluetoothGatt>(gatt);
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				BluetoothGatt gatt;
				// The GATT_CONN and GATT_DISCONN handlers lock newGattRef too, so a callback that
				// arrives while connectGatt runs waits until the new handle is stored.
				synchronized (newGattRef) {
					BluetoothGatt prevGatt = newGattRef.get();
					gatt = connectGatt(prevGatt, mContext, mDevice, mBTLEGattCallback);
					newGattRef.set(gatt);
				}

				// connectGatt(..) failed, try to recover
				if (gatt == null) {
					// No handle was opened, so RECOVERING has nothing to disconnect and gets null.
					gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
				}
				return;

			case CONNECT:
			case SERVICES:
			case READ_RSSI:
				L.e("Unexpected event", event, "in", this);
				return;

			case GATT_CONN:
				BluetoothGatt newGatt;
				synchronized (newGattRef) {
					newGatt = newGattRef.get();
				}
				// newGattRef is null only if connectGatt returned null, and that case has already
				// moved to RECOVERING.
				if (newGatt == null) {
					L.e("handleEvent GATT_CONN unexpected newGatt null");
					gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				} else {
					gotoState(new State_DISCOVERING(newGatt));
				}
				return;

			case GATT_DISCONN:
				BluetoothGatt failGatt;
				synchronized (newGattRef) {
					failGatt = newGattRef.get();
				}
				gotoState(new State_RECOVERING(failGatt, SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
				return;

			case POLL:
				if (!BTLEChecker.isEnabled(getContext())) {
					L.e("Bluetooth is off");
					gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_DISABLED));
					return;
				}

				long waited = iterateStateTime();
				// At poll 10 the device leaves the shared queue so other devices can start while
				// this one keeps trying. At poll 15 it logs again, and at poll 60 it gives up and
				// moves to RECOVERING.
				if (waited == 10) { // 10 seconds
					synchronized (CONNECT_QUEUE) {
						L.w("Releasing connect lock");
						CONNECT_QUEUE.removeAll(mDevice);
					}
				} else if (waited >= 60) { // 60 seconds
					L.e(this, "TIMEOUT");
					gotoState(new State_RECOVERING(newGattRef.get(), SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT));
				} else if (waited % 5 == 0) {
					L.d("Still connecting...");
				}
				return;

			case DISCONNECT:
				gotoState(new State_DISCONNECTING(newGattRef.get()));
				return;

			case INTERUPT:
				gotoState(new State_RECOVERING(newGattRef.get(), SensorConnectionError.BTLE_INTERUPTED));
				return;

			default:
				throw new AssertionError(event.name());
			}
		}

		@Override
		public String toString() {
			return "CONNECTING";
		}
	}

	/**
	 * Final state. Entry closes the gatt, and every later event is logged and ignored, so no event
	 * leads out of it.
	 */
	private class State_DISCONNECTED extends State {
		State_DISCONNECTED(BluetoothGatt gatt) {
			super(gatt);
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.DISCONNECTED;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}

				// gatt may be null when reached from WAIT_CONNECT or RECOVERING without a handle.
				if (gatt != null) {
					L.i(">> GATT close");
					gatt.close();
				}
				System.gc();
				// Called after closing, so the callback object is stopped only once the gatt is
				// released.
				mBTLEGattCallback.stop();
				return;

			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case GATT_DISCONN:
			case POLL:
			case DISCONNECT:
			case INTERUPT:
			case READ_RSSI:
				L.e("Unexpected event", event, "in", this);
				return;

			default:
				throw new AssertionError(event.name());
			}
		}

		@Override
		public String toString() {
			return "DISCONNECTED";
		}
	}

	/**
	 * Requests a disconnect and waits for the disconnected callback or DISCONNECTING_TIMEOUT_SEC
	 * polls. Both lead to DISCONNECTED, which closes the gatt.
	 */
	private class State_DISCONNECTING extends State {

		State_DISCONNECTING(BluetoothGatt gatt) {
			super(gatt);
			assertNotNull(gatt);
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.DISCONNECTING;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}
				L.i(">> GATT disconnect");
				// Only asks for disconnection. Closing is left to DISCONNECTED so the disconnected
				// callback can still arrive.
				gatt.disconnect();
				return;

			case CONNECT:
			case GATT_CONN:
			case SERVICES	:
			case DISCONNECT:
			case INTERUPT:
			case READ_RSSI:
				L.e("Unexpected event", event, "in", this);
				return;

			case GATT_DISCONN:
				gotoState(new State_DISCONNECTED(gatt));
				return;

			case POLL:
				long waited = iterateStateTime();
				if (waited >= DISCONNECTING_TIMEOUT_SEC) {
					L.e(this, "TIMEOUT");
					gotoState(new State_DISCONNECTED(gatt));
				} else if (waited % 5 == 0) {
					L.d("Still disconnecting...");
				}
				return;

			default:
				throw new AssertionError(event.name());
			}
		}

		@Override
		public String toString() {
			return "DISCONNECTING";
		}
	}

	/**
	 * Fills chars from the gatt's services, either from the cache on entry or after
	 * discoverServices reports back, then hands the same map to CONNECTED.
	 */
	private class State_DISCOVERING extends State {
		final Map<Type, BTLECharacteristic> chars = new EnumMap<Type, BTLECharacteristic>(Type.class);

		public State_DISCOVERING(BluetoothGatt gatt) {
			super(gatt);
			assertNotNull(gatt);
		}

		@Override
		public Map<BTLECharacteristic.Type, BTLECharacteristic> copyChars() {
			synchronized (chars) {
				return new EnumMap<Type, BTLECharacteristic>(chars); // Make a defensive copy
			}
		}

		@Override
		public BTLECharacteristic getChar(Type c) {
			synchronized (chars) {
				return chars.get(c);
			}
		}

		/**
		 * Returns null while chars is empty, so queue methods report QUEUE_DISABLED until
		 * characteristics are known.
		 */
		@Override
		BluetoothGatt getConnectedGatt() {
			synchronized (chars) {
				if (chars.isEmpty()) {
					return null;
				}
				return gatt;
			}
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				// Refreshes only when a hard interupt asked for it, so that services are read
				// fresh instead of from the cache.
				boolean isClean = mCleanDiscovery.getAndSet(false);
				if (isClean) {
					boolean isOK = bluetoothGattRefresh(gatt);
					L.ie(isOK, ">> GATT bluetoothGattRefresh()", isOK);
				}

				// Read the Service info
				synchronized (chars) {
					populateChars(gatt, chars, L);
				}

				//Use chars on the current gatt if they're available
				//choosing not to call discoverServices()
				if (chars.size() > 0) {
					L.i("Pre discovery characteristics found");
					// The observer is notified before the move to CONNECTED. chars is already
					// filled here, so getConnectedGatt works and the observer can queue commands
					// in this callback, and CONNECTED reports connected, so gotoState doesn't
					// clear them.
					mObserver.onCharacteristicsDiscovered(EnumSet.copyOf(chars.keySet()));
					gotoState(new State_CONNECTED(gatt, chars));
				} else if (gatt.discoverServices()) {
					L.i(">> GATT discoverServices() OK");
				} else {
					L.e(">> GATT discoverServices() FAIL");
					gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				}
				return;

			case CONNECT:
			case GATT_CONN:
			case READ_RSSI:
				L.e("Unexpected event", event, "in", this);
				return;

			case SERVICES:
				boolean isOk = (Boolean) data[0];
				if (isOk) {
					synchronized (chars) {
						populateChars(gatt, chars, L);
					}

					// EnumSet.copyOf throws on an empty collection that isn't an EnumSet, hence
					// the size check.
					if (chars.size() > 0) {
						mObserver.onCharacteristicsDiscovered(EnumSet.copyOf(chars.keySet()));
					}
					// A successful discovery with no known characteristics still reaches
					// CONNECTED, with an empty map.
					gotoState(new State_CONNECTED(gatt, chars));
				} else {
					gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				}
				return;

			case GATT_DISCONN:
				gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
				return;

			case POLL:
				long waited = iterateStateTime();
				if (waited >= DISCOVERY_TIMEOUT_SEC) {
					L.e(this, "TIMEOUT");
					gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT));
				} else if (waited % 5 == 0) {
					L.d("Still discovering...");
				}
				return;

			case DISCONNECT:
				gotoState(new State_DISCONNECTING(gatt));
				return;

			case INTERUPT:
				gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
				return;

			default:
				throw new AssertionError(event.name());
			}
		}

		@Override
		public String toString() {
			return "DISCOVERING";
		}
	}

	/**
	 * Initial state, reached without an entry step. CONNECT moves it to WAIT_CONNECT and POLL only
	 * counts.
	 */
	private class State_NULL extends State {
		protected State_NULL() {
			super(null);
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				return;

			case CONNECT:
				gotoState(new State_WAIT_CONNECT(null));
				return;

			case GATT_CONN:
			case SERVICES:
			case GATT_DISCONN:
			case DISCONNECT:
			case INTERUPT:
			case READ_RSSI:
				// Unlike other states, these events throw here instead of being logged.
				throw new AssertionError("Unexpected event " + event + " in " + this);

			case POLL:
				iterateStateTime();
				return;
			default:
				throw new AssertionError(event.name());

			}
		}

		@Override
		public String toString() {
			return "NULL";
		}
	}

	/**
	 * Disconnects, waits recoveryTimeSec polls, then goes back to WAIT_CONNECT with the same gatt.
	 * The constructor reports the error to the observer before gotoState runs.
	 */
	private class State_RECOVERING extends State {
		private final int recoveryTimeSec;

		public State_RECOVERING(BluetoothGatt gatt, SensorConnectionError error) {
			super(gatt);
			// Takes the wait set by interupt(), if any, and restores the default for later
			// recoveries. For example, after interupt() this state waits 2 polls and the next one
			// waits 8.
			this.recoveryTimeSec = mRecoveryTimeSec.getAndSet(RECOVERY_TIMEOUT_SEC);
			mObserver.onDeviceError(error);
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}

				if (gatt != null) {
					L.i(">> GATT disconnect");
					// The handle is disconnected but not closed. It goes on to WAIT_CONNECT and
					// CONNECTING, where connectGatt closes it before opening a new one.
					gatt.disconnect();
				}
				return;

			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case READ_RSSI:
				L.e("Unexpected event", event, "in", this);
				return;

			// This state's own disconnect request makes this callback expected, so it must not
			// start another recovery.
			case GATT_DISCONN:
				// Ignore
				return;

			case POLL:
				long waited = iterateStateTime();
				// Disconnect for recoveryTimeSec and then return to WAIT_CONNECT
				if (waited >= recoveryTimeSec) {
					L.i("RECOVERY COMPLETE");
					// Passes the old gatt along so the next connectGatt can close it.
					gotoState(new State_WAIT_CONNECT(gatt));
				}
				return;

			case DISCONNECT:
				gotoState(new State_DISCONNECTED(gatt));
				return;

			case INTERUPT:
				// There might be multiple interupts queued up. Just ignore
				return;

			default:
				throw new AssertionError(event.name());
			}
		}

		@Override
		public String toString() {
			return "RECOVERING";
		}
	}

	/**
	 * Waits in the shared queue until this device is at its head and Bluetooth is on, then moves
	 * to CONNECTING.
	 */
	private class State_WAIT_CONNECT extends State {
		protected State_WAIT_CONNECT(BluetoothGatt gatt) {
			super(gatt);
		}

		@Override
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		void handleEvent(Event event, Object... data) {
			switch (event) {
			case STATE_ENTRY:
				// Removing before adding keeps a single entry and puts this device at the back.
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice); // clean out any prev pending connect
					CONNECT_QUEUE.add(mDevice);
				}
				return;

			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case GATT_DISCONN:
			case INTERUPT:
			case READ_RSSI:
				L.e("Unexpected event", event, "in", this);
				return;

			case POLL:
				iterateStateTime();
				if (!BTLEChecker.isEnabled(getContext())) {
					L.e("handleEvent POLL Bluetooth not enabled");
					return;
				}

				BluetoothDevice checkDevice = null;
				synchronized (CONNECT_QUEUE) {
					// For example, with the queue holding A then B, B's polls return here until A
					// leaves the queue, and then B's next poll moves it to CONNECTING.
					checkDevice = CONNECT_QUEUE.getFirst();
					// An empty queue is logged and this device connects anyway.
					if (checkDevice == null) {
						L.e("handleEvent POLL unexpected empty connect queue");
						// Fall through
					} else if (!checkDevice.equals(mDevice)) {
						L.w("handleEvent POLL waiting for", checkDevice.getName());
						return;
					}
				}

				gotoState(new State_CONNECTING(gatt));
				return;

			case DISCONNECT:
				gotoState(new State_DISCONNECTED(gatt));
				return;

			default:
				throw new AssertionError(event.name());
			}
		}

		@Override
		public String toString() {
			return "WAIT_CONNECT";
		}
	}

	/**
	 * The new state is stored before its entry step runs, so events raised during entry reach the
	 * new state. An entry step may itself call gotoState, so transitions can nest, and mState then
	 * holds the innermost state.
	 */
	private void gotoState(State newState) {
		State prevState = mState.getAndSet(newState);
		L.i("gotoState", prevState, ">>", newState);

		mPoller.restart(false); // Delay the main loop polls
		L.setPrefix(newState.toString());
		// Commands queued for this device are dropped whenever the new state does not report
		// connected, so none run against an old or missing connection.
		if (!newState.isConnected()) {
			int clearCount = CmdQueue.clearClient(mDevice);
			L.i("gotoState", newState, clearCount, "cmds removed from queue");
		}

		if (newState.isDisconnected()) {
			mPoller.stop();
		}
		// Entry runs after the queue is cleared and the poller is restarted or stopped.
		newState.handleEvent(Event.STATE_ENTRY);
		mObserver.onDeviceConnectionStateChanged(newState.getSensorConnectionState());
	}

	/**
	 * Sends the event to whichever state is current when it is called. There is no lock here, and
	 * events come from both the poller and GATT callbacks.
	 */
	private void handleEvent(Event event, Object... data) {
		mState.get().handleEvent(event, data);
	}

	/**
	 * Read ids take the form READ-<uuid>. The callbacks build the same string to complete the
	 * matching command.
	 */
	private static String createReadId(UUID uuid) {
		StringBuilder sb = new StringBuilder();
		sb.append("READ-").append(uuid.toString());
		return sb.toString();
	}

	/**
	 * Characteristic write ids take the form WRITE-<uuid>, shared by queueWrite and onCharWrite.
	 */
	private static String createWriteId(UUID uuid) {
		StringBuilder sb = new StringBuilder();
		sb.append("WRITE-").append(uuid.toString());
		return sb.toString();
	}

	/**
	 * Descriptor write ids take the form WRITE-<char uuid>-<descriptor uuid>.
	 */
	private static String createWriteId(UUID uuid, UUID descripUuid) {
		StringBuilder sb = new StringBuilder();
		sb.append("WRITE-").append(uuid.toString()).append("-").append(descripUuid.toString());
		return sb.toString();
	}

	/**
	 * Base state of the GATT state machine
	 */
	private abstract class State {
		/**
		 * The handle this state works with, which may be null in NULL, WAIT_CONNECT, RECOVERING
		 * and DISCONNECTED.
		 */
		final BluetoothGatt gatt;
		/**
		 * Count of POLL events handled by this state object. It restarts at zero in each new state
		 * because every transition builds a new instance.
		 */
		int polls = 0;

		protected State(BluetoothGatt gatt) {
			this.gatt = gatt;
		}

		/**
		 * States without characteristics return an empty map.
		 */
		public Map<BTLECharacteristic.Type, BTLECharacteristic> copyChars() {
			return new HashMap<Type, BTLECharacteristic>();
		}

		void assertNotNull(Object obj) {
			if (obj == null) {
				throw new IllegalArgumentException();
			}
		}

		final boolean isConnected() {
			return getSensorConnectionState().isConnected();
		}

		final boolean isDisconnected() {
			return getSensorConnectionState().isDisconnected();
		}

		/**
		 * Pre-increments, so the first poll after entry returns 1.
		 */
		long iterateStateTime() {
			return ++polls;
		}

		public BTLECharacteristic getChar(Type c) {
			return null;
		}

		BluetoothGatt getConnectedGatt() {
			return null;
		}

		abstract SensorConnectionState getSensorConnectionState();

		abstract void handleEvent(Event event, Object... data);

		@Override
		public abstract String toString();
	}

}
