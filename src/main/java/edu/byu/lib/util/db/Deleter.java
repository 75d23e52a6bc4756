/*
 * Turns each batch that Batcher drains into a single DELETE statement. The WHERE clause holds one
 * group per row, and each group requires every configured column to equal its parameter. The
 * number of groups comes from the size of the flattened parameter list divided by the column
 * count. Builder creates instances through the private constructor.
 */
package edu.byu.lib.util.db;

import java.sql.Connection;
import java.util.Collection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * See {@link Batcher}
 */
public class Deleter extends Batcher {

	static final Logger logger = LoggerFactory.getLogger(Deleter.class);


	public Deleter(DataSource ds, String tableName, String ... columnNames){
		super(ds, tableName, columnNames);
	}

	public Deleter(Connection c, String tableName, String ... columnNames){
		super(c, tableName, columnNames);
	}

	private Deleter(Builder builder){
		super(builder);
	}


	public String prepareSql(Collection<? extends Object> params){
		StringBuilder columnStringBuilder = new StringBuilder();
		for(String columnName : columnNames){
			columnStringBuilder.append("`");
			columnStringBuilder.append(columnName);
			columnStringBuilder.append("` = ? AND ");
		}
		// Drops the trailing " AND " (five characters); for columns a and b this gives "`a` = ?
		// AND `b` = ?".
		String columnString = columnStringBuilder.substring(0, columnStringBuilder.length() - 5);

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DELETE FROM `");
		sqlBuilder.append(tableName);
		sqlBuilder.append("` WHERE ");

		// Parameters arrive flattened row by row, so six values over two columns produce three
		// groups.
		int rowCount = params.size() / columnNames.length;
		for(int i = 0; i < rowCount; i++){
			sqlBuilder.append(columnString);
			sqlBuilder.append(" OR ");
		}

		// Drops the trailing " OR " (four characters). AND binds tighter than OR, so each row's
		// group stays intact without parentheses.
		String sql = sqlBuilder.substring(0, sqlBuilder.length() - 4);
		return sql;
	}


	/*
	 * BUILDER
	 */
	public static class Builder extends Batcher.Builder<Builder> {
		public Builder(DataSource ds, String tableName, String ... columnNames){ super(ds, tableName, columnNames); }
		public Builder(Connection c, String tableName, String ... columnNames){ super(c, tableName, columnNames); }

		public Deleter build(){ return new Deleter(this); }
	}
}
