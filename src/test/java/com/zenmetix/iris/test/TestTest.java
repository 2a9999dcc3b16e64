/*
 * A JUnit 3 test case whose single test asserts true, so it always passes.
 */
package com.zenmetix.iris.test;

import junit.framework.TestCase;

public class TestTest extends TestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testTest() {
    assertTrue(true);
  }

}
