package edu.byu.lib.util.debug;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Times is a Bean that is used to collect a set of times that are collected via sequential calls to the {@link #mark()} method.
 * These times are then notionally compared to determine how long an operation takes to complete.
 *
 * <p>The toString method finds the longest elapsed time and uses that to determine the times units to use for all of the measurements.
 */
@Deprecated
public class Times {
    /** The initial size of the names and times arrays */
    public static final int DEFAULT_INITIAL_SIZE = 100;
    public static final int DEFAULT_SIGNIFICANT_DIGITS = 3;

    /** The names associated with the symbol of a particular mark */
    private List<Object> names = new ArrayList<Object>(DEFAULT_INITIAL_SIZE);
    /** The times associated with a particular mark... */
    private List<Long> times = new ArrayList<Long>(DEFAULT_INITIAL_SIZE);
    /** Current number of elements in the arrays */
    private int count;

    /**
     * Runs 100 rounds of mark() and mark(name) and throws the results away, so a fresh instance
     * always starts with zero marks and count 0.
     */
    public Times() {
        // exercise the mark methods a number of times, then discard the collected marks
        for(int j1 = 0; j1 < 10; j1++) {
            for(int i = 0; i < 10; i++) {
                mark();
                mark("t" + i);
            }
            names.clear();
            times.clear();
            count = 0;
        }
    };

    /**
     * Creates an unnamed mark
     */
    public void mark(){
        // An unnamed mark uses its own position as its name, so the first unnamed mark is named 0,
        // the next 1, and so on.
        mark(count);
    }

    /**
     * Creates a mark with the specified name
     */
    public void mark(Object name){
        // names and times are appended together so that index i in each list refers to the same
        // mark.
        names.add(name);
        times.add(System.nanoTime());
        count++;
    }

    /**
     * examines the name list
     */
    public List<Object> getNames(){
        return names;
    }

    /**
     *  Replaces the name list
     */
    public void setNames(List<?> names){
        // Unchecked cast. The list is stored as given and not copied, and count is not changed.
        this.names = (List<Object>)names;
    }

    /**
     * Examines the time list
     */
    public List<Long> getTimes(){
        return times;
    }

    /**
     * Replaces the time list
     */
    public void setTimes(List<Long> times){
        this.times = times;
    }

    /**
     * Returns the number of marks present
     */
    public int getCount(){
        return count;
    }

    /**
     * The string format for the times using {@link #DEFAULT_SIGNIFICANT_DIGITS} significant digits.
     *
     * <p>Will add a 'total:<time>' time to the last entry if there is more than one entry. This time is the
     * elapsed time between the first and the last mark.
     *
     * <p>Selects the timescale unit based on the longest delta time.
     * Each delta time will all be based on the same timescale unit so that all entries line up appropriately.
     *
     * <p> units:
     *      * Nano Second:   ns (1,000,000,000 NS in a second)
     *      * Micro Second:  us
     *      * Milli Second:  ms
     *      * Second:         s
     *      * Minute:         m
     *      * Hour:           h
     */
    @Override
    public String toString(){
        return toString(DEFAULT_SIGNIFICANT_DIGITS);
    }

    public String toString(int significantDigits){
        // Works on copies so that appending the 'total' entry below never changes this bean's
        // lists.
        List<Long> times = new ArrayList<Long>(this.times);
        List<Object> names = new ArrayList<Object>(this.names);
        StringBuffer buffer = new StringBuffer();

        // find best unit scale.
        double maxDuration = 0;
        // Only the gaps between neighbouring marks are compared. With zero or one mark this stays
        // 0, so the unit becomes ns.
        for(int i=1; i < times.size(); i++) {
            maxDuration = Math.max(maxDuration, times.get(i) - times.get(i - 1));
        }

        // select the best timescale to use...
        String unit;
        double factor;
        // The limits are in nanoseconds. 6e10 is one minute and 3.6e12 is one hour, so the unit
        // changes at the first power that the largest gap does not reach.
        if(maxDuration < 1e3){
            unit = "ns";
            factor = 1e0;
        } else if(maxDuration < 1e6) {
            unit = "us";
            factor = 1e3;
        } else if(maxDuration < 1e9) {
            unit = "ms";
            factor = 1e6;
        } else if(maxDuration < 6e10) {
            unit = "s";
            factor = 1e9;
        } else if(maxDuration < 3.6e12) {
            unit = "m";
            factor = 6e10;
        } else {
            unit = "h";
            factor = 3.6e12;
        }

        // if there was more than one timestamp, add the total time as the last entry, but with the distinguishing name 'total'
        if(times.size() > 1) {
            // The appended value is last * 2 - first, so its gap from the last mark is last -
            // first. For example, marks at 100 and 400 give 700, and the gap shown is 300.
            times.add(times.get(times.size()-1) * 2 - times.get(0));// its delta from the last mark equals the total elapsed time
            names.add("total");
        }

        // The largest gap, rounded in the chosen unit, sets the field width for every entry. For
        // example, 1234567 ns becomes 1.234567 ms, which rounds to "1.23": width 4 and 2 decimals.
        String fd = new BigDecimal(maxDuration/factor).round(new MathContext(significantDigits)).toString();
        int dotIndex = fd.indexOf('.');
        int dotLength = dotIndex == -1 ? 0 : 1;
        int precision = dotIndex == -1 ? 0 : fd.length() - dotIndex - 1;
        // When the rounded value has fewer digits than requested, decimals are added to make up
        // the difference. For example, 5e9 ns gives "5" in seconds, so 3 - 1 = 2 decimals are
        // used, and "1.5" gets 1 + 1 = 2.
        precision = (fd.length() - dotLength < significantDigits) ? precision + significantDigits - (fd.length() - dotLength) : precision;

        for(int i=1; i < times.size(); i++) {
            // When there are more times than names, the extra entries get an empty name.
            String name = names.size() > i ? names.get(i) + "" : "";
            // The "%0" flag pads each value with leading zeros to the width of the largest gap, so
            // the columns line up. A larger value, such as the total, can be wider.
            String duration = String.format("%0"+fd.length()+"."+precision+"f", (times.get(i) - times.get(i-1))/factor );
            buffer.append(name+":"+duration+unit+"  ");
        }

        // trim removes the two trailing spaces left after the last entry.
        return buffer.toString().trim();
    }
}
