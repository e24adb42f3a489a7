/*
 * Checks the launcher path. A MAIN/LAUNCHER intent sent to the splash screen must, after the
 * asynchronous work it waits on, start the main screen and finish itself. The captured intent then
 * builds the main screen. Its bottom bar must have four tabs, with the quotes tab first and
 * selected. The market fragment must be visible, and the trade fragment not yet added.
 */
package com.selvolio.chainup.ui.activity;

import static com.selvolio.chainup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.selvolio.chainup.R;
import com.selvolio.chainup.TestSupport;
import com.selvolio.chainup.ui.newi.main1.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherOpensMainWithQuotesTab() throws Exception {
        // Started before the splash screen is built, since the splash screen moves on
        // asynchronously and the next activity is polled for below.
        TestSupport.startServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep what it found, because getNextStartedActivity
        // removes the intent from Robolectric's queue when it returns it.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertTrue(splash.isFinishing());
        assertEquals(NewMainActivity.class.getName(), next[0].getComponent().getClassName());

        // Building the main screen from the captured intent reproduces exactly what the splash
        // screen asked for, extras included.
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next[0]).setup().get();
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation_bar_container);
        assertEquals(4, tabs.getItemsCount());
        assertEquals(main.getString(R.string.tab_quotes), tabs.getItem(0).getTitle(main));
        assertEquals(0, tabs.getCurrentItem());
        assertTrue(main.getMarketFragment().isVisible());
        // On first show only the quotes tab's fragment may be attached; the trade fragment must
        // not be added until its tab is chosen.
        assertFalse(main.getTransactionFragment().isAdded());
    }
}
