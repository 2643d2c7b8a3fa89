/*
 * Wraps one immutable millisecond count on the same scale as System.currentTimeMillis and
 * java.util.Date. All factories end in the private constructor, and add/subtract return new
 * instances instead of changing this one. Conversions to Calendar, Date and formatted text use the
 * JVM default time zone unless a zone is passed. The age methods compare the count against the
 * current clock at the time of the call.
 */
package com.prinonor.common.datatypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeInstant implements Comparable<TimeInstant>
{
    /**
     * This offset in seconds is subtracted by ms1970_to_sec2001 and added back by
     * sec2001_to_ms1970, so ms1970_to_sec2001(978307200000) returns 0.0.
     */
    private static final long UNIX_SEC_2001 = 978307200;

    private final long mMillisecondsSinceRef;

    private TimeInstant(long unixTimeMilliseconds)
    {
        mMillisecondsSinceRef = unixTimeMilliseconds;
    }

    /**
     * TimePeriod keeps its length non-negative, so adding one never moves the instant earlier; use
     * subtract for that.
     */
    public TimeInstant add(TimePeriod p)
    {
        return fromMs(mMillisecondsSinceRef + p.asMs());
    }

    public TimeInstant addMs(long ms)
    {
        return fromMs(mMillisecondsSinceRef + ms);
    }

    public double asSecondsSince2001Ref()
    {
        // The result is fractional and is negative for instants before the 2001 offset.
        return ms1970_to_sec2001(mMillisecondsSinceRef);
    }

    public Calendar asCalendar()
    {
        // Takes its zone and calendar system from Calendar.getInstance, that is, the JVM defaults.
        return convertTimeInstantToCalendar(this);
    }

    public Date asDate()
    {
        return new Date(mMillisecondsSinceRef);
    }

    public double asDaysSinceRef()
    {
        // This is plain division by 86,400,000 ms with no time-zone adjustment, so whole days are
        // counted on the UTC scale.
        return (double) mMillisecondsSinceRef / (1000.0 * 60 * 60 * 24);
    }

    public double asHoursSinceRef()
    {
        return (double) mMillisecondsSinceRef / (1000.0 * 60 * 60);
    }

    public long asMillisecondsSinceRef()
    {
        return mMillisecondsSinceRef;
    }

    public double asMinutesSinceRef()
    {
        return (double) mMillisecondsSinceRef / (1000.0 * 60);
    }

    public long asMs()
    {
        return mMillisecondsSinceRef;
    }

    public double asSecondsSinceRef()
    {
        return (double) mMillisecondsSinceRef / 1000.0;
    }

    @Override public int compareTo(TimeInstant other)
    {
        long a = this.mMillisecondsSinceRef;
        long b = other.mMillisecondsSinceRef;
        // An explicit three-way test is used because casting a - b to int could overflow for
        // distant instants.
        return a < b ? -1 : a == b ? 0 : 1;
    }

    @Override public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TimeInstant other = (TimeInstant) obj;
        return (mMillisecondsSinceRef == other.mMillisecondsSinceRef);
    }

    public String format(SimpleDateFormat formatter)
    {
        return (formatter.format(new Date(mMillisecondsSinceRef)));
    }

    public String format(String formatString)
    {
        // Locale.US keeps month and day names fixed whatever the JVM locale is, but the time zone
        // is still the default.
        return format(new SimpleDateFormat(formatString, Locale.US));
    }

    public String format(String formatString, TimeZone tz)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.US);
        // The zone must be set before format is called, or the default zone is used.
        formatter.setTimeZone(tz);
        return format(formatter);
    }

    /**
     * Gets the age of this time instant, relative to now.
     */
    public TimePeriod getAge()
    {
        // The sign of getAgeMs is lost here, because TimePeriod stores the absolute value, so a
        // future instant yields the same period as a past one.
        return TimePeriod.fromMilliseconds(getAgeMs());
    }

    public long getAgeInMidnights()
    {
        return getAgeInMidnights(now());
    }

    /**
     * Gets the age of this instant in midnights (in the default time zone) passed until the given 'now'.
     */
    public long getAgeInMidnights(TimeInstant now)
    {
        // Each side shifts its day count by its own local offset, so the truncated values are
        // local calendar day numbers, and offset changes between the two instants are respected.
        // Example with a +2 h zone: 21:00 UTC on day 10 is 10.958 (10) and 23:00 UTC on the same
        // day is 11.04 (11), giving 1 midnight after two hours.
        long res = (long) (now.asDaysSinceRef() + TimeZone.getDefault().getOffset(
                now.asMs()) / (1000.0 * 60 * 60 * 24));
        res -= (long) (this.asDaysSinceRef() + TimeZone.getDefault().getOffset(this.asMs()) / (1000.0 * 60 * 60 * 24));
        return res;
    }

    /**
     * Returns the number of full years from this timestamp until now (as {@link Calendar#getInstance()} sees it), or 0 if this
     * timestamp lies in the future.
     */
    public int getAgeInYears()
    {
        Calendar b = asCalendar();
        Calendar t = Calendar.getInstance();
        // Both calendars use the default zone, so the year, month and date fields are compared as
        // local values.
        if (b.after(t)) return 0;
        int age = t.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        // One is subtracted when the anniversary has not yet come this year; a mid-June instant
        // and a March today 24 calendar years apart give 24 - 1 = 23.
        if (b.get(Calendar.MONTH) > t.get(Calendar.MONTH) || (b.get(Calendar.MONTH) == t.get(Calendar.MONTH) && b.get(Calendar.DATE) > t.get(Calendar.DATE))) age--;
        return age;
    }

    public long getAgeMs()
    {
        // This is positive for past instants and negative for future ones.
        return System.currentTimeMillis() - mMillisecondsSinceRef;
    }

    @Deprecated
    public long getMillisecondsSinceRef()
    {
        return mMillisecondsSinceRef;
    }

    @Override public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits of the long, which keeps the hash consistent with equals.
        result = prime * result + (int) (mMillisecondsSinceRef ^ (mMillisecondsSinceRef >>> 32));
        return result;
    }

    /**
     * Returns true if the time instant lies in the future relative to the current time.
     */
    public boolean isInFuture()
    {
        return (mMillisecondsSinceRef > System.currentTimeMillis());
    }

    /**
     * Returns the time instant rounded to the nearest second.
     */
    public TimeInstant nearestSecond()
    {
        // Math.round returns a long, which selects the exact long overload; half a second rounds
        // up.
        return fromSecondsSinceRef(Math.round(this.asSecondsSinceRef()));
    }

    public TimeInstant subtract(TimePeriod p)
    {
        return fromMs(this.asMs() - p.asMs());
    }

    public TimeInstant subtractMs(long ms)
    {
        return fromMs(this.asMs() - ms);
    }

    @Override public String toString()
    {
        // The text part uses the default zone, and the raw millisecond count follows it so that
        // the instant can be identified whatever the zone is.
        return format("yyyy/MM/dd HH:mm:ss") + " (" + mMillisecondsSinceRef + ")";
    }

    public static Calendar convertTimeInstantToCalendar(TimeInstant ti)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ti.asMs());
        return cal;
    }

    public static TimeInstant fromCalendar(Calendar cal)
    {
        long ms = cal.getTimeInMillis();
        return TimeInstant.fromMs(ms);
    }

    public static TimeInstant fromDaysSinceRef(double daysSinceRef)
    {
        // The cast truncates toward zero, so fractions below one millisecond are dropped.
        return fromMillisecondsSinceRef((long) (daysSinceRef * (1000.0 * 60 * 60 * 24)));
    }

    public static TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef)
    {
        return new TimeInstant(millisecondsSinceRef);
    }

    public static TimeInstant fromMs(long ms)
    {
        return fromMillisecondsSinceRef(ms);
    }

    public static TimeInstant fromSecondsSinceRef(double secondsSinceRef)
    {
        return fromMillisecondsSinceRef((long) (secondsSinceRef * 1000.0));
    }

    public static TimeInstant fromSecondsSinceRef(long secondsSinceRef)
    {
        return fromMs(secondsSinceRef * 1000);
    }

    public static TimeInstant fromString(String formatString, String dateString)
            throws ParseException
    {
        // Text is read in the default zone unless the pattern and input carry a zone;
        // ParseException is thrown when the start of dateString doesn't match.
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.US);
        Date date = formatter.parse(dateString);
        return fromDate(date);
    }

    public static TimeInstant now()
    {
        return fromMillisecondsSinceRef(System.currentTimeMillis());
    }

    private static TimeInstant fromDate(Date date)
    {
        long ms = date.getTime();
        return fromMs(ms);
    }

    public static double ms1970_to_sec2001(long ms1970)
    {
        return (double) ms1970 / 1000.0 - UNIX_SEC_2001;
    }

    public static long sec2001_to_ms1970(long sec2001)
    {
        // Only whole seconds are accepted, so the result is always a multiple of 1000.
        return (sec2001 + UNIX_SEC_2001) * 1000;
    }
}
