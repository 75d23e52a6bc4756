/*
 * Collects the library's JUnit 4 test classes into one suite, so running JlibTests runs every
 * class listed in SuiteClasses; the class itself holds no tests.
 */
package edu.byu.lib.util;

import edu.byu.lib.util.db.DBUtilTest;
import edu.byu.lib.util.db.DeleterTest;
import edu.byu.lib.util.debug.Times2Test;
import edu.byu.lib.util.debug.Times3Test;
import edu.byu.lib.util.debug.TimesTest;
import edu.byu.lib.util.table.CsvParserTest;
import edu.byu.lib.util.tcs.TimeoutCompletionServiceTest;
import edu.byu.lib.util.xml.XmlUtilTest;
import edu.byu.lib.util.xml.XslTransformerTest;
import edu.byu.lib.util.xml.XslUtilTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * A new test class runs as part of this suite only once it is added to the list below, and each
 * class outside this package needs its import above.
 */
@RunWith(value=Suite.class)
@Suite.SuiteClasses(value={ LoadBalancerTest.class, TimesTest.class, ConfTest.class,
		CsvParserTest.class, XmlUtilTest.class, BoundedPriorityBlockingQueueTest.class,
		TimeoutCompletionServiceTest.class, BatchExecutorServiceTest.class, BatchProcessorTest.class,
		JsonUtilTest.class, XslTransformerTest.class, XslUtilTest.class, ClonerTest.class, SerializerTest.class,
		NullUtilTest.class, StdLogTest.class, AntlrUtilsTest.class,
		Times2Test.class, Times3Test.class,
		DBUtilTest.class, DeleterTest.class, ObjectCacheTest.class })
public class JlibTests {}
