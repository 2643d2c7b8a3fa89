package com.prinonor.common.datatypes;

import java.util.Locale;

/**
 * Immutable, never-negative duration in milliseconds. Every factory passes through the
 * constructor, which takes the absolute value.
 */
public class TimePeriod
{
    /**
     * Initialised in declaration order through the factories; each constant also builds its cached
     * string.
     */
    public final static TimePeriod DAY = fromDays(1.0);
    public final static TimePeriod HOUR = fromHours(1.0);
    public final static TimePeriod MAX = fromMs(Long.MAX_VALUE);
    public final static TimePeriod MINUTE = fromMinutes(1.0);
    public final static TimePeriod SECOND = fromSeconds(1.0);
    public final static TimePeriod ZERO = fromMs(0);

    private final long mMilliseconds;
    private final String mToString;

    private TimePeriod(long ms)
    {
        // Negative input becomes its magnitude, so a period built from -5000 equals one built from
        // 5000.
        mMilliseconds = Math.abs(ms);
        // Built eagerly, so toString stays cheap; every construction pays this cost.
        mToString = convertMillisecondsToHumanReadable(mMilliseconds);
    }

    /**
     * Adds a time period to this time period and returns a new object which contains the sum.
     * 
     * @param ms - Time period to add in milliseconds.
     */
    public TimePeriod add(long ms)
    {
        // A negative argument shortens the period, and the absolute value keeps it non-negative;
        // e.g. 5000 plus -8000 gives 3000.
        return fromMs(mMilliseconds + ms);
    }

    /**
     * Adds a time period to this time period and returns a new object which contains the sum.
     */
    public TimePeriod add(TimePeriod p)
    {
        return fromMs(mMilliseconds + p.mMilliseconds);
    }

    public double asDays()
    {
        return (double) mMilliseconds / (1000.0 * 60 * 60 * 24);
    }

    public double asHours()
    {
        return (double) mMilliseconds / (1000.0 * 60 * 60);
    }

    public long asMilliseconds()
    {
        return mMilliseconds;
    }

    public double asMinutes()
    {
        return (double) mMilliseconds / (1000.0 * 60);
    }

    public long asMs()
    {
        return mMilliseconds;
    }

    public double asSeconds()
    {
        return (double) mMilliseconds / 1000.0;
    }

    public double asUs()
    {
        return (double) mMilliseconds * 1000.0;
    }

    /**
     * Returns 0 if this time period is equal to the given time period, a value less than 0 if this time period is shorter than the
     * given time period, and a value greater than 0 if this time period is longer than the given time period.
     */
    public int compare(TimePeriod tp)
    {
        return TimePeriod.compare(this, tp);
    }

    @Override public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        TimePeriod other = (TimePeriod) o;
        return (mMilliseconds == other.mMilliseconds);
    }

    /**
     * Formats the time period with the format string matching its largest unit (days, hours, minutes or less).
     * 
     * @param formatstringDays - Format string to use for durations of at least a day.
     * @param formatstringHours - Format string to use for durations shorter than a day, but at least an hour.
     * @param formatstringMinutes - Format string to use for durations shorter than an hour, but at least a minute.
     * @param formatstringSeconds - Format string to use for durations shorter than a minute.
     * @return the period formatted as a string
     * @see #format(String)
     */
    public String format(String formatstringDays, String formatstringHours, String formatstringMinutes, String formatstringSeconds)
    {
        // Checks from the largest unit down and includes the boundary, so exactly one day uses
        // formatstringDays.
        if (compare(DAY) >= 0)
        {
            return format(formatstringDays);
        }
        else if (compare(HOUR) >= 0)
        {
            return format(formatstringHours);
        }
        else if (compare(MINUTE) >= 0)
        {
            return format(formatstringMinutes);
        }
        return format(formatstringSeconds);
    }

    /**
     * Formats the time period with the format string matching its largest unit (hours, minutes or less).
     * 
     * @param formatstringHours - Format string to use for durations of at least an hour.
     * @param formatstringMinutes - Format string to use for durations shorter than an hour, but at least a minute.
     * @param formatstringSeconds - Format string to use for durations shorter than a minute.
     * @return the period formatted as a string
     * @see #format(String)
     */
    public String format(String formatstringHours, String formatstringMinutes, String formatstringSeconds)
    {
        if (compare(HOUR) >= 0)
        {
            return format(formatstringHours);
        }
        else if (compare(MINUTE) >= 0)
        {
            return format(formatstringMinutes);
        }
        return format(formatstringSeconds);
    }

    /**
     * Formats the time period with the format string matching its largest unit (minutes or less).
     * 
     * @param formatstringMinutes - Format string to use for durations of at least a minute.
     * @param formatstringSeconds - Format string to use for durations shorter than a minute.
     * @return the period formatted as a string
     * @see #format(String)
     */
    public String format(String formatstringMinutes, String formatstringSeconds)
    {
        if (compare(MINUTE) >= 0)
        {
            return format(formatstringMinutes);
        }
        return format(formatstringSeconds);
    }

    /**
     * Formats the time period by replacing the keywords between square brackets in the format string.
     * 
     * @param formatstring - Format string, e.g. "[hh]:[mm]:[ss]".
     * @return the period formatted as a string
     *
     * <pre>
     * Keywords:
     * [D]         : Total days
     * [H]/[HH]    : Total hours
     * [h]/[hh]    : Hours since last full day
     * [M]/[MM]    : Total minutes
     * [m]/[mm]    : Minutes since last full hour
     * [S]/[SS]    : Total seconds
     * [s]/[ss]    : Seconds since last full minute
     * [xxx]       : Milliseconds since last full second
     * [xx]        : 1/100 of second
     * [x]         : 1/10 of second
     * </pre>
     */
    public String format(String formatstring)
    {
        return formatMilliseconds(this.asMilliseconds(), formatstring);
    }

    @Override public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mMilliseconds ^ (mMilliseconds >>> 32));
        return result;
    }

    public boolean isPositive()
    {
        return (mMilliseconds > 0);
    }

    public boolean isZero()
    {
        return mMilliseconds == 0;
    }

    /**
     * Returns the time period rounded to the nearest second.
     */
    public TimePeriod nearestSecond()
    {
        return fromSeconds(Math.round(this.asSeconds()));
    }

    @Override public String toString()
    {
        // Generate the string can be a little expensive.
        return mToString;
    }

    /**
     * Returns the absolute time period between two points in time.
     */
    public static TimePeriod between(TimeInstant start, TimeInstant end)
    {
        return fromMs(Math.abs(start.asMillisecondsSinceRef() - end.asMillisecondsSinceRef()));
    }

    /**
     * Returns the absolute time period between two points in time given in milliseconds.
     */
    public static TimePeriod betweenMilliseconds(long from, long to)
    {
        return fromMs(Math.abs(from - to));
    }

    public static int compare(TimePeriod a, TimePeriod b)
    {
        // Explicit comparison rather than subtraction, because a long difference does not fit in
        // an int.
        return a.mMilliseconds < b.mMilliseconds ? -1 : a.mMilliseconds > b.mMilliseconds ? 1 : 0;
    }

    /**
     * Builds a string such as "1h1m1s5ms" from the largest unit down.
     */
    public static String convertMillisecondsToHumanReadable(long ms)
    {

        ms = Math.abs(ms);
        StringBuilder sb = new StringBuilder();

        // Hours are not split into days; e.g. 90000000 ms gives "25h".
        if (ms >= 60 * 60 * 1000)
        {
            long numHours = ms / (60 * 60 * 1000);
            ms = ms % (60 * 60 * 1000);
            sb.append(numHours).append("h");
        }

        if (ms >= 60 * 1000)
        {
            long numMinutes = ms / (60 * 1000);
            ms = ms % (60 * 1000);
            sb.append(numMinutes).append("m");
        }

        if (ms >= 1000)
        {
            long numSeconds = ms / (1000);
            ms = ms % (1000);
            sb.append(numSeconds).append("s");
        }

        // A zero remainder is left out unless nothing else was written; e.g. 61000 gives "1m1s"
        // and 0 gives "0ms".
        if (ms > 0 || sb.length() == 0)
        {
            sb.append(ms).append("ms");
        }

        return sb.toString().trim();
    }

    public static String formatMilliseconds(long milliseconds, String formatstring)
    {
        // TimeUnit conversions truncate. E.g. 3723456 ms gives [h]=1, [m]=2, [s]=3, [xxx]=456,
        // [xx]=45 and [x]=4.
        long days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(milliseconds);
        long hoursTotal = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(milliseconds);
        long hoursSinceDayStart = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(milliseconds) % 24;
        long minutesTotal = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long minutesSinceHourStart = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
        long secondsTotal = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long secondsSinceMinuteStart = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
        long leftOver = milliseconds % 1000;
        long centiseconds = leftOver / 10;
        long deciseconds = leftOver / 100;

        // Literal, case-sensitive replacement: uppercase keys give totals, lowercase keys give the
        // remainder within the next larger unit. Text that matches no key is left unchanged.
        return formatstring.replace("[D]", String.format(Locale.US, "%01d", days))
                .replace("[HH]", String.format(Locale.US, "%02d", hoursTotal)).replace("[H]", String.format(Locale.US, "%01d", hoursTotal))
                .replace("[hh]", String.format(Locale.US, "%02d", hoursSinceDayStart)).replace("[h]", String.format(Locale.US, "%01d", hoursSinceDayStart))
                .replace("[MM]", String.format(Locale.US, "%02d", minutesTotal)).replace("[M]", String.format(Locale.US, "%01d", minutesTotal))
                .replace("[mm]", String.format(Locale.US, "%02d", minutesSinceHourStart)).replace("[m]", String.format(Locale.US, "%01d", minutesSinceHourStart))
                .replace("[SS]", String.format(Locale.US, "%02d", secondsTotal)).replace("[S]", String.format(Locale.US, "%01d", secondsTotal))
                .replace("[ss]", String.format(Locale.US, "%02d", secondsSinceMinuteStart)).replace("[s]", String.format(Locale.US, "%01d", secondsSinceMinuteStart))
                .replace("[xxx]", String.format(Locale.US, "%03d", leftOver)).replace("[xx]", String.format(Locale.US, "%02d", centiseconds))
                .replace("[x]", String.format(Locale.US, "%01d", deciseconds));
    }

    /**
     * An empty argument list gives a zero period. A null element throws NullPointerException.
     */
    public static TimePeriod fromAdditionOf(TimePeriod... periods)
    {
        long totalms = 0;
        for (TimePeriod p : periods)
        {
            totalms += p.asMilliseconds();
        }
        return new TimePeriod(totalms);
    }

    public static TimePeriod fromDays(double d)
    {
        // The factor 86400000 is int arithmetic and fits an int. The cast truncates fractions of a
        // millisecond.
        return new TimePeriod((long) (d * (1000 * 60 * 60 * 24)));
    }

    public static TimePeriod fromHours(double d)
    {
        return new TimePeriod((long) (d * (1000 * 60 * 60)));
    }

    public static TimePeriod fromMilliseconds(long ms)
    {
        return new TimePeriod(ms);
    }

    public static TimePeriod fromMinutes(double d)
    {
        return new TimePeriod((long) (d * (1000 * 60)));
    }

    public static TimePeriod fromMs(long ms)
    {
        return new TimePeriod(ms);
    }

    public static TimePeriod fromSeconds(double s)
    {
        return new TimePeriod((long) (s * 1000));
    }

    public static TimePeriod subtract(TimePeriod tp1, TimePeriod tp2)
    {
        // Gives the absolute difference through the constructor; e.g. 2 s minus 5 s gives 3 s.
        return new TimePeriod(tp1.mMilliseconds - tp2.mMilliseconds);
    }

    public static long upTimeMs()
    {
        // Based on the monotonic nanoTime clock, which wall-clock changes do not move. Values mean
        // something only when compared with other upTimeMs results in the same JVM.
        return (System.nanoTime() / (1000L * 1000L));
    }

    public static boolean upTimeHasElapsed(long previousUpTimeMs, long durationMs)
    {
        return (upTimeElapsedMs(previousUpTimeMs) >= durationMs);
    }

    public static long upTimeElapsedMs(long previousUpTimeMs)
    {
        long upTimeMs = upTimeMs();
        // Rejects a previous value later than the current reading, so the elapsed time is never
        // negative.
        if (previousUpTimeMs > upTimeMs) throw new IllegalArgumentException("upTimeMs=" + upTimeMs + " previousUpTimeMs=" + previousUpTimeMs);
        return (upTimeMs - previousUpTimeMs);
    }

    public static TimePeriod upTimeElapsed(long previousUpTimeMs)
    {
        return (fromMs(upTimeElapsedMs(previousUpTimeMs)));
    }
}
