package edu.byu.lib.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class is used to batch large numbers of row operations. It is most useful when used in a multi-threaded environment.
 * </p>
 * <p>
 * Follow these steps to use the Batcher:
 * <ol>
 * <li>Construct a Batcher by passing it a Datasource or {@link java.sql.Connection}, the name of the table to work
 * on, and the names of the columns to be used</li>
 * <li>Call one of the {@link #add(Object...)}, {@link #offer(Object...)}, or {@link #put(Object...)} methods to load a
 * row into the Batcher's queue. No database interaction will occur until step 3.</li>
 * <li> Either call the Batcher either directly as a {@link Runnable} or thread the Batcher</li>
 * <li> Call {@link #shutdown()} to shutdown the Batcher. It will process all remaining rows in the queue.</li>
 * </ol>
 * <strong>Note:</strong> You do not have to load the data in the queue before calling {@link #shutdown()} to start the
 * shutdown process (step 4), but you must load all data into the queue before the Batcher actually completely
 * shutsdown.
 * </p>
 * 
 * @see Deleter
 */
public abstract class Batcher implements Runnable{

	/**
	 * Shares the Deleter logger name, so Batcher messages show up under that category.
	 */
	static final Logger logger = LoggerFactory.getLogger(Deleter.class);

	public static final int DEFAULT_QUEUE_SIZE = 1000;
	public static final int DEFAULT_BATCH_SIZE = 100;
	public static final int DEFAULT_FULL_BATCH_DELAY = 0;
	public static final int DEADLOCK_RETRIES = 3;
	public static final int DEADLOCK_SLEEP = 100;

	protected DataSource ds;
	protected Connection c;
	protected BlockingQueue<Object[]> queue;
	protected String tableName;
	protected String[] columnNames;
	protected String columnString;
	protected int batchSize;
	protected long fullBatchDelay;
	/**
	 * Released exactly once when run() exits, however it exits, so awaitTermination never waits on
	 * a finished loop.
	 */
	private CountDownLatch shutdownLatch = new CountDownLatch(1);


	public Batcher(DataSource ds, String tableName, String ... columnNames){
		allConstruct(ds, null, null, DEFAULT_QUEUE_SIZE, DEFAULT_BATCH_SIZE, DEFAULT_FULL_BATCH_DELAY, tableName, columnNames);
	}

	public Batcher(Connection c, String tableName, String ... columnNames){
		allConstruct(null, c, null, DEFAULT_QUEUE_SIZE, DEFAULT_BATCH_SIZE, DEFAULT_FULL_BATCH_DELAY, tableName, columnNames);
	}

	protected Batcher(Builder builder){
		allConstruct(builder.dataSource, builder.connection, builder.queue, builder.queueSize, builder.batchSize, builder.fullBatchDelay, builder.tableName, builder.columnNames);
	}

	private void allConstruct(DataSource ds, Connection c, BlockingQueue<Object[]> queue, int queueSize, int batchSize, long fullBatchDelay, String tableName, String ... columnNames){
		this.ds = ds;
		this.c = c;
		// A supplied queue takes precedence and queueSize is then ignored.
		this.queue = queue == null ? new ArrayBlockingQueue<Object[]>(queueSize) : queue;
		this.batchSize = batchSize;
		this.fullBatchDelay = fullBatchDelay;
		this.tableName = tableName;
		this.columnNames = columnNames;

		columnString = buildColumnString(columnNames);
	}

	public void execute(Object ... params) throws SQLException{
		execute(Arrays.asList(params));
	}

	/**
	 * Each call is one row; the values must follow the columnNames order, and execute() expects
	 * exactly columnNames.length values per row.
	 */
	public boolean add(Object ... params){
		return queue.add(params);
	}

	public boolean offer(Object ... params){
		return queue.offer(params);
	}

	public boolean offer(long timeout, TimeUnit unit, Object ... params) throws InterruptedException{
		return queue.offer(params, timeout, unit);
	}

	public void put(Object ... params) throws InterruptedException {
		queue.put(params);
	}

	public void run(){
		try {
			boolean shutdown = false;
			while(!shutdown){
				try {
					Collection<Object[]> batch = new LinkedList<Object[]>();
					// Blocks until at least one row arrives, so an idle Batcher never issues an
					// empty statement.
					batch.add(queue.take());
					// With the default delay of 0 the poll only collects rows already queued; a
					// larger delay waits up to that many milliseconds to fill the batch.
					long finish = System.currentTimeMillis() + fullBatchDelay;
					while(batch.size() < batchSize){
						// Negative remaining time makes poll return immediately, which ends the
						// fill loop once the deadline has passed.
						Object[] row = queue.poll(finish - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
						if(row == null)
							break;
						batch.add(row);
					}
					List<Object> params = new ArrayList<Object>(batch.size() * columnNames.length);
					for(Object[] obj : batch){
						// The shutdown marker is queued as the single value KillTask.class; rows
						// after it in the same batch are dropped, which is why all data must be
						// queued before shutdown().
						if(obj.length == 1 && obj[0] == KillTask.class){
							shutdown = true;
							break;
						}
						for(Object value : obj){
							params.add(value);
						}
					}

					// Happens when the marker was the first row of the batch.
					if(params.isEmpty())
						continue;

					// Only error code 1213 is retried; with DEADLOCK_RETRIES of 3 there are at
					// most three attempts, 100 ms apart, before the exception escapes.
					for(int i = 0; i < DEADLOCK_RETRIES; i++){
						try {
							execute(params);
							break;
						}
						catch(SQLException e){
							// 1213: deadlock error code
							if(e.getErrorCode() == 1213 &&
									i + 1 < DEADLOCK_RETRIES){
								logger.warn("Deadlock encountered; retrying : " + e);
								Thread.sleep(DEADLOCK_SLEEP);
								continue;
							}
							throw e;
						}
					}
				}
				catch(Exception e){
					// Failures are logged and the loop continues, so a failed batch is lost and
					// not requeued.
					logger.error(e.toString(), e);
				}
			}
		}
		finally{
			//no matter how we shutdown, countdown the latch
			shutdownLatch.countDown();
		}
	}

	public int execute(Collection<? extends Object> params) throws SQLException{
		Connection c = null;
		PreparedStatement ps = null;
		try {
			// A DataSource connection is borrowed per call and closed below; a supplied Connection
			// is shared and left open.
			c = ds != null ? ds.getConnection() : this.c;

			String sql = prepareSql(params);

			ps = DBUtil.prepareStatement(c, sql, params.toArray());

			int count = ps.executeUpdate();

			if(!c.getAutoCommit()){
				c.commit();
			}

			return count;
		}
		catch(Exception e){
			// Rollback is tried only in manual-commit mode, because rollback is meaningless under
			// auto-commit.
			if(c != null && !c.getAutoCommit()){
				try { c.rollback(); }
				catch (SQLException e1) { logger.warn(e.toString()); }
			}
			throw e;
		}
		finally{
			if(ps != null){
				try { ps.close(); }
				catch (SQLException e) { }
			}

			if(ds != null && c != null){
				try { c.close(); }
				catch (SQLException e){ }
			}
		}
	}

	public abstract String prepareSql(Collection<? extends Object> params);

	public void start(){
		final Batcher batcher = this;
		new Thread(){
			public void run(){
				batcher.run();
			}
		}.start();
	}

	public void start(ThreadFactory threadFactory){
		threadFactory.newThread(this).start();
	}

	/**
	 * Signal to the Batcher you want to shutdown. It will load all remaining entries before truely shutting down. To
	 * wait until the Batcher has done its shutdown, call {@link #awaitTermination()} or
	 * {@link #awaitTermination(long, TimeUnit)}
	 * 
	 * @throws InterruptedException when it is interupted while waiting to put the Kill message in the queue
	 */
	public void shutdown() throws InterruptedException{
		// Goes through the same queue as data, so it blocks when the queue is full and is seen
		// only after the rows ahead of it.
		put(KillTask.class);
	}

	/**
	 * Block until the Batcher has finished its shutdown process
	 * 
	 * @throws InterruptedException when it is interupted while waiting for shutdown to complete
	 */
	public void awaitTermination() throws InterruptedException{
		shutdownLatch.await();
	}

	/**
	 * Block until the Batcher has finished its shutdown process or the timeout expires
	 * 
	 * @param timeout the maximum period to wait
	 * @param unit the type of unit the timeout represents
	 * @throws InterruptedException when it is interupted while waiting for shutdown to complete
	 * @see java.util.concurrent.CountDownLatch#await(long, TimeUnit)
	 */
	public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		shutdownLatch.await(timeout, unit);
	}

	/*
	 * UTILITY
	 */
	private String buildColumnString(String ... columnNames){
		StringBuilder builder = new StringBuilder();
		for(String columnName : columnNames){
			builder.append("`");
			builder.append(columnName);
			builder.append("`, ");
		}

		// Trims the trailing ", "; an empty columnNames array would make the length negative and
		// throw.
		String columnString = builder.substring(0, builder.length() - 2);
		return columnString;
	}

	/*
	 * INNER CLASS
	 */
	private static class KillTask {	}


	/*
	 * BUILDER
	 */
	public abstract static class Builder<T extends Builder>{
		protected DataSource dataSource;
		protected Connection connection;

		protected String tableName;
		protected String[] columnNames;

		/**
		 * Null unless queue(q) is given, so that queueSize sizes the Batcher's own queue.
		 */
		protected BlockingQueue<Object[]> queue;
		protected int batchSize = DEFAULT_BATCH_SIZE;
		protected int queueSize = DEFAULT_QUEUE_SIZE;
		protected long fullBatchDelay = DEFAULT_FULL_BATCH_DELAY;

		public Builder(DataSource ds, String tableName, String ... columnNames){
			this.dataSource = ds;
			this.tableName = tableName;
			this.columnNames = columnNames;
		}

		public Builder(Connection c, String tableName, String ... columnNames){
			this.connection = c;
			this.tableName = tableName;
			this.columnNames = columnNames;
		}

		public T queue(BlockingQueue<Object[]> queue){
			this.queue = queue;
			return (T) this;
		}
		public T queueSize(int queueSize){
			this.queueSize = queueSize;
			return (T) this;
		}
		public T batchSize(int batchSize){
			this.batchSize = batchSize;
			return (T) this;
		}
		public T fullBatchDelay(long fullBatchDelay){
			this.fullBatchDelay = fullBatchDelay;
			return (T) this;
		}
		public T tableName(String tableName){
			this.tableName = tableName;
			return (T) this;
		}
		public T columnNames(String ... columnNames){
			this.columnNames = columnNames;
			return (T) this;
		}
	}
}
