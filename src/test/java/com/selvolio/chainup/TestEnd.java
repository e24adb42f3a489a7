package com.selvolio.chainup;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Quiets a test's screens as soon as the test ends: Robolectric keeps them alive, and a market push or a code
 * countdown reaching them while the next test is being set up would lay out windows of a torn-down application.
 * TestSupport hands over the calls (as Runnables in the system properties, which every Robolectric sandbox sees).
 */
public class TestEnd extends RunListener {
    @Override
    public void testFinished(Description description) {
        for (String key : new String[]{"chainup.stub.mute", "chainup.test.quiet"}) {
            Object quiet = System.getProperties().get(key);
            if (quiet != null) ((Runnable) quiet).run();
        }
    }
}
