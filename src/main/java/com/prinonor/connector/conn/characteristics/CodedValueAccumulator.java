package com.prinonor.connector.conn.characteristics;

import java.util.Arrays;
import java.util.Collection;

/**
 * Turns a wrapping counter into an unbounded running total. Each step is masked by the rollover,
 * which acts as a modulo because every permitted rollover is 2^n - 1. For example, with
 * ROLLOVER_TWO_BYTES, a last value of 65534 followed by 2 gives (2 - 65534) & 0xFFFF = 4. A value
 * that goes backwards therefore counts as an almost full wrap.
 */
public class CodedValueAccumulator
{

	//////////////////////////////////////////////////
	// Data Members

	private long accumValue;
	/**
	 * initTimeMs to lastTimeMs is the accumulation period. lastChangeTimeMs moves only when a
	 * registered value differs from the last one.
	 */
	private long initTimeMs;
	private long lastChangeTimeMs;
	private long lastDelta;
	private long lastTimeMs;
	private long lastValue;
	private final long rollover;
	
	/** Rollover that is a one byte value. */
	final static public int ROLLOVER_ONE_BYTE = 0xFF;

	/** Rollover that is a two byte value. */
	final static public int ROLLOVER_TWO_BYTES = 0xFFFF;

	/** Rollover that is a three byte value. */
	final static public int ROLLOVER_THREE_BYTES = 0xFFFFFF;

	/** Rollover that is a four byte value. */
	final static public long ROLLOVER_FOUR_BYTES = 0xFFFFFFFFL;

	//////////////////////////////////////////////////
	// Statics
	
	final private static Collection<Long> PERMITTED_ROLLOVERS
			= Arrays.asList(
					(long)ROLLOVER_ONE_BYTE,
					(long)ROLLOVER_TWO_BYTES,
					(long)ROLLOVER_THREE_BYTES,
					(long)ROLLOVER_FOUR_BYTES
					);

	/**
	 * Creates accumulator which accounts for rollover on accumulation.
	 * 
	 * @param initValue initial value of accumulator, set to -1 to start from zero
	 * @param initTimeMs time in milliseconds of initial update to value (usually READING time)
	 * @param rollover maximum value of accumular to rollover to zero, must be ROLLOVER_ONE_BYTE,
	 * ROLLOVER_TWO_BYTES, ROLLOVER_THREE_BYTES, or ROLLOVER_FOUR_BYTES
	 */
	public CodedValueAccumulator(long initValue, long initTimeMs, long rollover)
	{
		// Set initValue to 0 if it is -1
		if (initValue == -1)
			initValue = 0;
		
		// If the initValue of the counter is less than zero then throw 
		// an exception.
		else if (initValue < 0)
			throw new IllegalArgumentException(
					"CodedValueAccumulator initValue cannot be negative "
					+ initValue);

		// If rollover is illegal throw exception
		if (!PERMITTED_ROLLOVERS.contains(rollover))
			throw new IllegalArgumentException(
					"CodedValueAccumulator illegal rollover  " + rollover);

		// If the initValue is already greater than the rollover valud
		if (rollover != -1 && initValue > rollover)
			throw new IllegalArgumentException(
					"CodedValueAccumulator initValue already greater "
					+ "than rollover "
					+ initValue
					+ " "
					+ rollover);
		
		// Set the instance data members
		this.accumValue = 0;
		// The total always starts at 0. initValue only serves as the baseline for the first delta.
		this.lastValue = initValue;
		this.initTimeMs = initTimeMs;
		lastTimeMs = initTimeMs;
		lastChangeTimeMs = initTimeMs;
		this.rollover = rollover;
	}
	
	/**
	 *  Returns accumulated value.
	 *  
	 * @return accumulated value of new value less old value registered with this accumulator
	 */
	public long getAccumulatedValue()
	{
		return accumValue;
	}
	
	/**
	 * Returns amount of time for count of events.
	 * 
	 * @return amount of time in milliseconds that has elapsed from time
	 * value was first registered with accumulator and latest update
	 * of value to register accumulation of new value
	 */
	public long getAccumulationPeriodMs()
	{
		// Measured from construction or the last reset up to the latest registerValue or adjust.
		return (lastTimeMs - initTimeMs);
	}
	
	/**
	 * Returns last coded value registered with this accumulator.
	 * 
	 * @return last value registered
	 */
	public long getLastValue()
	{
		return lastValue;
	}
	
	/**
	 * Returns time in milliseconds of last value registered.
	 * 
	 * @return time in milliseconds
	 */
	public long getLastChangeTimeMs()
	{
		// Unchanged by updates that repeat the last value, or by adjust.
		return lastChangeTimeMs;
	}
	
	/**
	 * Registers new coded value and determines difference from last.
	 * This result is accumulated if different from last value.
	 * @param value new coded value
	 * @param timeMs update time of the new coded value in milliseconds
	 * usually this is the time the reading took place on sensor
	 * @return true if value changed from last, false otherwise
	 */
	public boolean registerValue(long value, long timeMs)
	{
		// If nominal case then difference could be positive
		 lastDelta = (value - lastValue) & rollover; 
	
		 // Accumulate value
		 accumValue += lastDelta;
		 
		 // Set value as last value
		 lastValue = value;
		 
		 // If difference was greater than zero then set lastChangeTime
		 if (lastDelta > 0)
			 lastChangeTimeMs = timeMs;
		 
		 // Set time of last update
		 lastTimeMs = timeMs;
		 
		 // Return true if incoming value different than the last value
		 return (lastDelta != 0);

	}
	
	/** 
	 * Resets the accumulated value and times to last value and time.
	 * Does not update the lastValue.
	 */
	public void reset()
	{
		// Restarts the total and the period from the latest update. lastValue is kept, so the next
		// delta is still measured from it.
		accumValue = 0;
		lastChangeTimeMs = lastTimeMs;
		initTimeMs = lastTimeMs;
	}
	
	/**
	 * Returns last difference in value.
	 * @return last difference
	 */
	public long getLastDelta()
	{
		return lastDelta;
	}
	
	/**
	 * Adjusts the last value and updates the last time of update.
	 * Does not alter the accumulator.
	 * @param value value of adjustment
	 * @param timeMs time of adjustment in milliseconds
	 */
	public void adjust(long value, long timeMs)
	{
		 // Rebaselines so the next registerValue is measured from this value. The total, lastDelta
		 // and lastChangeTimeMs stay as they were.
		 lastValue = value;
		 lastTimeMs = timeMs;	
	}
}
