package edu.byu.lib.util.db;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Makes the JDBC connections of DBUtil's pool, checks them when they are borrowed and closes them
 * when the pool lets them go.
 */
public class DBConnectionFactory extends BasePoolableObjectFactory<Connection> {

	private String url;
	private String user;
	private String password;

	/**
	 * The credentials are kept so that every new connection of the pool opens with them.
	 */
	public DBConnectionFactory(String url, String user, String password){
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	public Connection makeObject() throws Exception{
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * A connection is valid while it is open and answers within 5 seconds.
	 */
	@Override
	public boolean validateObject(Connection c){
		try {
			// The argument of isValid is a timeout in seconds. isClosed is checked first so that a
			// closed connection is rejected without a round trip.
			return !c.isClosed() && c.isValid(5);
		}
		catch (Exception e) {
			// Any failure while checking counts as invalid, so the pool discards the connection
			// instead of handing it out.
			return false;
		}
	}

	@Override
	public void destroyObject(Connection c) throws Exception{
		c.close();
	}
}
