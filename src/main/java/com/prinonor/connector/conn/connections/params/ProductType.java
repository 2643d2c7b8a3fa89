/*
 * Maps device name strings, numeric codes and sensor types onto a fixed set of product constants.
 * Each constant carries an integer code, which is checked for uniqueness when the class loads and
 * indexed for fromCode. It also carries zero or more name patterns, which fromName tries in
 * declaration order. Constants with no patterns (the generic, internal, Shimano and ANCS ones) can
 * only come from fromCode or fromSensorType, and small predicates group related products.
 */
package com.prinonor.connector.conn.connections.params;

import android.util.SparseArray;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorTypes;

public enum ProductType {
	BEETS_BLU(0,"^Beets BLU HRM1$"),
	CASIO_STB1000(1, "^CASIO STB-1000 $"),
	CATEYE_CSC(2, "^CATEYE_CSC$"),
	CATEYE_HR(3, "^CATEYE_HRM$"),
	CYCLEOPS_POWERCAL(4, "^PowerCal$"),
	CYCLEOPS_POWERTAP(5, "^powertap$"),
	KINETIC_IN_RIDE(6, "^InRide by Wahoo$"),
	MAGELLAN_BOISE(7, "^Boise$"),
	MAGELLAN_ECHO(8, "^Echo$"),
	MI_COACH_HRM(9, "^miCoach HRM$"),
	MIO_GLOBAL_ALPHA(10, "^ALPHA$", "^MIO GLOBAL$"),
	NORDIC_DFU_MODE(11, "^DFU$"),
	PEAR_HRM(12, "^PEAR V1.7$", "^PEAR V3.0$"),
	POLAR_RUN(13, "^Polar RUN [0-9a-fA-F]{8}$"),
	POWER_BEAM_PRO_BT(14, "^powerbeam$"),

	SCOSCHE_HRM(15, "^Scosche HRM"),
	SCOSCHE_SPEED_CADENCE(16, "^Scosche BlueSC"),
	SLEEP_RATE_HR(17, "^SleepRate BLE v1.2$"),
	SMART_EASE_HR(18, "^Smart Ease HR Strap$"),
	SPREE_FITNESS_MONITOR(19, "^Spree$"),
	
	STAGES_POWER(20, "[Ss]tages.*"),
	STAGES_DFU(21, "DfuTarg"),
	
	TIMEX_M054(22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),
	Viiiiva4iiii(23, "^Viiiiva[0-9a-fA-F]{4}$"),

	WAHOO_BALANCE(24, "^Wahoo Scale.*"),
	WAHOO_BLUEHR(25, "^Wahoo HRM.*"),
	WAHOO_BLUESC(26, "^Wahoo BlueSC.*","^Wahoo BlueSC [0-9a-fA-F]{4}$"),
	/**
	 * String.matches needs the whole name to match, so the first pattern accepts "ELEMNT 1A2B" but
	 * not "ELEMNT 1A2B3C", which only the second pattern accepts.
	 */
	WAHOO_BOLT(27, "^ELEMNT [0-9a-fA-F]{4}","^ELEMNT [0-9a-fA-F]{6}"),
	WAHOO_KICKR(28, "^Wahoo KICKR$"),
	/**
	 * Codes need not follow declaration order: 46 sits here beside the other KICKR entry, while 47
	 * and 48 sit with the generic entries below.
	 */
	WAHOO_KICKR_SNAP(46, "^KICKR SNAP [0-9a-fA-F]{4}$"),
	WAHOO_RFLKT(29,"^RFLKT$"),
	WAHOO_RFLKT_PLUS(30,"^RFLKT\\+$"),
	WAHOO_RPM(31,"^Wahoo Cadence Pod$","^RPM$","^RPM [0-9a-fA-F]{4}$"),
	WAHOO_TICKR(32,"^TICKR$","^TICKR [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_RUN(33,"^TICKR RUN$","^TICKR RUN [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_X(34,"^TICKR X$","^TICKR X [0-9a-fA-F]{4}$"),
	
	/**
	 * No patterns are given, so the varargs array is empty and fromName skips this entry and all
	 * the entries below it.
	 */
	GENERIC_BIKE_CADENCE(35),
	GENERIC_BIKE_POWER(36),
	GENERIC_BIKE_SPEED(37),
	GENERIC_BIKE_SPEED_CADENCE(38),
	GENERIC_FOOTPOD(39),
	GENERIC_HEARTRATE(40),
	GENERIC_FITNESS_EQUIPMENT(47),
	SHIMANO_DI2(48),
	
	INTERNAL_ACCELEROMETER(41),
	INTERNAL_BAROMETER(42),
	INTERNAL_GPS(43),
	INTERNAL_TEMPERATURE(44),
	
	ANCS(45);
	;

	public boolean isRflkt() {
		return this == WAHOO_RFLKT || this == WAHOO_RFLKT_PLUS;
	}
	
	//cache this once
	public static final ProductType VALUES[] = values();
	
	private static SparseArray<ProductType> CODE_LOOKUP;
	
	static {
		CODE_LOOKUP = new SparseArray<>();
		for (ProductType type : ProductType.values()) {
			// A reused code throws while the class initialises, so adding a constant with a
			// duplicate code makes every use of this enum fail.
			if (CODE_LOOKUP.indexOfKey(type.code) >= 0) throw new AssertionError("Non unique code");
			CODE_LOOKUP.put(type.code, type);
		}
	}
	
	/**
	 * Returns null for a code that no constant carries, because SparseArray.get gives null when
	 * the key is absent.
	 */
	public static ProductType fromCode(int code) {
		return CODE_LOOKUP.get(code);
	}

	private final int code;
	private final String[] regex;

	ProductType(int code, String... regex) {
		this.code = code;
		this.regex = regex;
	}

	public int getCode() {
		return code;
	}

	/**
	 * SHIMANO_DI2 returns false even though it has no name patterns, and so do the internal and
	 * ANCS entries.
	 */
	public boolean isGeneric() {
		switch (this) {
			case GENERIC_BIKE_CADENCE:
			case GENERIC_BIKE_POWER:
			case GENERIC_BIKE_SPEED:
			case GENERIC_BIKE_SPEED_CADENCE:
			case GENERIC_FOOTPOD:
			case GENERIC_HEARTRATE:
			case GENERIC_FITNESS_EQUIPMENT:
				return true;
		}
		
		return false;
	}
	
	private static final Logger L = new Logger("ProductType");

	/**
	 * Returns the first constant, in declaration order, that has a pattern matching the whole
	 * name, or null for a null or unmatched name. For example, "TICKR X 00AF" fails both TICKR
	 * patterns and both TICKR RUN patterns, then matches the second WAHOO_TICKR_X pattern.
	 */
	public static ProductType fromName(String name) {
		
		if (name != null) for (ProductType type : VALUES) {
			
			String[] regex = type.regex;
			if (regex == null || regex.length == 0) continue;
			
			for (String r : type.regex) {
				if (name.matches(r)) {
					return type;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Accelerometer, barometer, GPS, temperature, bike cadence and bike speed throw. BOLT logs an
	 * error but still returns WAHOO_BOLT, DISPLAY maps to WAHOO_RFLKT, and any type not listed
	 * throws AssertionError.
	 */
	static ProductType fromSensorType(HardwareConnectorTypes.SensorType sensorType) {
		switch (sensorType)
		{
			case ACCEL:
			case BAROM:
			case GPS:
			case TEMP:
			{
				throw new AssertionError("ProductType should come from name: "+sensorType);
			}
			case BIKE_CADENCE:
			case BIKE_SPEED:
			{
				throw new AssertionError("ProductType should come from name "+sensorType);
			}
			case ANCS: return ANCS;
			case BIKE_POWER: return GENERIC_BIKE_POWER;
			case BIKE_SPEED_CADENCE: return GENERIC_BIKE_SPEED_CADENCE;
			case DISPLAY: return WAHOO_RFLKT; 
			case FOOTPOD: return GENERIC_FOOTPOD;
			case HEARTRATE: return GENERIC_HEARTRATE;
			case BOLT:
			{
				L.es("ProductType should come from name "+sensorType);
				return WAHOO_BOLT;
			}
			case FITNESS_EQUIP: return GENERIC_FITNESS_EQUIPMENT;
			case STAGES: return STAGES_POWER;
			
			case BIKE: return SHIMANO_DI2;
			
			default:
				throw new AssertionError(sensorType.name());
		}
	}

	public boolean isTickr() {
		return this == WAHOO_TICKR || this == WAHOO_TICKR_RUN || this == WAHOO_TICKR_X;
	}
	
	public boolean isKickr() {
		return this == WAHOO_KICKR || this == WAHOO_KICKR_SNAP;
	}
	
	public boolean isStages() {
		return this == STAGES_POWER;
	}
	
}
