/*
 * Checks LoginManager.checkLogin on a bare Robolectric activity. With no token it answers false.
 * Only when its second argument is true does it start NewLoginActivity for a result, with request
 * code 11. With a token whose expiry lies ahead it answers true and starts nothing. Once that
 * expiry has passed it answers false again.
 */
package com.selvolio.chainup.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selvolio.chainup.ui.newi.NewLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @Test
    public void checkLoginOpensSignInOnlyWhenSignedOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowActivity shadow = shadowOf(activity);
        LoginManager manager = LoginManager.getInstance();
        // Clears whatever sign-in an earlier test in the same JVM left, so the first two checks
        // start signed out.
        manager.clearLoginState();

        assertFalse(LoginManager.checkLogin(activity, false));
        assertNull(shadow.getNextStartedActivityForResult());

        assertFalse(LoginManager.checkLogin(activity, true));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(NewLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(11, started.requestCode);

        manager.setToken("token-1");
        manager.setExpireTime(System.currentTimeMillis() + 60_000);
        assertTrue(LoginManager.checkLogin(activity, true));
        assertNull(shadow.getNextStartedActivityForResult());

        // An expiry one millisecond in the past is enough to count as signed out, even with the
        // token still set.
        manager.setExpireTime(System.currentTimeMillis() - 1);
        assertFalse(LoginManager.checkLogin(activity, false));
    }
}
