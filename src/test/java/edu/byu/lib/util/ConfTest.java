/*
 * Tests the Conf and Config configuration loaders on the same YAML files written to a temporary
 * folder. They cover typed lookups with defaults, ${...} substitution from system properties,
 * values read from a file URI, and tier files named conf.<tier>.yml laid over the base. They also
 * cover filling a bean through setProperties, reloading a monitored file after it changes, and
 * each command's main method.
 */
package edu.byu.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two configuration commands, Conf and Config, run through their main methods.
 */
public class ConfTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void clearProperties() {
    // Tests set these properties; clearing them keeps a tier or value from one test leaking into
    // the next.
    System.clearProperty(Conf.TIER_ENV_PARAM);
    System.clearProperty(Config.TIERS_PROPERTY_NAME);
    System.clearProperty("edu.byu.lib.test");
    System.clearProperty("jlib.test.value");
  }

  /** A bean for setProperties. */
  public static class Server {
    /**
     * The fields are package-private so the tests can read what setProperties wrote through the
     * setters. The YAML gives port and secure as quoted strings, so the setters receive converted
     * values.
     */
    String host;
    int port;
    boolean secure;

    public void setHost(String host) {
      this.host = host;
    }

    public void setPort(int port) {
      this.port = port;
    }

    public void setSecure(boolean secure) {
      this.secure = secure;
    }
  }

  /**
   * Reuses writeConf's files, then overwrites conf.yml with one key per feature under test and
   * rewrites the prod tier file. The system properties are set before any load reads them.
   */
  private File writeFull() throws Exception {
    File secret = folder.newFile("secret.txt");
    Files.writeString(secret.toPath(), "s3cret\n");
    File file = writeConf();
    Files.writeString(file.toPath(), "name: base\nport: 8080\nratio: 0.5\nenabled: true\n"
        + "home: ${jlib.test.value}/x\nsecret: <![URI[" + secret.toURI() + "]]>\n"
        + "server:\n  host: h\n  port: '99'\n  secure: 'true'\nedu.byu.lib.test: fromyaml\n"
        + "gone: ${jlib.test.unset}/y\ndb:\n  user: ${jlib.test.value}\n");
    // The prod tier overrides name but has no db.user, which lets the tests check that a base key
    // missing from the tier's map is merged in.
    Files.writeString(new File(folder.getRoot(), "conf.prod.yml").toPath(), "name: prod\ndb:\n  host: prod\n");
    // Backslashes and dollar signs in a property are plain text.
    System.setProperty("jlib.test.value", "C:\\v$1");
    System.setProperty("edu.byu.lib.test", "fromprop");
    return file;
  }

  @Test
  public void testConfLoadYaml() throws Exception {
    File file = writeFull();
    System.setProperty(Conf.TIER_ENV_PARAM, "prod");
    Conf conf = new Conf();
    conf.loadYaml(file, false);
    // TIER_ENV_PARAM is prod, so the prod file's name replaces the base one.
    Assert.assertEquals("prod", conf.get("name"));
    Assert.assertEquals(Integer.valueOf(8080), conf.get("port", 1));
    Assert.assertEquals(Integer.valueOf(7), conf.get("missing", 7));
    // name holds text, so a lookup with an Integer default returns the default 7 instead of
    // converting.
    Assert.assertEquals(Integer.valueOf(7), conf.get("name", 7));
    Assert.assertEquals(Double.valueOf(0.5), conf.get("ratio", 0.0));
    Assert.assertTrue(conf.get("enabled", false));
    Assert.assertEquals("C:\\v$1/x", conf.get("home", ""));
    // ${jlib.test.unset} names no property and becomes empty, leaving "/y".
    Assert.assertEquals("/y", conf.get("gone", ""));
    // A base key that the tier's map lacks joins it resolved.
    Assert.assertEquals("C:\\v$1", conf.get("db", new HashMap<String, Object>()).get("user"));
    // The value is the content of the file named by the URI, without its trailing newline.
    Assert.assertEquals("s3cret", conf.get("secret", ""));
    // A system property is found under its own name, and wins over the YAML.
    Assert.assertEquals("fromprop", conf.get("edu.byu.lib.test"));

    // setProperties fills the bean from the server map; '99' and 'true' arrive as int 99 and
    // boolean true.
    Server server = (Server) conf.setProperties(new Server(), "server");
    Assert.assertEquals("h", server.host);
    Assert.assertEquals(99, server.port);
    Assert.assertTrue(server.secure);
  }

  @Test
  public void testConfigLoadYaml() throws Exception {
    File file = writeFull();
    Config config = new Config();
    // Here the tiers are passed to loadYaml directly; no tier property is set.
    config.loadYaml(file, new String[] { "prod" }, false);
    Assert.assertEquals("prod", config.get("name"));
    // Asked with a Long default, Config yields Long 8080, where Conf gave Integer.
    Assert.assertEquals(Long.valueOf(8080), config.get("port", 1L));
    Assert.assertEquals("fallback", config.get("missing", "fallback"));
    Assert.assertEquals("C:\\v$1/x", config.get("home", ""));
    Assert.assertEquals("/y", config.get("gone", ""));
    Assert.assertEquals("C:\\v$1", config.get("db", new HashMap<String, Object>()).get("user"));
    Assert.assertEquals("s3cret", config.get("secret", ""));
    Assert.assertEquals("fromprop", config.get("edu.byu.lib.test"));
    Assert.assertEquals(99, ((Server) config.setProperties(new Server(), "server")).port);
  }

  @Test
  public void testMonitoredFileIsReloaded() throws Exception {
    File file = writeConf();
    Conf conf = new Conf();
    conf.loadYaml(file, true);
    Config config = new Config();
    config.loadYaml(file, new String[] { "prod" }, true);
    Files.writeString(file.toPath(), "db:\n  host: changed\n  user: u\n");
    // Pushes the modification time 5 seconds ahead so it is clearly later than the time seen at
    // load, even on file systems with coarse timestamps.
    file.setLastModified(System.currentTimeMillis() + 5000);
    // Polls for up to 15 seconds, because the reload comes from the monitor rather than from the
    // write itself.
    long deadline = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < deadline
        && !("changed".equals(conf.get("db/host")) && "u".equals(config.get("db/user")))) {
      Thread.sleep(100);
    }
    Assert.assertEquals("changed", conf.get("db/host"));
    Assert.assertEquals("u", config.get("db/user"));
    // The reload keeps the tiers of the first load.
    Assert.assertEquals("prod", config.get("db/host"));
  }

  /**
   * Also writes the prod tier file beside conf.yml, where the tier lookups in these tests find it.
   */
  private File writeConf() throws Exception {
    File file = folder.newFile("conf.yml");
    Files.writeString(file.toPath(), "db:\n  host: base\nservers:\n  - a\n  - b\n");
    Files.writeString(new File(folder.getRoot(), "conf.prod.yml").toPath(), "db:\n  host: prod\n");
    return file;
  }

  /** Runs a main method and returns the last line it printed. */
  static String run(boolean config, String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      if (config) {
        Config.main(args);
      } else {
        Conf.main(args);
      }
    } finally {
      System.setOut(out);
    }
    // \R matches any line break, so Windows and Unix line endings split the same way.
    String[] lines = bytes.toString().split("\\R");
    return lines[lines.length - 1];
  }

  @Test
  public void testConfMain() throws Exception {
    String file = writeConf().getPath();
    Assert.assertEquals("base", run(false, file, "db/host"));
    // servers[1] indexes the list a, b from 0.
    Assert.assertEquals("b", run(false, file, "servers[1]"));
    System.setProperty(Conf.TIER_ENV_PARAM, "prod");
    Assert.assertEquals("prod", run(false, file, "db/host"));
    // One argument prints only the usage line, to stderr.
    Assert.assertEquals("", run(false, file));
  }

  @Test
  public void testConfigMain() throws Exception {
    String file = writeConf().getPath();
    Assert.assertEquals("base", run(true, file, "db/host"));
    Assert.assertEquals("b", run(true, file, "servers[1]"));
    System.setProperty(Config.TIERS_PROPERTY_NAME, "prod");
    // Config's main reads its tiers from this property.
    Assert.assertEquals("prod", run(true, file, "db/host"));
  }
}
