/*
 * Keeps named, expiring key-value caches in two tiers: an in-process map per cache and a shared
 * database table whose rows carry the cache name, a key hash, an expiry, a type tag, a compression
 * flag and the encoded value. Caches are created and looked up by name through a static registry.
 * A write goes to memory first and then, when key and value are serializable, to the table; a read
 * checks memory and on a miss loads, decodes and keeps the row. Methods without a Connection
 * argument borrow one from the DataSource and close it afterwards.
 */
package edu.byu.lib.util;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectCache {

    static final Logger logger = LoggerFactory.getLogger(ObjectCache.class);
    
    /**
     * Maximum number of bytes in a stored key hash; short string keys use their UTF-8 bytes when
     * they fit, other keys use the 16-byte MD5 digest.
     */
    public static final int KEY_HASH_LENGTH = 16;
    /**
     * Encoded values longer than this many bytes are tried with gzip, and the compressed form is
     * kept only when it is strictly shorter.
     */
    public static final int COMPRESS_THRESHOLD = 23;

    /**
     * Type tags written to the type column and read back by getValue, so stored rows decode
     * correctly only while these numbers keep their meaning.
     */
    public static final byte TYPE_NULL = 0;
    public static final byte TYPE_OBJECT = 1;
    public static final byte TYPE_STRING = 2;
    public static final byte TYPE_BOOLEAN = 3;
    public static final byte TYPE_CHAR = 4;
    public static final byte TYPE_BYTE = 5;
    public static final byte TYPE_SHORT = 6;
    public static final byte TYPE_INT = 7;
    public static final byte TYPE_LONG = 8;
    public static final byte TYPE_FLOAT = 9;
    public static final byte TYPE_DOUBLE = 10;

    /**
     * Registry of every cache made through newCache, keyed by name; caches built directly through
     * the constructor are not in it.
     */
    private static final ConcurrentHashMap<String, ObjectCache> cacheMap = new ConcurrentHashMap<>();
    
    private String name;
    private DataSource ds;
    private String tableName;
    /**
     * In-memory tier, keyed by the result of cacheKey rather than the caller's key, holding
     * Elements that carry their own expiry.
     */
    private Map<Object, Element> cache;
    private int maxElementsInMemory;
    private long timeToLive;  // in milliseconds


    protected ObjectCache(String name, int maxElementsInMemory, long timeToLive, DataSource ds, String tableName) {
        this.name = name;
        this.maxElementsInMemory = maxElementsInMemory;
        this.timeToLive = timeToLive;
        this.cache = Cache.createCache(maxElementsInMemory);
        this.ds = ds;
        this.tableName = tableName;
    }

    /**
     * Serializable keys become the hex form of hashKey, so the memory key matches the database key
     * hash: the key "abc" yields bytes 61 62 63 and the string "616263". Non-serializable keys,
     * and null, are used as they are. If hashing throws, the error is logged and null is returned.
     */
    private Object cacheKey(Object key) {
        if (key instanceof Serializable) {
            try {
                return Hex.encodeHexString(hashKey((Serializable)key));
            } catch (Exception e) {
                logger.error(e.toString(), e);
                return null;
            }
        }
        return key;
    }

    public int clear() throws SQLException {
        return clear(false);
    }

    public int clear(boolean expiredOnly) throws SQLException {
        Connection connection = null;
        try {
            connection = ds.getConnection();
            return clear(connection, expiredOnly);
        } finally {
            close(null, null, connection);
        }
    }

    public int clear(Connection connection) throws SQLException {
        return clear(connection, false);
    }

    /**
     * Empties the whole in-memory map, even when expiredOnly is set, then deletes this cache's
     * rows in batches of at most 100, committing after each batch when autocommit is off. The loop
     * stops on a batch that deletes nothing, so 250 matching rows take four executions (100, 100,
     * 50, 0) and 250 is returned.
     */
    public int clear(Connection connection, boolean expiredOnly) throws SQLException {
        cache.clear();
        
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(""
                    + " DELETE FROM " + tableName + " WHERE name = ? "
                    + (expiredOnly ? "AND expires < NOW() " : "")
                    + "LIMIT 100 "
                    );
            int totalRowsCleared = 0;
            // Starting at 1 makes the loop run at least once.
            int rowsCleared = 1;
            while (rowsCleared > 0) {
                statement.setString(1, name);
                rowsCleared = statement.executeUpdate();
                totalRowsCleared += rowsCleared;
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }
            return totalRowsCleared;
            
        } finally {
            close(null, statement, null);
        }
    }

    public int freeUpSpace(long threshold) throws SQLException {
    	Connection connection = null;
        try {
        	connection = ds.getConnection();
            return freeUpSpace(connection, threshold);
        } finally {
            close(null, null, connection);
        }
    }

    /**
     * Deletes rows with the earliest expiry in batches of 100 until a batch deletes nothing or the
     * table's data plus index size, which tableSize reports in bytes, drops below threshold. The
     * delete has no name filter, so rows of every cache sharing the table can be removed. The size
     * is rechecked before each batch, so a table already under threshold loses nothing and 0 is
     * returned.
     */
    public int freeUpSpace(Connection connection, long threshold) throws SQLException {
    	PreparedStatement statement = null;
        try {
    		statement = connection.prepareStatement(""
            		+ " DELETE FROM " + tableName + " ORDER BY expires LIMIT 100 "
            		);
            int totalRowsCleared = 0;
            int rowsCleared = 1;
            while (rowsCleared > 0 && tableSize(connection) >= threshold) {
                rowsCleared = statement.executeUpdate();
                totalRowsCleared += rowsCleared;
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }
            return totalRowsCleared;
            
        } finally {
            close(null, statement, null);
        }
    }

    public Object get(Object key) {
        Connection connection = null;
        try {
            connection = ds.getConnection();
            return get(connection, key);
        }
        catch (SQLException e) {
            // A failure to get a connection is logged and reported as a miss.
            logger.error(e.toString(), e);
            return null;
        }
        finally {
            close(null, null, connection);
        }
    }

    /**
     * Returns null on a miss, on any lookup error and for an expired element, which stays in
     * memory and in the table; a stored null value looks the same to the caller.
     */
    public Object get(Connection connection, Object key) {
        Element element = getElement(connection, key);
        return (element != null && !element.isExpired()) ? element.value : null;
    }

    public DataSource getDs() {
        return ds;
    }

    public Element getElement(Object key) {
        Connection connection = null;
        try {
            connection = ds.getConnection();
            return getElement(connection, key);
        }
        catch (SQLException e) {
            logger.error(e.toString(), e);
            return null;
        }
        finally {
            close(null, null, connection);
        }
    }

    /**
     * A hit returns a clone, so changes made by the caller do not reach the cached element.
     */
    public Element getElement(Connection connection, Object key) {
        Object cacheKey = cacheKey(key);
        Element element = cache.get(cacheKey);
        if (element != null) {
            return element.clone();
        }

        if (!(key instanceof Serializable) && key != null) {
            // the key is not serializable, so put did not store it in the database
            return null;
        }

        byte[] keyHash = null;
        try {
            // A null key reaches here and is hashed as a serialized null, matching how put stores
            // it.
            keyHash = hashKey((Serializable)key);
        } catch (IOException e) {
            logger.error(e.toString(), e);
            return null;
        }
        if (keyHash == null) {
            return null;
        }

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            statement = connection.prepareStatement(""
                    + " SELECT expires, type, compressed, value FROM " + tableName + " WHERE name = ? AND keyHash = ? "
                    );
            statement.setString(1, name);
            statement.setBytes(2, keyHash);
            resultSet = statement.executeQuery();

            if (!resultSet.next()) {
                return null;
            }
            // The row's stored expiry is kept, so an expired row is still loaded and returned
            // here; get is what treats it as a miss.
            Date expiration = resultSet.getTimestamp(1);
            byte type = resultSet.getByte(2);
            boolean compressed = resultSet.getBoolean(3);
            byte[] bytes = resultSet.getBytes(4);
            Object value = getValue(type, compressed, bytes);

            Element el = new Element(value, expiration);
            // Stores the decoded element under the memory key so the next lookup for this key is
            // served from memory.
            cache.put(cacheKey, el);
            return el.clone();
        }
        catch ( Exception e ) {
            // Decoding errors, including a class that cannot be found during deserialization, are
            // logged and turned into a miss.
            logger.error(e.toString(), e);
            return null;
        }
        finally {
            close(resultSet, statement, null);
        }
    }

    public int getMaxElementsInMemory() {
        return maxElementsInMemory;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    /**
     * A String of at most 16 characters uses its UTF-8 bytes. If those exceed 16 bytes, as 10
     * two-byte characters giving 20 do, or for any other key, the MD5 of the serialized form is
     * used. A 16-character ASCII string and an MD5 digest are both 16 bytes.
     */
    private byte[] hashKey(Serializable key) throws IOException {
        byte[] keyHash = null;
        if (key instanceof String && ((String)key).length() <= KEY_HASH_LENGTH) {
            try {
                keyHash = ((String)key).getBytes("utf8");
            } catch (UnsupportedEncodingException e) {
                throw new InternalError(e.toString());
            }
        }
        if (keyHash == null || keyHash.length > KEY_HASH_LENGTH) {
            keyHash = Serializer.md5(key);
        }
        if ( keyHash.length > KEY_HASH_LENGTH) {
            keyHash = Arrays.copyOf(keyHash, KEY_HASH_LENGTH);
        }
        return keyHash;
    }

    public void put(Object key, Object value) {
        Connection connection = null;
        try {
            connection = ds.getConnection();
            put(connection, key, value);
        } catch (SQLException e) {
            logger.error(e.toString(), e);
        } finally {
            close(null, null, connection);
        }
    }

    /**
     * Default expiry is timeToLive milliseconds from now; with timeToLive 60000, an entry written
     * now expires one minute later.
     */
    public void put(Connection connection, Object key, Object value) {
        put(connection, key, value, new Date(System.currentTimeMillis() + timeToLive));
    }

    public void put(Object key, Object value, Date expiration) {
        Connection connection = null;
        try {
            connection = ds.getConnection();
            put(connection, key, value, expiration);
        } catch (SQLException e) {
            logger.error(e.toString(), e);
            return;
        } finally {
            close(null, null, connection);
        }
    }

    /**
     * The in-memory entry is written before the serializability checks, so a non-serializable key
     * or value is still cached in this process, only not in the table. Database and encoding
     * errors are logged rather than thrown, and the memory entry stays in place.
     */
    public void put(Connection connection, Object key, Object value, Date expiration) {
        Element el = new Element(value, expiration);
        cache.put(cacheKey(key), el);
        
        if (!(key instanceof Serializable) && key != null) {
            // the key is not serializable, so we can't cache it in the database
            return;
        }
        
        if (!(value instanceof Serializable) && value != null) {
            // the value is not serializable, so we can't cache it in the database.
            return;
        }
        
        PreparedStatement statement = null;
        try {
            byte[] keyHash = hashKey((Serializable)key);
            ValueObject valObj = new ValueObject((Serializable)value);
            // REPLACE INTO rather than INSERT, so a row matching an existing unique key is
            // replaced instead of making the write fail.
            statement = connection.prepareStatement("REPLACE INTO " + tableName + " (keyHash, name, expires, type, compressed, value) VALUES (?, ?, ?, ?, ?, ?)");
            statement.setBytes(1, keyHash);
            statement.setString(2, name);
            statement.setTimestamp(3, new Timestamp(expiration.getTime()));
            statement.setByte(4, valObj.type);
            statement.setBoolean(5, valObj.compressed);
            statement.setBytes(6, valObj.value);
            statement.execute();
        }
        catch ( Exception e ) {
            logger.error(e.toString(), e);
        }
        finally {
            close(null, statement, null);
        }
    }

    /**
     * Reads the table's status row by name and adds data length and index length; returns 0 when
     * no table of that name is reported.
     */
    private long tableSize(Connection connection) throws SQLException {
    	PreparedStatement statement = null;
    	ResultSet resultSet = null;
        try {
    		statement = connection.prepareStatement(""
                    + " SHOW TABLE STATUS WHERE Name = ? "
                    );
            statement.setString(1, tableName);
            resultSet = statement.executeQuery();

            if (!resultSet.next()) {
                return 0;
            }
            // JDBC columns start at 1: Data_length is column 7 and Index_length column 9.
            long dataLength = resultSet.getLong(7);  // bytes
            long indexLength = resultSet.getLong(9);  // bytes
            long totalLength = dataLength + indexLength;
            return totalLength;
        }
        finally {
            close(resultSet, statement, null);
        }
    }
    
    @Override
    public String toString() {
        return name;
    }


    /**
     * Closes the result set, then the statement, then the connection, and only logs SQLExceptions,
     * so cleanup in finally blocks does not replace the real result or error.
     */
    private static void close(ResultSet rs, Statement s, Connection c) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.warn(e.toString());
            }
        }
        if (s != null) {
            try {
                s.close();
            } catch (SQLException e) {
                logger.warn(e.toString());
            }
        }
        if (c != null) {
            try {
                c.close();
            } catch (SQLException e) {
                logger.warn(e.toString());
            }
        }
    }

    public static ObjectCache getCache(String name) {
        return cacheMap.get(name);
    }

    public static Collection<ObjectCache> getCaches() {
        // Returns a copy, so later registrations do not change the caller's collection.
        Collection<ObjectCache> caches = new ArrayList<>(cacheMap.values());
        return caches;
    }

    /**
     * Reverses ValueObject: it decompresses first when the row is flagged, then decodes by type
     * tag, reading numbers big-endian as ByteBuffer does by default. TYPE_INT with bytes 00 00 01
     * 00 gives 256, and an unknown tag gives null.
     */
    private static Object getValue(byte type, boolean compressed, byte[] bytes) throws ClassNotFoundException {
        if (compressed) {
            bytes = Serializer.decompress(bytes);
        }
        switch (type) {
            case TYPE_NULL:
                return null;
                
            case TYPE_OBJECT:
                return Serializer.deserialize(bytes);
            
            case TYPE_STRING: {
                try {
                    return new String(bytes, "utf8");
                } catch (UnsupportedEncodingException e) {
                    throw new InternalError(e.toString());
                }
            }
            
            case TYPE_BOOLEAN:
                return bytes[0] != 0;
                
            case TYPE_CHAR:
                return ByteBuffer.wrap(bytes).getChar();
                
            case TYPE_BYTE:
                return bytes[0];
                
            case TYPE_SHORT:
                return ByteBuffer.wrap(bytes).getShort();
                
            case TYPE_INT:
                return ByteBuffer.wrap(bytes).getInt();
                
            case TYPE_LONG:
                return ByteBuffer.wrap(bytes).getLong();
                
            case TYPE_FLOAT:
                return ByteBuffer.wrap(bytes).getFloat();
                
            case TYPE_DOUBLE:
                return ByteBuffer.wrap(bytes).getDouble();
                
            default:
                return null;
        }
    }

    public static ObjectCache newCache(String name, int maxElementsInMemory, long timeToLive, String tableName) {
        // With no DataSource, this cache can only be used through the overloads that take a
        // Connection.
        return newCache(name, maxElementsInMemory, timeToLive, tableName, null);
    }

    /**
     * Returns the registered cache of that name if one exists, ignoring the other arguments;
     * otherwise it registers a new one. Because putIfAbsent is followed by a second get, two
     * threads racing on a new name both receive the instance that won.
     */
    public static ObjectCache newCache(String name, int maxElementsInMemory, long timeToLive, String tableName, DataSource ds) {
        ObjectCache cache = cacheMap.get(name);
        if (cache == null) {
            cacheMap.putIfAbsent(name, new ObjectCache(name, maxElementsInMemory, timeToLive, ds, tableName));
            cache = cacheMap.get(name);
        }
        return cache;
    }


    /**
     * In-memory entry pairing a value with the time it expires.
     */
    public static class Element implements Cloneable {
        private Object value;
        private Date expiration;

        public Element(Object value, Date expiration) {
            this(value, expiration, new Date());
        }

        public Element(Object value, Date expiration, Date modified) {
            this.value = value;
            this.expiration = expiration;
        }

        /**
         * Copies the expiration so that a caller changing the returned Date cannot shift the
         * cached expiry; the value is copied through Cloner.
         */
        @Override
        public Element clone() {
            try {
                Element clone = (Element)super.clone();
                clone.value = Cloner.clone(value);
                clone.expiration = (Date)expiration.clone();
                return clone;
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public Date getExpiration() {
            return expiration;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Uses strictly greater than, so an element is still live at the exact expiry millisecond.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expiration.getTime();
        }

        public void setExpiration(Date expiration) {
            this.expiration = expiration;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * Encodes a value for the table: fixed-width big-endian bytes for boxed primitives, UTF-8 for
     * strings, an empty array for null, and Java serialization for everything else.
     */
    private static class ValueObject {
        private byte type;
        private boolean compressed;
        private byte[] value;
        
        private ValueObject(Serializable value) throws IOException {
            if (value instanceof String) {
                type = TYPE_STRING;
                try {
                    this.value = ((String)value).getBytes("utf8");
                } catch (UnsupportedEncodingException e) {
                    throw new InternalError(e.toString());
                }
            }
            
            else if (value instanceof Number) {
                // Number types other than these six, such as BigDecimal, leave this.value unset
                // and fall through to serialization below.
                if (value instanceof Integer) {
                    type = TYPE_INT;
                    this.value = ByteBuffer.allocate(4).putInt((Integer)value).array();
                }
                else if (value instanceof Long) {
                    type = TYPE_LONG;
                    this.value = ByteBuffer.allocate(8).putLong((Long)value).array();
                }
                else if (value instanceof Double) {
                    type = TYPE_DOUBLE;
                    this.value = ByteBuffer.allocate(8).putDouble((Double)value).array();
                }
                else if (value instanceof Float) {
                    type = TYPE_FLOAT;
                    this.value = ByteBuffer.allocate(4).putFloat((Float)value).array();
                }
                else if (value instanceof Byte) {
                    type = TYPE_BYTE;
                    this.value = new byte[] { (Byte)value };
                }
                else if (value instanceof Short) {
                    type = TYPE_SHORT;
                    this.value = ByteBuffer.allocate(2).putShort((Short)value).array();
                }
            }

            else if (value instanceof Boolean) {
                type = TYPE_BOOLEAN;
                this.value = new byte[] { (byte)(((Boolean)value).booleanValue() ? 1 : 0) };
            }

            else if (value instanceof Character) {
                type = TYPE_CHAR;
                this.value = ByteBuffer.allocate(2).putChar((Character)value).array();
            }
            
            if (value == null) {
                type = TYPE_NULL;
                this.value = new byte[0];
            }
            
            else if (this.value == null) {
                // Reached when no branch above produced bytes, that is, for any other Serializable
                // object.
                type = TYPE_OBJECT;
                this.value = Serializer.serialize(value);
            }
            
            // Boxed primitives encode to at most 8 bytes, so they are never compressed. A 100-byte
            // string is stored compressed only if the gzip output is shorter than 100 bytes.
            if (this.value.length > COMPRESS_THRESHOLD) {
                byte[] compressedValue = Serializer.compress(this.value);
                if (compressedValue.length < this.value.length) {
                    this.compressed = true;
                    this.value = compressedValue;
                }
            }
        }
    }
}
