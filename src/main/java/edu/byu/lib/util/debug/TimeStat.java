/*
 * TimeStat keeps statistics for timed events: a lifetime count, min and max, and a ring of periods
 * buckets. Each bucket spans resolution units of the now clock and holds that period's event count
 * and mean duration. add first calls update to zero the buckets whose periods have passed, then
 * folds the new duration into the bucket for now. average and throughput read across all buckets,
 * and the static helpers choose a unit for a nanosecond duration and format it.
 */
package edu.byu.lib.util.debug;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

public class TimeStat implements Cloneable
{

	public static final int DEFAULT_SIGNIFICANT_FIGURES = 3;

	private final String label;
	private final long resolution;
	private final int periods;

	private long last;

	private long count;
	private long min;
	private long max;
	private long[] counts;
	private double[] durations;

	public TimeStat(String label, long resolution, int periods)
	{
		this.label = label;
		this.resolution = resolution;
		this.periods = periods;
		this.counts = new long[periods];
		this.durations = new double[periods];
	}

	/** clear the periods that have elapsed since the last update */
	public synchronized void update(long now)
	{
		// Before the first update, last is 0, so the first call starts clearing from period 1.
		long lastPeriod = last / resolution;
		long thisPeriod = now / resolution;
		// The cap clears each slot at most once after a long gap: with 3 periods, going from
		// period 10 to period 50 clears periods 11 to 13, which are indices 2, 0 and 1.
		long until = Math.min(lastPeriod + periods, thisPeriod);

		for (long i = lastPeriod + 1; i <= until; ++i)
		{
			int periodIndex = (int) (i % periods);
			counts[periodIndex] = 0;
			durations[periodIndex] = 0;
		}
		last = now;
	}

	public synchronized void add(long now, long duration)
	{
		update(now);
		// min starts at 0, so the first event sets it directly instead of taking a minimum against
		// 0.
		min = count == 0 ? duration : Math.min(min, duration);
		max = Math.max(max, duration);
		++count;

		int periodIndex = (int) (now / resolution % periods);
		long periodCount = counts[periodIndex]++;
		// Running mean: a bucket with mean 4 over 2 events that gets a duration of 10 becomes
		// (4*2+10)/3 = 6.
		durations[periodIndex] = (durations[periodIndex] * periodCount + duration)
				/ (periodCount + 1);
	}

	/** average duration in nanoseconds */
	public synchronized double average()
	{
		double average = 0;
		long count = 0;
		for (int i = 0; i < periods; ++i)
		{
			long periodCount = counts[i];
			count += periodCount;
			// Leading empty buckets are skipped so the weighted mean never divides by zero.
			if (count != 0)
			{
				double periodAverage = durations[i];
				average = (average * (count - periodCount) + periodAverage * periodCount)
						/ count;
			}
		}
		return average;
	}

	/** total count of events since construction */
	public long count()
	{
		return count;
	}

	/** average number of events per second */
	public synchronized double throughput()
	{
		long count = 0;
		for (int i = 0; i < periods; ++i)
			count += counts[i];
		// resolution is treated as milliseconds: 7200 events with resolution 1000 over 3600
		// periods give 2.0 per second.
		double throughput = (double) count / ((resolution / 1000.) * periods);
		return throughput;
	}

	/** maximum event duration recorded in nanoseconds */
	public long max()
	{
		return max;
	}

	/** minimum event duration recorded in nanoseconds */
	public long min()
	{
		return min;
	}

	public static String formatDuration(long duration)
	{
		return formatDuration(duration, unit(duration), DEFAULT_SIGNIFICANT_FIGURES);
	}

	public static String formatDuration(long duration, TimeUnit unit,
			int significantFigures)
	{
		// The decimals are the figures left after the integer digits of the rounded value, so
		// 1.234567 ms gives "1.23ms" and 5 s gives "5.00s".
		double value = (double) duration / unit.toNanos(1);
		BigDecimal rounded = new BigDecimal(value).round(new MathContext(significantFigures));
		int decimalPlaces = Math.max(0, significantFigures - (rounded.precision() - rounded.scale()));
		return format(value, significantFigures, decimalPlaces) + abbreviation(unit);
	}

	public static TimeUnit unit(long duration)
	{
		// Picks the largest unit in which the duration is at least 1, so 1500000 ns gives
		// MILLISECONDS.
		if (duration < 1000)
			return TimeUnit.NANOSECONDS;
		if (duration < 1000000)
			return TimeUnit.MICROSECONDS;
		if (duration < 1000000000)
			return TimeUnit.MILLISECONDS;
		if (duration < 1000000000 * 60.)
			return TimeUnit.SECONDS;
		if (duration < 1000000000 * 60. * 60)
			return TimeUnit.MINUTES;
		if (duration < 1000000000 * 60. * 60 * 24)
			return TimeUnit.HOURS;
		return TimeUnit.DAYS;
	}

	public static String abbreviation(TimeUnit unit)
	{
		switch (unit)
		{
		case NANOSECONDS:
			return "ns";
		case MICROSECONDS:
			return "us";
		case MILLISECONDS:
			return "ms";
		case SECONDS:
			return "s";
		case MINUTES:
			return "m";
		case HOURS:
			return "h";
		case DAYS:
			return "d";
		}
		return unit.toString();
	}

	public static String format(double value, int significantDigits,
			int decimalPlaces)
	{
		// Rounds to the given significant figures first, then fixes the scale so that trailing
		// zeros are printed.
		return new BigDecimal(value)
				.round(new MathContext(significantDigits))
				.setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString();
	}

	public String label()
	{
		return label;
	}

	public long resolution()
	{
		return resolution;
	}

	public int periods()
	{
		return periods;
	}

	@Override
	public synchronized TimeStat clone()
	{
		try
		{
			TimeStat clone = (TimeStat)super.clone();
			// The bucket arrays are copied so that the snapshot stays fixed while the source keeps
			// recording.
			clone.counts = counts.clone();
			clone.durations = durations.clone();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

}
