/*
 * Checks that StdLog.redirect turns System.out lines into INFO events and System.err output into
 * ERROR events on the StdLog logger, and that reenable puts the console stream back. A logback
 * ListAppender attached to that logger captures the events, and a finally block detaches it so
 * other tests' logging is unaffected.
 */
package edu.byu.lib.util;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class StdLogTest {

  @Test
  public void testRedirect() {
    Logger logger = (Logger) LoggerFactory.getLogger(StdLog.class);
    ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
    appender.start();
    logger.addAppender(appender);
    try {
      StdLog.redirect();
      try {
        System.out.println("to the log");
        System.err.printf("%d errors", 2);
      } finally {
        StdLog.reenable();
      }
      // This line is printed after reenable, so it must not reach the appender; the size-2 check
      // depends on that.
      System.out.println("to the console");
    } finally {
      logger.detachAppender(appender);
    }
    Assert.assertSame(StdLog.stdout, System.out);
    Assert.assertEquals(2, appender.list.size());
    Assert.assertEquals("to the log", appender.list.get(0).getFormattedMessage());
    Assert.assertEquals(Level.INFO, appender.list.get(0).getLevel());
    Assert.assertEquals("2 errors", appender.list.get(1).getFormattedMessage());
    Assert.assertEquals(Level.ERROR, appender.list.get(1).getLevel());
  }
}
