package edu.byu.lib.util.debug;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The Times3 data structure stores throughput counts and a histogram of marked
 * durations for named timers.
 * 
 * Usage:
 * 
 * <pre>
 * {@code
 * 
 * Times3.Marker mark = Times3.marker("work");
 * for (...) {
 * // ...
 * mark.mark("step");
 * }
 * }
 * </pre>
 * 
 */
public class Times3 implements Cloneable
{

	/** the default number of significant figures */
	public static final int DEFAULT_SIG_FIGS = 3;

	/**
	 * 3600 one-second slots, 1440 one-minute slots and 2160 one-hour slots, each a ring indexed by
	 * absolute time modulo its length.
	 */
	public static final int DEFAULT_NUM_SECONDS = (int) TimeUnit.HOURS
			.toSeconds(1);
	public static final int DEFAULT_NUM_MINUTES = (int) TimeUnit.DAYS
			.toMinutes(1);
	public static final int DEFAULT_NUM_HOURS = (int) TimeUnit.DAYS.toHours(90);

	public static final long MILLIS_PER_SECOND = TimeUnit.SECONDS.toMillis(1);
	public static final long MILLIS_PER_MINUTE = TimeUnit.MINUTES.toMillis(1);
	public static final long MILLIS_PER_HOUR = TimeUnit.HOURS.toMillis(1);

	public static final int DEFAULT_MAX_MARKS = 100;

	/** the registered Times objects to use */
	private static ConcurrentHashMap<String, Times3> ts = new ConcurrentHashMap<String, Times3>();

	/** create a marker for the named Times object, counting it toward throughput */
	public static Marker marker(String label)
	{
		Times3 t = getTimes(label);
		t.throughput();
		Marker m = t.new Marker();
		m.last = System.nanoTime();
		return m;
	}

	/** count one event toward the throughput of the named Times object */
	public static void throughput(String label)
	{
		getTimes(label).throughput();
	}

	/** find or create the Times object specified by label */
	private static Times3 getTimes(String label)
	{
		Times3 t = ts.get(label);
		if (t == null)
		{
			t = new Times3();
			// putIfAbsent resolves a race between two creators so that every caller gets the same
			// instance for a label.
			Times3 existing = ts.putIfAbsent(label, t);
			if (existing != null)
				t = existing;
		}
		return t;
	}

	/** creates a copy of the current state of the Times object specified by label */
	public static Times3 snapshot(String label)
	{
		Times3 t = getTimes(label);
		Times3 clone = t.clone();
		return clone;
	}

	/** total throughput stored by second */
	private long[] seconds = new long[DEFAULT_NUM_SECONDS];
	/** total throughput stored by minute */
	private long[] minutes = new long[DEFAULT_NUM_MINUTES];
	/** total throughput stored by hour */
	private long[] hours = new long[DEFAULT_NUM_HOURS];

	/** the object keys which are tracked */
	private Object[] names = new Object[DEFAULT_MAX_MARKS];

	/** for each key, the number markings for each denormalized time */
	private long[][] times = new long[DEFAULT_MAX_MARKS][];

	/** the number of keys added so far */
	private int length = 0;

	/** the number of significant figures used in the marks */
	private int sigFigs = DEFAULT_SIG_FIGS;

	/** the number of denormalized histograms for each power */
	private int numSequences = (int) Math.pow(2, sigFigs - 1);

	/** used to mask off lower sig figs when denormalizing */
	private int lowSigFigsMask = numSequences - 1;

	/** update the throughput fields */
	private void throughput()
	{
		long time = System.currentTimeMillis();
		// All three rings are updated under one lock so that a snapshot sees them in step.
		synchronized (seconds)
		{
			seconds[(int) (time / MILLIS_PER_SECOND) % seconds.length]++;
			minutes[(int) (time / MILLIS_PER_MINUTE) % minutes.length]++;
			hours[(int) (time / MILLIS_PER_HOUR) % hours.length]++;
		}
	}

	/** find or create a row in the times array for the object specified */
	private synchronized int index(Object name)
	{
		for (int i = 0; i < length; ++i)
			if (Objects.equals(names[i], name))
				return i;
		int i = length;
		// Holds DEFAULT_MAX_MARKS names, 100 by default, at first, and twice as many each time it
		// is full.
		if (i == names.length)
		{
			names = Arrays.copyOf(names, 2 * i);
			times = Arrays.copyOf(times, 2 * i);
		}
		names[i] = name;
		// 64 binary exponents times numSequences bins each; with sigFigs 3 that is 64*4 = 256
		// counters.
		times[i] = new long[64 * numSequences];
		++length;
		return i;
	}

	/** compute the median duration for the object specified by name */
	public double medianDuration(Object name)
	{
		long[] times = this.times[index(name)];
		int low = 0, high = times.length - 1;
		long lowCount = 0, highCount = 0;
		int i;
		// Counts are eaten from both ends, the smaller side first, until the two cursors meet; the
		// side with more weight marks the median bin.
		for (i = 0; i < times.length; ++i)
			if (lowCount <= highCount)
				lowCount += times[low++];
			else
				highCount += times[high--];
		// low and high stop one past the last bin each side took: step back to the last of
		// those bins that holds samples.
		do --low; while (low > 0 && times[low] == 0);
		do ++high; while (high < times.length - 1 && times[high] == 0);
		if (lowCount > highCount)
			return duration(low);
		else if (highCount > lowCount)
			return duration(high);
		else
			return (duration(low) + (double) duration(high)) / 2;
	}

	/**
	 * Each set of histogram bins has the same first <significant_figures> digits
	 * (of their representative numbers).
	 * 
	 * @param index
	 *          The index into the raw histogram.
	 * @return The duration it represents in nanoseconds.
	 */
	public long duration(int index)
	{
		// With numSequences 4, index 22 has significand 4+2 = 6 and exponent 5-3 = 2, giving 6<<2
		// = 24 ns.
		long significand = numSequences + index % numSequences;
		long exponent = index / (numSequences) - sigFigs;
		long duration = exponent < 0 ? significand >> (int) -exponent
				: significand << (int) exponent;
		return duration;
	}

	@Override
	public Times3 clone()
	{
		try
		{
			Times3 clone = (Times3) super.clone();
			clone.seconds = seconds.clone();
			clone.minutes = minutes.clone();
			clone.hours = hours.clone();
			clone.names = names.clone();
			clone.times = times.clone();
			// Each row is copied as well, because times.clone copies only the outer array.
			for (int i = 0; i < length; ++i)
				clone.times[i] = times[i].clone();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	public class Marker
	{
		private long last;
		private int count;

		/**
		 * Record the time since the previous mark under the current sequence
		 * number.
		 */
		public void mark()
		{
			mark(count);
		}

		/**
		 * Record the time since the previous mark under the given name.
		 */
		public void mark(Object name)
		{
			long time = System.nanoTime();
			long duration = time - last;
			// update the time histogram
			int exponent = 64 - Long.numberOfLeadingZeros(duration);
			int shift = exponent - sigFigs;
			// Adds half of the last kept unit before shifting, so the value rounds to the nearest
			// bin instead of truncating.
			duration += (shift > 0 ? (1L << (shift - 1)) : 0);
			// Rounding can carry into the next power of two, so the exponent is taken again.
			exponent = 64 - Long.numberOfLeadingZeros(duration);
			shift = exponent - sigFigs;
			int significand = shift < 0 ? (int) (duration << -shift)
					: (int) (duration >> shift);
			// The leading 1 bit is masked off; the bit length picks the group and the following
			// bits pick the bin inside it: 24 gives 5*4+2 = 22.
			int index = exponent * numSequences
					+ (significand & lowSigFigsMask);
			int row = index(name);
			// The row is the lock, as index may replace the outer array when it grows.
			synchronized (times[row])
			{
				times[row][index]++;
			}
			++count;
			// last is read again after recording, so this method's own cost does not count toward
			// the next interval.
			last = System.nanoTime();
		}
	}

	public String toString(int significantDigits)
	{
		int i;

		List<Long> times = new ArrayList<Long>();
		List<Object> names = new ArrayList<Object>();
		// Running sums of the marked names' median durations, laid out as Times keeps its marks,
		// so each gap is one name's median.
		times.add(0L);
		names.add(null);
		for (i = 0; i < length; ++i)
		{
			times.add(times.get(i) + Math.round(medianDuration(this.names[i])));
			names.add(this.names[i]);
		}

		StringBuffer buffer = new StringBuffer();

		double maxDuration = 0;
		for (i = 1; i < times.size(); ++i)
			maxDuration = Math.max(maxDuration, times.get(i) - times.get(i - 1));
		String unit;
		double factor;
		if (maxDuration < 1000)
		{
			unit = "ns";
			factor = 1;
		}
		else if (maxDuration < 1000000)
		{
			unit = "us";
			factor = 1000;
		}
		else if (maxDuration < 1000000000)
		{
			unit = "ms";
			factor = 1000000;
		}
		else if (maxDuration < 1000000000 * 60.)
		{
			unit = "s";
			factor = 1000000000;
		}
		else if (maxDuration < 1000000000 * 60. * 60)
		{
			unit = "m";
			factor = 1000000000 * 60.;
		}
		else
		{
			unit = "h";
			factor = 1000000000 * 60. * 60;
		}

		if (times.size() > 1)
		{
			times.add(times.get(times.size() - 1) * 2 - times.get(0));
			names.add("total");
		}

		String fd = new BigDecimal(maxDuration / factor).round(
				new MathContext(significantDigits)).toString();

		int dotIndex = fd.indexOf('.');
		int dotLength = dotIndex == -1 ? 0 : 1;
		int precision = dotIndex == -1 ? 0 : fd.length() - dotIndex - 1;

		precision = fd.length() - dotLength < significantDigits ? precision + significantDigits
				- (fd.length() - dotLength)
				: precision;

		for (i = 1; i < times.size(); ++i)
		{
			String name = names.size() > i ? (names.get(i) + "") : "";
			String duration = String.format("%0" + fd.length() + "."
					+ precision + "f",
					(times.get(i) - times.get(i - 1)) / factor);
			buffer.append(name + ":" + duration + unit + "  ");
		}

		return buffer.toString().trim();
	}

}
