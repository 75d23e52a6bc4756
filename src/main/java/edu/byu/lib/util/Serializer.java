/*
 * Turns Serializable objects into bytes and back with Java serialization, gzips and un-gzips byte
 * arrays, takes MD5 and SHA-1 digests of serialized objects, and compares or hex-encodes byte
 * arrays. The object overloads serialize first and then delegate to the byte-array forms. I/O
 * failures on in-memory streams are rethrown as InternalError rather than declared.
 */
package edu.byu.lib.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class Serializer {

    public static final String MD5_ALGORITHM = "MD5";
    public static final String SHA1_ALGORITHM = "SHA1";


    /*
     * Compress, decompress serializable objects or byte[] objects
     * (see the "serialize" method in this class to convert Serializable objects to byte[] objects)
     * serializable objects are serialized.  NOTE: This means that deserializing an object
     * will result in a new object with the same value and different identity.
     */

    public static byte[] compress(String string) {
        // getBytes() with no charset uses the platform default encoding, so non-ASCII text can
        // compress to different bytes on different machines.
        return compress(string.getBytes());
    }

    public static byte[] compress(Serializable serializable) throws IOException {
        return compress(serialize(serializable));
    }

    public static byte[] compress(byte[] bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream dos;
        try {
            dos = new GZIPOutputStream(baos);
            dos.write(bytes);
            // Closing the gzip stream writes its trailer; reading baos before this would give an
            // incomplete stream.
            dos.close();
        } catch (IOException e) {
            // ByteArrayOutputStream is not prone to IOException
            throw new InternalError(e.toString());
        }
        return baos.toByteArray();
    }

    /**
     * Input that is not valid gzip surfaces as InternalError.
     */
    public static byte[] decompress(byte[] bytes) {
        try {
            return decompress(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Reads the decompressed data one byte at a time into boxed Bytes until read returns -1 at the
     * end of the gzip data, then unboxes them into the result array.
     */
    public static byte[] decompress(InputStream in) throws IOException {
        GZIPInputStream gzipIn = new GZIPInputStream(in);
        BufferedInputStream bis = new BufferedInputStream(gzipIn);
        List<Byte> byteList = new ArrayList<>();
        int byteRead;
        while(true) {
            byteRead = bis.read();
            if (byteRead == -1) {
                break;
            }
            byteList.add((byte)byteRead);
        }
        return ArrayUtils.toPrimitive(byteList.toArray(new Byte[0]));
    }
    
    /**
     * An unreadable stream becomes InternalError, while a ClassNotFoundException for a class that
     * cannot be loaded is passed to the caller.
     */
    public static Serializable deserialize(byte[] bytes) throws ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ObjectInputStream oip = null;
        Serializable serializable = null;
        try {
            oip = new ObjectInputStream(in);
            serializable = (Serializable)oip.readObject();
        } catch (IOException e) {
            throw new InternalError(e.toString());
        } finally {
            try {
                if (oip != null) {
                    oip.close();
                }
            } catch (IOException e) {}
        }
        return serializable;
    }

    /**
     * Reads the whole file into memory before deserializing, and closes the file stream even if
     * reading fails.
     */
    public static Serializable deserialize(File file)
            throws FileNotFoundException, IOException, ClassNotFoundException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] data = IOUtils.toByteArray(in);
            return deserialize(data);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static byte[] serialize(Serializable serializable) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(serializable);
        // Closing flushes ObjectOutputStream's buffered block data, which must happen before
        // toByteArray.
        out.close();
        return baos.toByteArray();
    }


    /*
     * MD5 Digest, SHA1 Digest for serializable objects or byte[] objects
     * (see the "serialize" method in this class to convert Serializable objects to byte[] objects)
     */

    public static byte[] md5(Serializable serializable) throws IOException {
        // The digest covers the serialized form, including the class description that
        // serialization writes; MD5 yields 16 bytes and SHA-1 yields 20.
        return md5(serialize(serializable));
    }

    public static byte[] sha1(Serializable serializable) throws IOException {
        return sha1(serialize(serializable));
    }

    public static byte[] md5(byte[] bytes) {
        try {
            return digest(MD5_ALGORITHM, bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError();
        }
    }

    public static byte[] sha1(byte[] bytes) {
        try {
            return digest(SHA1_ALGORITHM, bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError();
        }
    }

    /**
     * Gets a new MessageDigest on each call, so concurrent callers share no digest state.
     */
    public static byte[] digest(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] digest = md.digest(bytes);
        return digest;
    }

    /**
     * Checks length, then compares byte by byte: {1,2} and {1,2} are equal, but {1,2} and {1,2,0}
     * are not.
     */
    public static boolean equals(byte[] bytes1, byte[] bytes2) {
        if ( bytes1 == null || bytes2 == null ) {
            // for our needs, null values are not equivalent
            // even if they are the same object.  So we return false instead
            // of throwing an exception.
            return false;
        }
    
        if ( bytes1.length != bytes2.length ) {
            return false;
        }
    
        int length = bytes1.length;
        for ( int i = 0; i < length; i++ ) {
            if ( bytes1[i] != bytes2[i] ) {
                return false;
            }
        }
    
        return true;
    }


    /*
     * Hex encoding support.
     */

    public static String encodeHex(byte[] data) {
        // Lowercase hex, two characters per byte: {0x0f, 0xa0} gives "0fa0".
        return Hex.encodeHexString(data);
    }
}
