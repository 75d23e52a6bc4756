/*
 * Decides whether values count as null, empty or clear, and picks the first value that is not.
 * Empty means null, a zero-length string or array, a number equal to zero, false, or an empty
 * collection or map. Clear also accepts strings that are blank after trimming. The public
 * is-methods ask this of all their arguments, the if-methods return the first argument that
 * passes, and both delegate to the private per-value checks.
 */
package edu.byu.lib.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class NullUtil {
		
	/**
	 * Returns the first argument that is not clear, otherwise the last argument even if it is
	 * clear: ifClear(" ", null, "x") returns "x", while ifClear(" ", "") returns "".
	 */
	@SafeVarargs
	public static <T> T ifClear(T... value) {
		if (value == null) {
			return null;
		}
		
		for (T val : value) {
			if (!isClearSingle(val)) {
				return val;
			}
		}
		
		T last = value[value.length - 1];
		return last;
	}
	
	/**
	 * Makes the same choice by emptiness, so a blank string counts as a value: ifEmpty(" ", "x")
	 * returns " ".
	 */
	@SafeVarargs
	public static <T> T ifEmpty(T... value) {
		if (value == null) {
			return null;
		}
		
		for (T val : value) {
			if (!isEmptySingle(val)) {
				return val;
			}
		}
		
		T last = value[value.length - 1];
		return last;
	}

	@SafeVarargs
	public static <T> T ifNull(T... value) {
		if (value == null) {
			return null;
		}
		
		for (T val : value) {
			if (val != null) {
				return val;
			}
		}
		
		T last = value[value.length - 1];
		return last;
	}
	
	/**
	 * Null arguments are skipped, so the result is true unless some argument is non-clear. Because
	 * Object... takes an Object[] as the argument list itself, isClear(new String[0]) checks zero
	 * values and returns true.
	 */
	public static boolean isClear(Object... value) {
		if (value == null) {
			return true;
		}

		for (Object val : value) {
			if (val != null) {
				if (!isClearSingle(val)) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static boolean isEmpty(Object... value) {
		if (value == null) {
			return true;
		}

		for (Object val : value) {
			if (val != null) {
				if (!isEmptySingle(val)) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static boolean isNull(Object... value) {
		if (value == null) {
			return true;
		}
		
		for (Object val : value) {
			if (val != null) {
				return false;
			}
		}
		return true;
	}
	
	
    private static boolean isClearSingle(Object value) {
		if (value == null) {
			return true;
		}
        if (value instanceof String) {
            // The cast picks the String overload by static type, and that overload trims before
            // testing.
            if (!isClearSingle((String)value)) {
                return false;
            }
        }
        else {
            if (!isEmptySingle(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isClearSingle(String value) {
        return value.trim().isEmpty();
    }
    
	private static boolean isEmptySingle(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			if (!isEmptySingle((String)value)) {
				return false;
			}
		}
		else if (value.getClass().isArray()) {
			// Only the length is checked, so an array holding only nulls or blanks is not empty.
			// Primitive arrays are read through reflection, as they are no Object[].
			if (Array.getLength(value) != 0) {
				return false;
			}
		}
		else if (value instanceof Number) {
			if (!isEmptySingle((Number)value)) {
				return false;
			}
		}
		else if (value instanceof Boolean) {
			if (!isEmptySingle((Boolean)value)) {
				return false;
			}
		}
		else if (value instanceof Collection) {
			if (!isEmptySingle((Collection)value)) {
				return false;
			}
		}
		else if (value instanceof Map) {
			if (!isEmptySingle((Map)value)) {
				return false;
			}
		}
		else {
			// any other non-null object counts as not empty
			return false;
		}
		return true;
	}
	
    private static boolean isEmptySingle(Boolean value) {
		return !value.booleanValue();
	}

	private static boolean isEmptySingle(Collection value) {
		return value.isEmpty();
	}

	private static boolean isEmptySingle(Map value) {
		return value.isEmpty();
	}

	/**
	 * Compared as a double, so 0, 0L, 0.0f and -0.0 are all empty, while NaN is not.
	 */
	private static boolean isEmptySingle(Number value) {
        return value.doubleValue() == 0;
    }

	private static boolean isEmptySingle(String value) {
		return value.isEmpty();
    }
}
