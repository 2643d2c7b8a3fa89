/*
 * Holds one temperature as a double in degrees Celsius; the factories convert Fahrenheit input
 * once, and Fahrenheit output is computed again on each call.
 */
package com.prinonor.common.datatypes;

public class Temperature
{
    private final double degreesCelcius;

    private Temperature(double degreesCelcius)
    {
        this.degreesCelcius = degreesCelcius;
    }

    public static Temperature fromDegreesCelcius(double degreesCelcius)
    {
        return new Temperature(degreesCelcius);
    }

    public static Temperature fromDegreesFahrenheit(double degreesFahrenheit)
    {
        double degreesCelcius;

        degreesCelcius = convertDegreesFahrenheitToCelcius(degreesFahrenheit);
        return new Temperature(degreesCelcius);
    }

    public double asDegreesCelcius()
    {
        return degreesCelcius;
    }

    public double asDegreesFahrenheit()
    {
        return convertDegreesCelciusToFahrenheit(degreesCelcius);
    }

    @Override public String toString()
    {
        return "Temperature [degC=" + degreesCelcius + "]";
    }

    /**
     * Every operand is promoted to double, so no integer division occurs; for example, 100 °C
     * gives 100 * 9 / 5 + 32 = 212.
     */
    public static double convertDegreesCelciusToFahrenheit(double degreesCelcius)
    {
        return degreesCelcius * 9 / 5 + 32;
    }

    public static double convertDegreesFahrenheitToCelcius(double degreesFahrenheit)
    {
        // This is the inverse of the formula above: 212 gives (212 - 32) * 5 / 9 = 100.
        return (degreesFahrenheit - 32) * 5 / 9;
    }
}
