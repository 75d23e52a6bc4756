/*
 * Holds one queued update: SQL text and its positional parameters.
 */
package edu.byu.lib.util.db;

class AnUpdate {
	public String sql;
	public Object[] params;
}
