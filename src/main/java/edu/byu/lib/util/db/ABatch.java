/*
 * Holds one queued batch: SQL text plus one parameter array per row.
 */
package edu.byu.lib.util.db;

class ABatch {
	public String sql;
	public Object[][] params;
}
