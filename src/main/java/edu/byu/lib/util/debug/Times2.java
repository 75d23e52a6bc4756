package edu.byu.lib.util.debug;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * The Times2 data structure stores timing information.
 * 
 * Usage:
 * 
 * <pre>
 * {@code
 * 
 * Times2 timer = new Times2();
 * 
 * // method 1
 * Marker mark = timer.marker();
 * for (...) {
 * // ...
 * mark.mark("from method 1");
 * }
 * 
 * // method 2
 * for (...) {
 * // ...
 * timer.mark("from method 2");
 * }
 * }
 * </pre>
 * 
 */
public class Times2
{

	public static final long DEFAULT_RESOLUTION = 1000;
	public static final int DEFAULT_PERIODS = 3600;

	private long resolution;
	private int periods;
	private List<TimeStat> stats = new ArrayList<>();

	private Marker marker;

	public Times2()
	{
		// Defaults give 1000 ms periods over 3600 slots, a one-hour window of one-second buckets
		// when times are in milliseconds.
		this(DEFAULT_RESOLUTION, DEFAULT_PERIODS);
	}

	public Times2(long resolution, int periods)
	{
		this.resolution = resolution;
		this.periods = periods;
	}

	/**
	 * Create a new marker object, which keeps track of a sequence of recorded
	 * times.
	 */
	public Marker marker()
	{
		Marker marker = new Marker();
		marker.init();
		return marker;
	}

	/**
	 * Record the time since the previous mark under the next sequence number,
	 * using the shared marker of this object.
	 */
	public void mark()
	{
		initMarker();
		marker.mark();
	}

	/**
	 * Record the time since the previous mark under the given label, using the
	 * shared marker of this object.
	 */
	public void mark(Object label)
	{
		initMarker();
		marker.mark(label);
	}

	private void initMarker()
	{
		// The shared marker is created lazily on first use; its first mark times from that moment.
		if (marker == null)
			marker = marker();
	}

	private synchronized TimeStat index(Object position)
	{
		return index(position.toString());
	}

	private synchronized TimeStat index(String label)
	{
		// A linear search by string label, so distinct objects with equal toString values share
		// one TimeStat.
		for (TimeStat stat : stats)
			if (label.equals(stat.label()))
				return stat;
		TimeStat stat = new TimeStat(label, resolution, periods);
		stats.add(stat);
		return stat;
	}

	/**
	 * Each label in marking order with its average duration.
	 */
	@Override
	public synchronized String toString()
	{
		Object[] positions = new Object[stats.size()];
		double[] times = new double[positions.length];
		for (int i = 0; i < positions.length; ++i)
		{
			positions[i] = stats.get(i).label();
			times[i] = stats.get(i).average();
		}
		return toString(positions, times, TimeStat.DEFAULT_SIGNIFICANT_FIGURES);
	}

	public String toString(Object[] positions, double[] times,
			int significantDigits)
	{
		StringBuffer buffer = new StringBuffer();

		double maxDuration = 0;
		for (int i = 0; i < times.length; ++i)
			maxDuration = Math.max(maxDuration, times[i]);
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
		String fd = new BigDecimal(maxDuration / factor).round(
				new MathContext(significantDigits)).toString();

		int dotIndex = fd.indexOf('.');
		int dotLength = dotIndex == -1 ? 0 : 1;
		int precision = dotIndex == -1 ? 0 : fd.length() - dotIndex - 1;

		// With fewer digits than significantDigits, extra decimals pad the width: 1.5 at 3 figures
		// has 2 digits and gets precision 1 + 1 = 2.
		precision = fd.length() - dotLength < significantDigits ? precision + significantDigits
				- (fd.length() - dotLength)
				: precision;

		for (int i = 0; i < times.length; ++i)
		{
			Object position = positions[i];
			// The field width is the longest value's formatted length, so shorter values are
			// zero-padded to line up.
			String duration = String.format("%0" + fd.length() + "."
					+ precision + "f", times[i] / factor);
			buffer.append(position + ":" + duration + unit + "  ");
		}

		return buffer.toString().trim();
	}

	public class Marker
	{

		private long last;
		/**
		 * Sequence numbers start at 1, so unlabeled marks are recorded as "1", "2" and so on.
		 */
		private int count = 1;

		/**
		 * Record the time since the previous mark under the next sequence
		 * number.
		 */
		public void mark()
		{
			mark(count++);
		}

		private void init()
		{
			last = System.nanoTime();
		}

		/**
		 * Record the time since the previous mark under the given label.
		 */
		public void mark(Object position)
		{
			long duration = System.nanoTime() - last;
			TimeStat stat = index(position);
			// The duration comes from nanoTime while the period slot comes from currentTimeMillis,
			// which matches the default resolution in milliseconds.
			stat.add(System.currentTimeMillis(), duration);
			// last is taken after the bookkeeping, so the time spent here is left out of the next
			// interval.
			last = System.nanoTime();
		}

	}

}
