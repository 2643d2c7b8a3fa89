/*
 * Static conversions between mechanical work and food energy. Metabolic energy is mechanical
 * energy divided by BODY_EFFICIENCY. Calories are 4184 metabolic joules each. Composite methods
 * chain the single-step ones, first changing the efficiency basis and then the unit.
 */
package com.prinonor.common.datatypes;

public class EnergyConverter {

	/*
	 * Ratio of mechanical to metabolic energy.
	 */
	public static final double BODY_EFFICIENCY = 0.24;

	public static double Cal_to_mechJoules(double calories) {
		return metabolicJoules_to_mechJoules(Cal_to_metabolicJoules(calories));
	}

	public static double mechJoules_to_Cal(double mechJoules) {
		return metabolicJoules_to_Cal(mechJoules_to_metabolicJoules(mechJoules));
	}

	public static double mechWatts_to_CalPerHr(double mechWatts) {
		// Example: 100 mechanical W becomes 416.67 metabolic W. That is 1,500,000 J per hour,
		// which divided by 4184 is about 358.5 Cal/h.
		return metabolicWatts_to_CalPerHr(mechWatts_to_metabolicWatts(mechWatts));
		
	}
	
	public static double mechWatts_to_metabolicKjoulesPerHr(double mechWatts) {
		return Power.watts_to_kjPerHr(mechWatts_to_metabolicWatts(mechWatts));
		
	}
	
	public static double metabolicWatts_to_CalPerHr(double metabolicWatts) {
		return metabolicJoules_to_Cal(metabolicWatts_to_metabolicJoulesPerHr(metabolicWatts));
	}
	
	public static double Cal_to_metabolicJoules(double calories) {
		// A Cal here is 4184 J, the kilocalorie.
		return calories * 4184;
	}

	public static double mechJoules_to_metabolicJoules(double mechJoules) {
		return mechJoules / BODY_EFFICIENCY;
	}

	public static double mechWatts_to_metabolicWatts(double mechWatts) {
		return mechWatts / BODY_EFFICIENCY;
	}

	public static double metabolicJoules_to_Cal(double metabolicJoules) {
		return metabolicJoules / 4184;
	}

	public static double metabolicJoules_to_mechJoules(double metabolicJoules) {
		return metabolicJoules * BODY_EFFICIENCY;
	}

	public static double metabolicWatts_to_mechWatts(double metabolicWatts) {
		return metabolicWatts * BODY_EFFICIENCY;
	}
	
	public static double metabolicWatts_to_metabolicJoulesPerHr(double metabolicWatts) {
		return metabolicWatts * 3600;
	}

}
