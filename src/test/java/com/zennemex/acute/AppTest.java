/*
 * Base class for the Robolectric tests; its @After hook resets Host's static state after every
 * test, whatever the test's outcome.
 */
package com.zennemex.acute;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tests' base: each test ends as its process would, so the next starts afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void endProcess() throws Exception {
        Host.reset();
    }
}
