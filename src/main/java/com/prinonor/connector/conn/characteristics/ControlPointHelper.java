package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.conn.devices.btle.BTLEDevice;
import com.prinonor.connector.conn.devices.btle.BTLEQueueResult;
import com.prinonor.connector.packets.Packet;

/**
 * Extends {@code CharacteristicHelper} to add BLE-specific read/write action methods.
 *
 */
public abstract class ControlPointHelper extends CharacteristicHelper
{
	private static final Logger L = new Logger("ControlPointHelper");

	/**
	 * The default characteristic, used by the overloads that take no characteristic type.
	 */
	private final BTLECharacteristic.Type mCharacteristic;

	/**
	 * Helpers that send commands also need the device to queue BLE reads and writes on.
	 */
	public interface Observer extends CharacteristicHelper.Observer
	{
		BTLEDevice getBtleDevice();
	}

	public ControlPointHelper(Observer observer,
			BTLECharacteristic.Type characteristic)
	{
		super(observer);
		mCharacteristic = characteristic;
	}

	//////////////////////////////////////////////////
	// Implementation

	/**
	 * Executes read command using helper's characteristic.
	 *
	 * @return result of adding command to BLE transaction queue
	 */
	protected BTLEQueueResult executeReadCommand()
	{
		return executeReadCommand(mCharacteristic);
	}

	protected BTLEQueueResult executeReadCommand(BTLECharacteristic.Type characteristicType)
	{
		// A disabled helper queues nothing and returns QUEUE_DISABLED, so callers must check the
		// result rather than assume the command went out.
		if (isEnabled())
			return getCpObserver().getBtleDevice().queueRead(
																	characteristicType);
		else
		{
			BTLEQueueResult result = BTLEQueueResult.QUEUE_DISABLED;
			L.i("executeReadCommand cannot send, helper is disabled");
			return result;
		}
	}

	protected BTLEQueueResult executeWriteCommand(
		BTLECharacteristic.Type characteristicType, byte data, Packet.Type packetTypeForDebug)
	{
		// Overloads without a packet id pass 0.
		return executeWriteCommand(characteristicType, data, packetTypeForDebug, 0);
	}

	/**
	 * Writes a single byte of data to the given characteristic type.
	 * 
	 * @param characteristicType characteristic type to write to
	 * @param data data to write
	 * @param packetTypeForDebug packet type to add to BTLE debug utility class
	 */
	protected BTLEQueueResult executeWriteCommand(
		BTLECharacteristic.Type characteristicType, byte data, Packet.Type packetTypeForDebug, int packetId)
	{
		// A single byte is wrapped in a one-element array so that every write goes through the
		// same path.
		return executeWriteCommand(characteristicType, new byte[] { data }, packetTypeForDebug, packetId);
	}

	protected BTLEQueueResult executeWriteCommand(
		BTLECharacteristic.Type characteristicType,
		byte[] data, Packet.Type packetTypeForDebug)
	{
		return executeWriteCommand(characteristicType, data, packetTypeForDebug, 0);
	}

	/**
	 * Writes an array of bytes to the given characteristic type.
	 * 
	 * @param characteristicType characteristic type to write to
	 * @param data data to write
	 * @param packetTypeForDebug packet type to add to BTLE debug utility class
	 */
	protected BTLEQueueResult executeWriteCommand(
		BTLECharacteristic.Type characteristicType,
		byte[] data, Packet.Type packetTypeForDebug, int packetId)
	{
		// Writes use the same enabled gate as reads.
		if (isEnabled())
			return getCpObserver().getBtleDevice().queueWrite(
																characteristicType, data, packetTypeForDebug, packetId);
		else
		{
			L.i("executeWriteCommand cannot send, helper is disabled");
			return BTLEQueueResult.QUEUE_DISABLED;
		}
	}

	protected BTLEQueueResult executeWriteCommand(byte data, Packet.Type packetTypeForDebug)
	{
		return executeWriteCommand(mCharacteristic, data, packetTypeForDebug, 0);
	}

	protected BTLEQueueResult executeWriteCommand(byte data, Packet.Type packetTypeForDebug, int packetId)
	{
		return executeWriteCommand(mCharacteristic, data, packetTypeForDebug, packetId);
	}

	protected BTLEQueueResult executeWriteCommand(byte[] data, Packet.Type packetTypeForDebug)
	{
		return executeWriteCommand(mCharacteristic, data, packetTypeForDebug);
	}

	protected BTLEQueueResult executeWriteCommand(byte[] data, Packet.Type packetTypeForDebug, int packetId)
	{
		return executeWriteCommand(mCharacteristic, data, packetTypeForDebug, packetId);
	}

	public BTLECharacteristic.Type getCharacteristic()
	{
		return mCharacteristic;
	}

	protected Observer getCpObserver()
	{
		// The constructor only accepts this Observer type, so this cast cannot fail.
		return (Observer)getObserver();
	}
}
