package edu.byu.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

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
  public void clearTiers() {
    System.clearProperty(Conf.TIER_ENV_PARAM);
    System.clearProperty(Config.TIERS_PROPERTY_NAME);
  }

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
    String[] lines = bytes.toString().split("\\R");
    return lines[lines.length - 1];
  }

  @Test
  public void testConfMain() throws Exception {
    String file = writeConf().getPath();
    Assert.assertEquals("base", run(false, file, "db/host"));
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
    Assert.assertEquals("prod", run(true, file, "db/host"));
  }
}
