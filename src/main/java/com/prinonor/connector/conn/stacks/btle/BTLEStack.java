/*
 * Runs Bluetooth LE discovery and reports found, updated and lost devices to one DiscoveryListener
 * at a time. Results from BTLEStackScanner and TimexChecker both enter onDiscoveryResult, which
 * keeps one BTLEConnectionParams per device address in the lock-guarded MustLock and posts
 * callbacks through a DiscoveryHelper. While discovering, a RunPoller cycles the scanner off and
 * on and drops devices whose last RSSI is too old. A BluetoothIntentListener started in the
 * constructor stops discovery and interrupts BTLE devices when the adapter is being disabled, and
 * forwards each state change to the Observer.
 */
package com.prinonor.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import com.prinonor.common.intents.BluetoothIntentListener;
import com.prinonor.common.log.Logger;
import com.prinonor.common.threading.Handler;
import com.prinonor.common.threading.RunPoller;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.BTLEConnectionParams;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.devices.BaseDevice;
import com.prinonor.connector.conn.devices.btle.BTLEDevice;
import com.prinonor.connector.conn.stacks.Stack;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.prinonor.connector.util.Features;
import com.prinonor.connector.util.btle.BTLEChecker;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BTLEStack extends Stack
{
	private static final Logger L = new Logger(BTLEStack.class.getSimpleName());
	private final TimexChecker mTimexChecker;
	private final BTLEStackScanner mBTLEStackScanner;

	public BTLEStack(Context context, Stack.Observer observer)
	{
		super(context, observer);


		IntentFilter observeFilter = new IntentFilter();
		observeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// Instance field initializers, including mBluetoothIntentListener and
		// mBTLEStackScannerParent, run before this body even though they are declared further
		// down, so both are set here.
		mBluetoothIntentListener.start(mContext);

		mTimexChecker = new TimexChecker()
		{
			@Override protected void onTimexDiscovered(String deviceName, BluetoothDevice bluetoothDevice)
			{
				// Devices found by the Timex checker take the same path as scan results, with a
				// fixed RSSI of -100 and the DISPLAY type.
				BTLEStack.this.onDiscoveryResult(deviceName, bluetoothDevice, -100, HardwareConnectorTypes.SensorType.DISPLAY);
			}
		};

		mBTLEStackScanner = BTLEStackScanner.create(mBTLEStackScannerParent);
	}

	/**
	 * Shared discovery state, read and written only while holding ML. A non-null discoveryHelper
	 * means discovery is running; discoveredParams holds devices currently seen and loses entries
	 * as they age out, while discoveredParamsHistory only ever grows and so remembers every device
	 * seen since construction.
	 */
	private static class MustLock
	{
		DiscoveryHelper discoveryHelper;
		Set<BTLEConnectionParams> discoveredParams = new HashSet<BTLEConnectionParams>();
		Set<BTLEConnectionParams> discoveredParamsHistory = new HashSet<BTLEConnectionParams>();
	}

	/**
	 * Binds one DiscoveryListener to a handler; each notify method posts the listener call to that
	 * handler instead of calling the listener directly.
	 */
	private class DiscoveryHelper
	{
		private final DiscoveryListener mListener;
		private final Handler mCallbackHandler;
		
		public DiscoveryHelper(DiscoveryListener listener)
		{
			mListener = listener;
			mCallbackHandler = Handler.main("DiscoveryHelper");
		}

		public void notifyDeviceDiscovered(final ConnectionParams connectionParams)
		{
			if(connectionParams == null) throw new IllegalArgumentException();
			mCallbackHandler.post(new Runnable()
			{
				@Override public void run()
				{
					mListener.onDeviceDiscovered(connectionParams);
				}
			});
		}


		public void notifyDiscoveredDeviceRssiChanged(final BTLEConnectionParams connectionParams)
		{
			mCallbackHandler.post(new Runnable()
			{
				@Override public void run()
				{
					// The RSSI is read when the runnable runs, not when it was posted, so it may
					// already reflect a later update.
					mListener.onDiscoveredDeviceRssiChanged(connectionParams, connectionParams.getRssi());
				}
			});
		}

		public void notifyDiscoveredDeviceLost(final ConnectionParams connectionParams)
		{
			mCallbackHandler.post(new Runnable()
			{
				@Override public void run()
				{
					mListener.onDiscoveredDeviceLost(connectionParams);
				}
			});
		}
	}

	/** use this to protect shared data (discovery, etc) */
	private final MustLock ML = new MustLock();


	private static final long DISCOVERY_CYCLE_ACTIVE_POLLS = 30;
	private static final long DISCOVERY_CYCLE_SLEEP_POLLS = 2;
	private static final long MAX_DISCOVERED_DEVICE_RSSI_AGE_SEC = 20;

	/**
	 * Each poll while discovering steps a scan cycle by poll count: at 30 the scanner stops, at 32
	 * it starts again and the count resets, so scanning runs for 30 polls and rests for 2. It then
	 * drops discovered devices whose RSSI is 20 or more seconds old.
	 */
	private final RunPoller mDiscoveryPoller = RunPoller.main(1000, "BTLEStack.Discovery", new Runnable()
	{
		@Override public void run()
		{
			if (!isDiscovering())
			{
				L.e("onDiscoveryPoll unexpected poll while NOT discovering");
				return;
			}

			long discoveryPollCount = mDiscoveryPoller.getPollCount();
			if (discoveryPollCount == DISCOVERY_CYCLE_ACTIVE_POLLS)
			{
				L.i("onDiscoveryPoll discovery sleeping");
				mBTLEStackScanner.stopDiscovery();
			} else if (discoveryPollCount == (DISCOVERY_CYCLE_ACTIVE_POLLS + DISCOVERY_CYCLE_SLEEP_POLLS))
			{
				DiscoveryResult.DiscoveryResultCode result = mBTLEStackScanner.startDiscovery();
				L.ie(result.success(), "onDiscoveryPoll startDiscovery", result);
				mDiscoveryPoller.resetPollCount();
			}


			synchronized (ML)
			{
				// Discovery may have stopped since the check at the top of this poll; in that case
				// nothing is aged.
				if (ML.discoveryHelper == null)
				{
					return;
				}
				Iterator<BTLEConnectionParams> it = ML.discoveredParams.iterator();
				while (it.hasNext())
				{
					// only notify if time has expired
					BTLEConnectionParams params = it.next();
					// Example: a device last heard 25 seconds ago gets RSSI 0, leaves
					// discoveredParams and is reported lost; a later advertisement from it is then
					// handled as a new device in onDiscoveryResult.
					if (params.getRssiTime().getAge().asSeconds() >= MAX_DISCOVERED_DEVICE_RSSI_AGE_SEC)
					{
						L.w("onDiscoveryPoll discovered device lost", params);
						params.setRssi(0);
						it.remove();
						ML.discoveryHelper.notifyDiscoveredDeviceLost(params);
					}
				}
			}
		}
	});


	@Override
	public DiscoveryResult.DiscoveryResultCode startDiscovery(DiscoveryListener listener)
	{
		L.i("startDiscovery");

		// The state is read once, so the switch acts on that one snapshot.
		HardwareConnectorEnums.HardwareConnectorState hardwareState = getHardwareState();
		L.ie(hardwareState.ready(), "startDiscovery", hardwareState);

		DiscoveryResult.DiscoveryResultCode result = null;

		switch (hardwareState)
		{
			case HARDWARE_READY:
				synchronized (ML)
				{
					// A second call while a helper exists is refused and the first listener stays
					// in place.
					if (ML.discoveryHelper != null)
					{
						L.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
						return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
					}

					result = mBTLEStackScanner.startDiscovery();


					if (result.success())
					{
						L.i("startDiscovery OK");
						synchronized (ML)
						{
							// Clears devices left from an earlier run so each one is reported
							// again to the new listener.
							ML.discoveredParams.clear();
							ML.discoveryHelper = new DiscoveryHelper(listener);

							// Report already connected devices as discovered
							Collection<SensorConnection> allConnections =  getSensorConnections();
							for(SensorConnection connection : allConnections)
							{
								if(connection.isConnected())
								{
									ConnectionParams connectionParams = connection.getConnectionParams();
									ML.discoveryHelper.notifyDeviceDiscovered(connectionParams);
									ML.discoveredParams.add((BTLEConnectionParams)connectionParams);
								}
							}
						}


						// With BTLE_SINGLE_SCAN enabled no poller runs, so the scan is neither
						// cycled nor aged.
						if (!Features.isEnabled(Features.Type.BTLE_SINGLE_SCAN))
						{
							mDiscoveryPoller.start();
						}
						mTimexChecker.startDiscovery(mContext);
					} else
					{
						L.e("startDiscovery FAILED");
					}
				}
				break;

			case HARDWARE_NOT_ENABLED:
				result = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED;
				break;

			case HARDWARE_NOT_SUPPORTED:
				result = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
				break;

			default:
				throw new AssertionError("startDiscovery unexpected enum constant " + hardwareState);
		}
		return result;
	}

	/**
	 * Devices are matched by address, ignoring case. A known device only has its RSSI updated and
	 * an RSSI change reported; an unknown one gets new params, is added and reported as
	 * discovered. Results that arrive while not discovering are logged and dropped.
	 */
	protected void onDiscoveryResult(String deviceName, final BluetoothDevice device, int rssi, HardwareConnectorTypes.SensorType sensorType)
	{
		synchronized (ML)
		{
			if (ML.discoveryHelper != null)
			{
				BTLEConnectionParams result = null;

				for (BTLEConnectionParams next : ML.discoveredParams)
				{
					if (device.getAddress().equalsIgnoreCase(next.getBluetoothDevice().getAddress()))
					{
						result = next;
						break;
					}
				}
				if (result != null)
				{
					L.v("onDiscoveryResult device already found", result);
					result.setRssi(rssi);
					ML.discoveryHelper.notifyDiscoveredDeviceRssiChanged(result);
				} else
				{
					result = new BTLEConnectionParams(deviceName, device, sensorType);
					result.setRssi(rssi);
					L.i("onDiscoveryResult new device found", result);

					ML.discoveredParams.add(result);
					ML.discoveryHelper.notifyDeviceDiscovered(result);

					// The history makes getProductType run only on the first sighting of params
					// equal to these, not again when the device is rediscovered after being lost.
					if (!ML.discoveredParamsHistory.contains(result))
					{
						result.getProductType();  // force a productType lookup here
						ML.discoveredParamsHistory.add(result);
					}

				}

			} else
			{
				L.e("onDiscoveryResult not discovering");
			}
		}
	}

	@Override
	public void stopDiscovery()
	{
		L.i("stopDiscovery");
		boolean wasDiscovering;
		synchronized (ML)
		{
			// The flag is read and cleared under the lock, so of two concurrent calls only one
			// stops the scanner; the poller and Timex checker are stopped on every call.
			wasDiscovering = ML.discoveryHelper != null;
			ML.discoveryHelper = null;
		}
		if (wasDiscovering)
		{
			mBTLEStackScanner.stopDiscovery();
		} else
		{
			L.w("stopDiscovery already stopped");
		}
		mDiscoveryPoller.stop();
		mTimexChecker.stopDiscovery();
	}

	@Override
	protected Logger L()
	{
		return L;
	}

	private final BTLEStackScanner.Parent mBTLEStackScannerParent = new BTLEStackScanner.Parent()
	{
		@Override public void onDiscoveryResult(String deviceName, BluetoothDevice bluetoothDevice, int rssi, HardwareConnectorTypes.SensorType sensorType)
		{
			BTLEStack.this.onDiscoveryResult(deviceName, bluetoothDevice, rssi, sensorType);
		}

		@Override public Context getContext()
		{
			return mContext;
		}
	};


	@Override public void shutdown()
	{
		L.i("shutdown");
		// The base shutdown disconnects every sensor connection before the intent listener is
		// stopped.
		super.shutdown();

		mBluetoothIntentListener.stop();
	}

	@Override
	public boolean isEnabled()
	{
		return getHardwareState().ready();
	}


	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType()
	{
		return HardwareConnectorTypes.NetworkType.BTLE;
	}


	@Override
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState()
	{
		// BTLEChecker is asked on every call, so the state is never cached; both unsupported
		// statuses map to HARDWARE_NOT_SUPPORTED and any other status throws.
		BTLEChecker.BTLEStatus btleCheck = BTLEChecker.checkStatus(mContext);

		switch (btleCheck)
		{
			case BTLE_ENABLED:
				return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;

			case BTLE_NOT_ENABLED:
				return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;

			case BTLE_NOT_SUPPORTED:
			case BT_NOT_SUPPORTED:
				return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

			default:
				throw new AssertionError("Unexpected enum constant " + btleCheck);
		}
	}


	@Override
	public boolean isDiscovering()
	{
		synchronized (ML)
		{
			return ML.discoveryHelper != null;
		}
	}

	@Override
	public void getDiscoveredConnectionParams(Set<ConnectionParams> out)
	{
		synchronized (ML)
		{
			// Copies the current discovered params into out while holding the lock, so out holds a
			// snapshot.
			out.addAll(ML.discoveredParams);
		}
	}


	public void interuptAll(String reason)
	{
		L.i("interuptAll", reason);

		// Only connections whose device is a BTLEDevice are interrupted, each with false as the
		// first argument and the given reason.
		Collection<SensorConnection> allConnections =  getSensorConnections();
		for(SensorConnection connection : allConnections)
		{
			BaseDevice baseDevice = connection.getDevice();
			if(baseDevice instanceof BTLEDevice)
			{
				BTLEDevice device = (BTLEDevice)baseDevice;
				device.interupt(false, reason);
			}
		}
	}
	
	
	private final BluetoothIntentListener mBluetoothIntentListener = new BluetoothIntentListener()
	{
		@Override protected void onBtleStateChanged(BtleState currentState, BtleState curLastState)
		{
			L.i("onBtleStateChanged from", curLastState, "to", currentState);
			// On DISABLING, discovery stops before devices are interrupted; after any state
			// change, DISABLING or not, the Observer gets the state freshly read from
			// getHardwareState.
			switch(currentState)
			{
				case DISABLING:
					stopDiscovery();
					interuptAll("BTLEStack BluetoothAdapter.DISABLING");
					break;

				default:
					break;
			}
			mObserver.onHardwareStateChanged(BTLEStack.this, getHardwareState());
		}
	};

	

}
