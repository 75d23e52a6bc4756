package edu.byu.lib.util.db;

import edu.byu.lib.util.table.Table;
import edu.byu.lib.util.table.TableImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtil {

	static final Logger logger = LoggerFactory.getLogger(DBUtil.class);

	public static final int DEFAULT_MAX_POOL_SIZE = 10;

	private static ConcurrentHashMap<String, DBUtil> dbUtilMap = new ConcurrentHashMap<String, DBUtil>();

	private GenericObjectPool<Connection> dbPool;

	/*
	 * ASYNCHONOUS THINGS
	 */
	private BlockingQueue<AnUpdate> updateQueue = new ArrayBlockingQueue<AnUpdate>(1000);
	private BlockingQueue<ABatch> batchQueue = new ArrayBlockingQueue<ABatch>(1000);
	private Thread updateThread;
	private Thread batchThread;


	public DBUtil(String url, String user, String password){
		this(url, user, password, DEFAULT_MAX_POOL_SIZE);
	}

	public DBUtil(String url, String user, String password, int maxPoolSize){
		final DBUtil dbUtil = this;
		updateThread = new Thread(){public void run(){dbUtil.executeUpdateAsync();}};
		updateThread.start();

		batchThread = new Thread(){public void run(){dbUtil.executeBatchAsync();}};
		batchThread.start();

		// The background threads are started before the pool is assigned, and they touch it only
		// after something has been queued.
		dbPool = new GenericObjectPool(new DBConnectionFactory(url, user, password));
		dbPool.setTestOnBorrow(true);
		dbPool.setMaxActive(maxPoolSize);
	}


	/*
	 * STATIC REGISTRY
	 */
	public static boolean register(String name, String url, String user, String password, int maxPoolSize){
		// A taken name or null fails before a new instance starts its threads and pool.
		if(name == null || dbUtilMap.containsKey(name))
			return false;
		DBUtil dbUtil = new DBUtil(url, user, password, maxPoolSize);
		return register(name, dbUtil);
	}

	public static boolean register(String name, DBUtil dbUtil){
		if(name != null){
			DBUtil putDBUtil = dbUtilMap.putIfAbsent(name, dbUtil);
			// Registration is idempotent for the same instance; a different instance under a taken
			// name returns false and the existing one stays.
			if(putDBUtil == null || dbUtil == putDBUtil)
				return true;
		}
		return false;
	}

	/**
	 * @param name
	 * @return null if none is registered with that name
	 */
	public static DBUtil get(String name){
		return dbUtilMap.get(name);
	}


	/*
	 * EXECUTION SPECIAL
	 */

	/**
	 * Execute a batch of updates. The sql property may be a stored procedure in which case, params should have one item per row to be added. Note, you will not be able to get
	 * meaningful update counts when using a stored procedure because it is not doable from Java.
	 * 
	 * @param sql (or stored proc name)
	 * @param params
	 * @throws SQLException
	 */
	public void executeBatch(String sql, Object[][] params) throws SQLException{
		// Null params is allowed and treated below as one row with no values, for parameterless
		// statements or procedures.
		if(params != null && params.length == 0)
			return;

		int BATCH_STEP = 200;

		Connection c = null;
		PreparedStatement ps = null;
		try {
			c = borrowConnection();
			c.setAutoCommit(false);

			// A bare word is taken as a stored procedure name, and the placeholder count comes
			// from the first row, e.g. 3 values give "{ call p (?, ?, ?) }".
			if(sql.matches("\\w+")){
				ps = c.prepareCall("{ call " + sql + " (" + (params == null ? "" : toIn(params[0].length)) + ") }");
			}
			else{
				ps = c.prepareStatement(sql);
			}

			int rows = 0;

			params = params != null && params.length != 0 ? params : new Object[][] { {} };

			for(Object[] paramList : params){
				for(int i = 0; i < paramList.length; i++){
					ps.setObject(i + 1, paramList[i]);
				}
				ps.addBatch();

				rows++;
				// Flushes every 200 rows to bound driver memory; all of it is still one
				// transaction committed at the end.
				if(rows % BATCH_STEP == 0){
					ps.executeBatch();
				}
			}

			// Sends the remaining rows, e.g. 450 rows are sent as 200, 200, 50.
			if(rows % BATCH_STEP != 0){
				ps.executeBatch();
			}

			c.commit();
		}
		catch(SQLException e){
			if(c != null){
				try { c.rollback(); }
				catch (SQLException e1) { logger.error(e1.toString()); }
			}

			throw e;
		}
		finally{
			if(ps != null){
				try { ps.close(); }
				catch (SQLException e) { }
			}

			// The connection goes back to the pool in auto-commit mode, as the other calls expect.
			if(c != null){
				try { c.setAutoCommit(true); }
				catch (SQLException e) { logger.warn(e.toString()); }
			}
			returnConnection(c);
		}
	}

	public void executeBatchAsync(String sql, Object[][] params){
		ABatch aBatch = new ABatch();
		aBatch.sql = sql;
		aBatch.params = params;
		try {
			// An interrupt while waiting drops the batch, and is kept for the caller.
			batchQueue.put(aBatch);
		}
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	private void executeBatchAsync(){
		while(true){
			ABatch aBatch = null;
			try {
				aBatch = batchQueue.take();
				executeBatch(aBatch.sql, aBatch.params);
			}
			// An interrupt ends the worker.
			catch (InterruptedException e) { return; }
			catch (SQLException e) { logger.warn(e.toString()); }
		}
	}

	/**
	 * @param sql
	 * @param params
	 * @return the number of rows affected
	 * @throws SQLException
	 */
	public int executeUpdate(String sql, Object ... params) throws SQLException{
		PreparedStatement ps = null;
		try {
			// The connection borrowed here is returned by close(ps) through ps.getConnection().
			ps = prepareStatement(sql, params);
			return ps.executeUpdate();
		}
		finally{
			close(ps);
		}
	}

	/**
	 * Offers to new update to the internal processing queue. If the queue is full, it will block until space is
	 * available
	 * 
	 * @param sql
	 * @param params
	 */
	public void executeUpdateAsync(String sql, Object ... params){
		AnUpdate anUpdate = new AnUpdate();
		anUpdate.sql = sql;
		anUpdate.params = params;
		try {
			updateQueue.put(anUpdate);
		}
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	private void executeUpdateAsync(){
		while(true){
			AnUpdate anUpdate = null;
			try {
				anUpdate = updateQueue.take();
				executeUpdate(anUpdate.sql, anUpdate.params);
			}
			// An interrupt ends the worker.
			catch (InterruptedException e) { return; }
			catch (SQLException e) { logger.warn(e.toString()); }
		}
	}

	public void executeUpdateAsyncNoBlock(String sql, Object ... params){
		AnUpdate anUpdate = new AnUpdate();
		anUpdate.sql = sql;
		anUpdate.params = params;
		if(!updateQueue.offer(anUpdate)){
			logger.warn("updateQueue full, skipping update");
		}
	}

	//TODO need a way to set it so it knows what to do with huge result sets: for exaple, storing two row sets in memory may be bad. iterate over it, both of the set
	/**
	 * You cannot close this resultSet manually or the entire update shebang will close.
	 * 
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	public ResultSet executeQuery(String sql, Object ... params) throws SQLException{
		return executeQuery(sql, 0, params);
	}
	/**
	 * @param sql
	 * @param queryTimeOutSeconds the value for {@link Statement#setQueryTimeout(int)}
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	public ResultSet executeQuery(String sql, int queryTimeOutSeconds, Object ... params) throws SQLException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareStatement(sql, params);
			// 0 or less leaves the driver's default timeout in place.
			if(queryTimeOutSeconds > 0)
				ps.setQueryTimeout(queryTimeOutSeconds);
			rs = ps.executeQuery();
			return rs;
		}
		catch(SQLException e){
			close(ps);
			throw e;
		}
	}


	/*
	 * QUICK QUERIES
	 */
	public Object getFirst(String sql, Object ... params) throws SQLException{
		ResultSet rs = null;
		try {
			rs = executeQuery(sql, params);
			Object result = null;
			if(rs.next()){
				result = rs.getObject(1);
			}
			return result;
		}
		finally{
			close(rs);
		}
	}

	/**
	 * Return a mock table object. This doesn't do validation or anything. It just grabs the data from the database
	 * 
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	public Table getTable(String sql, Object ... params) throws SQLException{
		ResultSet rs = null;
		try {
			rs = executeQuery(sql, params);
			ResultSetMetaData meta = rs.getMetaData();
			int colCount = meta.getColumnCount();

			Table table = new TableImpl();

			//the meta data columns start at 1. (really!)
			for(int i = 1; i <= colCount; i++){
				String columnName = meta.getColumnName(i);
				//but the table wants to start at 0!
				table.setColumnName(i - 1, columnName);
			}

			while(rs.next()){
				table.add();
				for(int i = 1; i <= colCount; i++){
					table.add(rs.getObject(i));
				}
			}

			return table;
		}
		finally{
			close(rs);
		}
	}

	/**
	 * A convenience method to return the first column of a query.
	 * 
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	public <T> List<T> getList(Class<T> c, String sql, Object ... params) throws SQLException{
		ResultSet rs = null;
		try{
			rs = executeQuery(sql, params);
			List<T> resultList = new ArrayList<T>();
			while(rs.next()){
				T result = (T) rs.getObject(1);
				resultList.add(result);
			}
			return resultList;
		}
		finally{
			close(rs);
		}
	}


	/*
	 * CONNECTION MANAGEMENT
	 */
	public void close(ResultSet rs){
		// Closing the statement closes the result set too, and its connection goes back to the pool.
		if(rs == null)
			return;

		Statement statement = null;
		try {
			statement = rs.getStatement();
		}
		catch (SQLException e) { logger.warn(e.toString()); }

		close(statement);
	}

	public void close(Statement ps){
		if(ps == null)
			return;

		Connection c = null;
		try {
			c = ps.getConnection();
		}
		catch (SQLException e) { logger.warn(e.toString()); }

		close(c, ps, null);
	}

	public void close(Connection c){
		if(c == null)
			return;

		returnConnection(c);
	}

	private void close(Connection c, Statement ps, ResultSet rs){
		if(rs != null){
			try { rs.close(); }
			catch (SQLException e) { logger.warn(e.toString()); }
		}
		if(ps != null){
			try { ps.close(); }
			catch (SQLException e) { logger.warn(e.toString()); }
		}
		if(c != null){
			close(c);
		}
	}


	/*
	 * UTILITY
	 */
	public static String toIn(int count){
		if(count < 1) throw new IllegalArgumentException("count must be greater than 0");
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < count; i++){
			builder.append("?, ");
		}
		// e.g. toIn(3) gives "?, ?, ?".
		return builder.substring(0, builder.length() - 2);
	}

	/**
	 * Build a prepared statement string to insert multiple rows
	 * 
	 * @param rows the number of rows to insert
	 * @param values the number of columns to insert into
	 * @return the string for the VALUES part key is (ROWS X VALUES)
	 */
	public static String multiValues(int rows, int values){
		if(rows < 1 || values < 1) throw new IllegalArgumentException("rows and values must be greater than 0");

		return multiValues(rows, toIn(values));
	}
	public static String multiValues(int rows, String values){
		if(rows < 1) throw new IllegalArgumentException("rows must be greater than 0");
		if(values == null || values.isEmpty()) throw new IllegalArgumentException("values must repesent the columns in VALUES");

		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < rows; i++){
			builder.append("(");
			builder.append(values);
			builder.append("),");
		}
		// e.g. multiValues(2, 2) gives "(?, ?),(?, ?)".
		return builder.substring(0, builder.length() - 1);
	}

	/**
	 * This returns the sum of data_length and index_length for the specified table
	 * 
	 * @param table name of table
	 * @return long containing the total size of the table
	 * @throws SQLException
	 */
	public long getTotalTableSize(String table) throws SQLException{
		String statusSql = " SHOW TABLE STATUS WHERE Name = ? ";
		Table statusTable = getTable(statusSql, table);

		// Columns are read by zero-based index in the status result. The driver may hand the
		// lengths over as BigInteger, so they are read as any Number.
		long dataLength = ((Number) statusTable.get(0, 6).getValue()).longValue();
		long indexLength = ((Number) statusTable.get(0, 8).getValue()).longValue();
		long totalLength = dataLength + indexLength;
		return totalLength;
	}


	/*
	 * PRIVATE HELPERS
	 */
	private PreparedStatement prepareStatement(String sql, Object ... params) throws SQLException{
		Connection c = borrowConnection();
		try {
			return prepareStatement(c, sql, params);
		}
		catch (SQLException e) {
			close(c);
			throw e;
		}
	}

	/**
	 * Use this if you need to acquire a connection
	 * 
	 * @param c
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	public static PreparedStatement prepareStatement(Connection c, String sql, Object ... params) throws SQLException{
		PreparedStatement ps = c.prepareStatement(sql);
		if(params != null){
			for(int i = 0; i < params.length; i++){
				ps.setObject(i + 1, params[i]);
			}
		}

		return ps;
	}

	private Connection borrowConnection() throws SQLException{
		Connection c = null;
		try {
			// Failure is logged and thrown as an SQLException.
			c = dbPool.borrowObject();
		}
		catch (Exception e) {
			logger.error(e.toString(), e);
			throw new SQLException(e);
		}
		return c;
	}

	private void returnConnection(Connection c){
		if(c == null)
			return;

		try {
			// If the return fails, the connection is invalidated so the pool does not keep a
			// broken one.
			dbPool.returnObject(c);
		}
		catch (Exception e) {
			try {
				dbPool.invalidateObject(c);
			}
			catch (Exception e1) {
				logger.error(e1.toString());
			}

			logger.error(e.toString());
		}
	}
}
