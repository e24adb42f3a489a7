package com.selvolio.chainup;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Mutes the market sockets of a test's screens as soon as the test ends: Robolectric keeps those screens alive, and
 * pushes reaching them while the next test is being set up would lay out windows of a torn-down application.
 */
public class MuteSockets extends RunListener {
    @Override
    public void testFinished(Description description) {
        Object mute = System.getProperties().get("chainup.stub.mute");
        if (mute != null) ((Runnable) mute).run();
    }
}
