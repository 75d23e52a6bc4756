package edu.byu.lib.util.tcs;

import java.util.Comparator;

/**
 * This class is used to sort a list in such a way that the timeouts closest to expiring are at the
 * end of the array so that they can be quickly removed from consideration by using List.remove(size()-1);
 *
 * Tasks without a timeout (negative expires) are sorted to the front.
 * */
class ExpirationComparator implements Comparator<TimeoutFuture<? extends Object>>{
    /**
     * Expirations of zero or more are sorted in descending order, so the soonest expiration comes
     * last. When either value is negative (never expires), the order is ascending, which puts the
     * negative value first.
     */
    @Override
    public int compare(TimeoutFuture<? extends Object> o1, TimeoutFuture<? extends Object> o2) {
        long e1 = o1.getExpires();
        long e2 = o2.getExpires();
        // Long.compare is used instead of subtraction. Subtracting two large values could overflow
        // and flip the sign of the result.
        if(e1 >= 0 && e2 >= 0) // Long.compare is used instead of subtraction to avoid overflows
            return Long.compare(e2, e1); // we use e2 compared to e1 because we want the oldest at the end of the list.
        return Long.compare(e1, e2); // if either timeout is less than zero, it makes sense to use that first, so we shouldn't reverse this...
    }

}
