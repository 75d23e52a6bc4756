/*
 * Exercises the Serializer helpers in one pass. Compression must shrink and then restore a
 * repetitive 50-byte string. Java serialization round-trips a list both through bytes and through
 * a file in a JUnit temporary folder, and a serialized null comes back as null. The hash helpers
 * are checked as hex against the known MD5 and SHA-1 digests of "abc".
 */
package edu.byu.lib.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testBytesAndDigests() throws Exception {
    // Fifty identical bytes compress well, which makes the smaller-length assertion dependable.
    byte[] bytes = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes(StandardCharsets.UTF_8);
    byte[] compressed = Serializer.compress(bytes);
    Assert.assertTrue(compressed.length < bytes.length);
    Assert.assertTrue(Serializer.equals(bytes, Serializer.decompress(compressed)));

    ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
    byte[] serialized = Serializer.serialize(list);
    Assert.assertEquals(list, Serializer.deserialize(serialized));
    File file = folder.newFile("list.ser");
    Files.write(file.toPath(), serialized);
    Assert.assertEquals(list, Serializer.deserialize(file));
    Assert.assertNull(Serializer.deserialize(Serializer.serialize(null)));

    byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
    Assert.assertEquals("900150983cd24fb0d6963f7d28e17f72", Serializer.encodeHex(Serializer.md5(abc)));
    Assert.assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Serializer.encodeHex(Serializer.sha1(abc)));
    // md5 also accepts an object; only the 16-byte length that any MD5 digest has is checked here.
    Assert.assertEquals(16, Serializer.md5(list).length);

    // The byte comparison reports false for two nulls as well as for arrays that differ only in
    // their last byte.
    Assert.assertFalse(Serializer.equals(null, null));
    Assert.assertFalse(Serializer.equals(abc, new byte[] { 'a', 'b', 'd' }));
  }
}
