/*
 * Tracks battery state for a connected device and reports it to listeners. Requests go out through
 * sendReadBatteryData, which queues GATT reads for the configured characteristics. The replies
 * return as packets to processPacket, which maps the percentage to a BatteryLevel, stores the
 * result under mMustLock and posts it to listeners on the callback handler. The product type,
 * fetched once from the observer, picks the threshold rules and whether the power-state
 * characteristic is read.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Battery;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.conn.devices.btle.BTLEGattSM;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.batt.BatteryLevelPacket;
import com.prinonor.connector.packets.batt.LevelStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class Batt_Helper extends CharacteristicHelper implements Battery {

	
	public static final int LEVEL_UNKNOWN = -1;

	/**
	 * Lower bounds in percent for each level; for example 20 maps to GOOD, 10 to LOW, 3 to
	 * CRITICAL and -1 to UNKNOWN under the standard rules.
	 */
	public static final int MIN_LEVEL_GOOD = 15;
	public static final int MIN_LEVEL_LOW = 5;
	public static final int MIN_LEVEL_CRITICAL = 0;

	private static final Logger L = new Logger("Batt_Helper");

	private final BTLEGattSM mBtleGatt;
	private final BTLECharacteristic.Type mBattLevCh, mBattLevStateCh, mBattPowStateCh;

	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    private final MustLock mMustLock = new MustLock();

	/**
	 * isStages stays null until isStages() first runs, then caches the product-type check for the
	 * helper's lifetime.
	 */
	private static class MustLock {
		Battery.Data data;
        Boolean isStages;
    }

	public Batt_Helper(Observer observer) {
		// With no GATT state machine, sendReadBatteryData returns false and queues nothing.
		this(observer, null, null, null, null);
	}

    public Batt_Helper(Observer observer, BTLECharacteristic.Type battLevCh, BTLECharacteristic.Type battLevStateCh,
                       BTLECharacteristic.Type battPowStateCh, BTLEGattSM btleGatt) {
        super(observer);
        mBattLevCh = battLevCh;
        mBattLevStateCh = battLevStateCh;
        mBattPowStateCh = battPowStateCh;
        mBtleGatt = btleGatt;
    }

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

    @Override
    public Battery.Data getBatteryData() {
        Battery.Data ret;
        synchronized (mMustLock) {
            ret = mMustLock.data;
        }
        return ret;
    }

	@Override
	public void processPacket(Packet packet) {
        // PowerStatePacket passes this filter but reaches the default branch, so it changes no
        // stored data.
        if (packet.isType(Packet.Type.BatteryLevelPacket)
                || packet.isType(Packet.Type.PowerStatePacket)
                || packet.isType(Packet.Type.LevelStatePacket)) {
            // process the packet info
			boolean isStages = isStages();

            synchronized (mMustLock) {
                switch (packet.getType()) {
                    // Charge-percentage packets always use the standard thresholds, whatever the
                    // product type.
                    case BatteryLevelPacket:
                        //  "charge percentage"
                        BatteryLevelPacket batteryLevelPacket = (BatteryLevelPacket) packet;
                        BatteryLevel batteryLevel = convertBatteryPercentToLevel(batteryLevelPacket.getBatteryLevel());

                        mMustLock.data = new Battery.Data(packet.getTime(), batteryLevel, batteryLevelPacket.getBatteryLevel());

						notifyBatteryData(mMustLock.data);
						break;
					case LevelStatePacket:
						LevelStatePacket levelStatePacket = (LevelStatePacket) packet;
						BatteryLevel level;

						// Stages thresholds are exclusive: 15 percent is GOOD under the standard
						// rules but LOW here, and 0 percent is CRITICAL normally but UNKNOWN here.
						if (isStages) { // adjust battery threshold
							level = convertBatteryPercentToLevelStages(levelStatePacket.getBatteryLevel());
						} else {
							level = convertBatteryPercentToLevel(levelStatePacket.getBatteryLevel());
						}

						mMustLock.data = new Battery.Data(packet.getTime(), level, levelStatePacket.getBatteryLevel());
						notifyBatteryData(mMustLock.data);
						break;
					default:
						break;
				}
			}
        }
    }

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	public boolean hasListener(Listener listener) {
		if (mListeners.contains(listener)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true as soon as a GATT object exists, even if every characteristic type is null and
	 * nothing is queued; the values arrive later through processPacket.
	 */
	@Override
	public boolean sendReadBatteryData() {
		if (mBtleGatt != null) {
			BTLECharacteristic.Type battLevCh = mBattLevCh;
			BTLECharacteristic.Type battLevStateCh = mBattLevStateCh;
			BTLECharacteristic.Type battPowStateCh = mBattPowStateCh;
	
			// Stages products skip the power-state read; the local copy leaves the field itself
			// unchanged.
			if (isStages()) {
				battPowStateCh = null;
			}
	
			if (battLevCh != null) {
				mBtleGatt.queueRead(battLevCh);
			}
			if (battLevStateCh != null) {
				mBtleGatt.queueRead(battLevStateCh);
			}
			if (battPowStateCh != null) {
				mBtleGatt.queueRead(battPowStateCh);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads the observer's product type only on the first call; later changes to the product type
	 * are not seen.
	 */
	private boolean isStages() {
		synchronized(mMustLock) {
			if (mMustLock.isStages == null) {
                if (getObserver().getProductType() == ProductType.STAGES_POWER) {
                    mMustLock.isStages = true;
                } else {
                    mMustLock.isStages = false;
                }
			}
			if (mMustLock.isStages != null) {
				return mMustLock.isStages;
			} else {
				return false;
			}
		}
	}

	/**
	 * Posting to mCallbackHandler runs listeners away from the caller, which in processPacket
	 * still holds mMustLock; an empty set skips the post.
	 */
	private void notifyBatteryData(final Battery.Data data) {
		L.d("notifyBatteryData", data);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onBatteryData(data);
                }
            }
        });
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	private static BatteryLevel convertBatteryPercentToLevel(int percent) {
		if (percent >= MIN_LEVEL_GOOD) {
			return BatteryLevel.GOOD;
		} else if (percent >= MIN_LEVEL_LOW) {
			return BatteryLevel.LOW;
		} else if (percent >= MIN_LEVEL_CRITICAL) {
			return BatteryLevel.CRITICAL;
		} else {
			return BatteryLevel.UNKNOWN;
		}
	}

	private static BatteryLevel convertBatteryPercentToLevelStages(int percent) {
		if (percent > MIN_LEVEL_GOOD) {
			return BatteryLevel.GOOD;
		} else if (percent > MIN_LEVEL_LOW) {
			return BatteryLevel.LOW;
		} else if (percent > MIN_LEVEL_CRITICAL) {
			return BatteryLevel.CRITICAL;
		} else {
			return BatteryLevel.UNKNOWN;
		}
	}

	/**
	 * The Battery capability is registered on every connection, whether or not any reads succeed.
	 */
	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();
		registerCapability(CapabilityType.Battery);
	}
}
