package edu.byu.lib.util;

import edu.byu.lib.util.debug.TimesTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs every listed test class as one suite. A new test class runs here only if it is added to
 * this list.
 */
@RunWith(value=Suite.class)
@Suite.SuiteClasses(value={ LoadBalancerTest.class, TimesTest.class })
public class JlibTests {}
